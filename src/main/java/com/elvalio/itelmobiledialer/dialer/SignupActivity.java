/*
 * Shows the sign-up layout and turns the back key into a jump to AutoProvisionActivity, closing
 * this screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.call_voice_telecom.trisavoice.R;
import com.elvalio.itelmobiledialer.extra.AutoProvisionActivity;

public class SignupActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_activity);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back opens the provisioning screen instead of the previous one, and finish() takes
			// this screen off the stack so it cannot be returned to.
			startActivity(new Intent(SignupActivity.this,
					AutoProvisionActivity.class));
			finish();
			return false;
		default:
			return false;
		}
	}
}
