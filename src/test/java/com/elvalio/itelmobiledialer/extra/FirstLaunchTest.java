/*
 * Robolectric tests of the first-launch flow: the launcher screen with Sign Up and Sign In, where
 * each button leads, the back-key exit dialog, sign-in field checks and saved credentials, and
 * back navigation from sign-in and sign-up. Helpers start the manifest's launcher activity, send a
 * back press, collect local broadcasts for an action and print a view tree. Tests that check
 * broadcasts register their listener before the action that sends them.
 */
package com.elvalio.itelmobiledialer.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.call_voice_telecom.trisavoice.R;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the activity that the manifest's launcher intent resolves to. */
	private Activity launch() throws Exception {
		// The activity comes from the manifest's launcher intent, so the first test fails if the
		// launcher is not AutoProvisionActivity.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() carries the activity through create, start and resume, so its views are attached
		// and can report isShown().
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void pressBack(Activity activity) {
		// Both down and up are sent so that handlers on either event run.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Runs posted work such as showing a dialog before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns a live list that fills as broadcasts arrive; LocalBroadcastManager delivers through
	 * the main looper, so callers idle it before reading.
	 */
	private List<Intent> listen(String action) {
		List<Intent> received = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(action));
		return received;
	}

	/**
	 * Prints class names, and the text of TextViews, with two more spaces for each level; it is
	 * diagnostic output only and asserts nothing.
	 */
	private static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	@Test
	public void launcherShowsSignUpAndSignIn() throws Exception {
		Activity activity = launch();
		assertTrue(activity instanceof AutoProvisionActivity);
		System.out.println("Screen of " + activity.getClass().getName() + ":");
		print(activity.findViewById(android.R.id.content), "  ");

		TextView signUp = activity.findViewById(R.id.signUp);
		TextView signIn = activity.findViewById(R.id.signIn);
		// isShown() is true only when the view and all its ancestors are visible.
		assertTrue(signUp.isShown() && signIn.isShown());
		assertEquals("Sign Up", signUp.getText().toString());
		assertEquals("Sign In", signIn.getText().toString());
	}

	@Test
	public void buttonsOpenSignUpAndSignIn() throws Exception {
		Activity provision = launch();
		// Sign Up must start SignupActivity and finish the provisioning screen;
		// getNextStartedActivity takes the recorded intent.
		provision.findViewById(R.id.signUp).performClick();
		assertEquals(SignupActivity.class.getName(),
				shadowOf(provision).getNextStartedActivity().getComponent().getClassName());
		assertTrue(provision.isFinishing());

		// A fresh launch, since the first one is already finishing.
		provision = launch();
		provision.findViewById(R.id.signIn).performClick();
		assertEquals(SignInActivity.class.getName(),
				shadowOf(provision).getNextStartedActivity().getComponent().getClassName());
		assertTrue(provision.isFinishing());
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		// Registered before launch so that no exit broadcast is missed.
		List<Intent> received = listen("splash_intent");
		Activity provision = launch();
		pressBack(provision);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.exit_confirmation), shadowOf(dialog).getMessage().toString());
		assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// No closes the dialog but leaves the activity open and sends nothing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(provision.isFinishing());
		assertTrue(received.isEmpty());

		// A fresh launch for the Yes path, which must send exactly one splash_intent broadcast
		// with an exit extra and finish.
		provision = launch();
		pressBack(provision);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertTrue(received.get(0).hasExtra("exit"));
		assertTrue(provision.isFinishing());
	}

	@Test
	public void signInNeedsBothFieldsThenStartsRegistration() {
		List<Intent> received = listen("com.elvalio.itelmobiledialer.dialerguiintent");
		Activity activity = Robolectric.setupActivity(SignInActivity.class);
		((EditText) activity.findViewById(R.id.uName)).setText("alice");
		// With the password blank the click only shows the blank-fields toast and the activity
		// stays open.
		activity.findViewById(R.id.signInButton).performClick();
		assertEquals(app.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		((EditText) activity.findViewById(R.id.uPassword)).setText("secret");
		// With both fields set, the name is also saved as the phone, first_launch turns false in
		// prefs and in the static flag, one start_registration broadcast goes out and the activity
		// finishes.
		activity.findViewById(R.id.signInButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences preferences = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		assertEquals("alice", preferences.getString("username", null));
		assertEquals("secret", preferences.getString("password", null));
		assertEquals("alice", preferences.getString("phone", null));
		assertFalse(preferences.getBoolean("first_launch", true));
		assertFalse(ITelMobileDialerGUI.firstLaunch);
		assertEquals(1, received.size());
		assertTrue(received.get(0).hasExtra("start_registration"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backFromSignInAndSignUpReturnsToProvision() {
		// Both screens must open AutoProvisionActivity on back and finish.
		for (Class<? extends Activity> type : List.of(SignInActivity.class, SignupActivity.class)) {
			Activity activity = Robolectric.setupActivity(type);
			pressBack(activity);
			assertEquals(AutoProvisionActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertTrue(activity.isFinishing());
		}
	}
}
