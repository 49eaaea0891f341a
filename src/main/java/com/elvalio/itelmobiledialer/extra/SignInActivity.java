/*
 * Sign-in screen that reads a user name and password and rejects the form if either field is
 * blank. On valid input it stores the credentials in the "MobileDialer" preferences, broadcasts a
 * request to start registration, and marks first launch as done. Back returns to
 * AutoProvisionActivity.
 */
package com.elvalio.itelmobiledialer.extra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.call_voice_telecom.trisavoice.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;

public class SignInActivity extends Activity {
	private SharedPreferences preferences;

	EditText userNameField;
	EditText passwordField;

	String userName = "";
	String password = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin_activity);

		// The application context is used, so the preferences file is the same one that other
		// screens open by name.
		preferences = getApplicationContext().getSharedPreferences(
				"MobileDialer", MODE_PRIVATE);

		userNameField = findViewById(R.id.uName);
		passwordField = findViewById(R.id.uPassword);
	}

	public void onClick(View view) {
		int id = view.getId();

		switch (id) {
		case R.id.signInButton:
			userName = userNameField.getText().toString();
			password = passwordField.getText().toString();
			// Empty fields only show a toast; nothing is saved and the screen stays open.
			if (userName.length() == 0 || password.length() == 0) {
				Toast.makeText(SignInActivity.this,
						R.string.blank_user_pass_alert, Toast.LENGTH_SHORT)
						.show();
			} else {
				// The user name is saved under both "username" and "phone". commit writes the
				// values synchronously before the broadcast, so whoever handles registration can
				// read them.
				preferences.edit().putString("username", userName)
						.putString("password", password)
						.putString("phone", userName).commit();

				broadcastRegistrationStart();

				finish();
				// The static flag and the stored "first_launch" value are both set to false, so
				// in-memory state and persisted state agree.
				ITelMobileDialerGUI.firstLaunch = false;
				preferences.edit()
						.putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch)
						.commit();
			}
			break;
		default:
			break;
		}
	}

	private synchronized void broadcastRegistrationStart() {
		Intent intent = new Intent(
				"com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("start_registration", "");
		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back replaces this screen with the choice screen rather than just closing it.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			startActivity(new Intent(SignInActivity.this,
					AutoProvisionActivity.class));
			finish();
			return false;
		default:
			return false;
		}
	}
}
