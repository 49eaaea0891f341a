package com.elvalio.itelmobiledialer.dialer;

/**
 * The dialer's main screen. Only the first-launch flag lives here: the
 * screen itself is not part of this project.
 */
public class ITelMobileDialerGUI {
	/** true until a sign-in completes */
	public static boolean firstLaunch = true;
}
