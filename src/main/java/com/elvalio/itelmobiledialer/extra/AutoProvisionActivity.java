/*
 * Entry screen that lets the user choose between sign-up and sign-in, and asks for confirmation
 * before exiting. A button click starts the chosen activity and closes this one. Back opens dialog
 * 3, which onCreateDialog builds, and its yes button hands off to ExitConfirmListener.
 */
package com.elvalio.itelmobiledialer.extra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import com.call_voice_telecom.trisavoice.R;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;

public class AutoProvisionActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autoprovision_activity);
	}

	/**
	 * The layout wires the buttons to this handler. Each known button finishes this screen so that
	 * it does not remain under the next one; other ids are ignored.
	 */
	public void onClick(View view) {
		int id = view.getId();

		switch (id) {
		case R.id.signUp:
			startActivity(new Intent(AutoProvisionActivity.this,
					SignupActivity.class));
			finish();
			break;
		case R.id.signIn:
			startActivity(new Intent(AutoProvisionActivity.this,
					SignInActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		KeyCharacterMap kmap = KeyCharacterMap.load(event
				.getDeviceId());
		kmap.getNumber(keyCode);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The id passed to showDialog must match the case in onCreateDialog. The method
			// returns false, so the event is not reported as consumed.
			showDialog(3);
			return false;
		default:
			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// The no button has a null listener, so it only dismisses the dialog.
		case 3:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon).setMessage(R.string.exit_confirmation)
					.setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button, new ExitConfirmListener(this))
					.setNegativeButton(R.string.no_button, null);
			dialog = builder.create();
			break;

		default:
			// Ids with no case return null, so no dialog is shown for them.
			dialog = null;
		}
		return dialog;
	}

}
