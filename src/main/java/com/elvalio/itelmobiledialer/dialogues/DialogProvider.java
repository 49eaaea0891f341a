/*
 * Holds the settings for a dialog in a nested builder. By default the type is WARNING, the title,
 * message and button texts are empty, there are no listeners, and cancel, cancel-on-outside-touch
 * and auto-dismiss are all on. Only DialogProvider can create the builder, because its constructor
 * is private.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

public final class DialogProvider {

	public static enum DialogType {
		ERROR, WARNING, GREEN
	}
	
	public static final class DialogBuilder {
		Activity activity;
		Dialog dialog = null;
		
		String title = "";
		String message = "";
		String neutralText = null;
		
		View.OnClickListener positiveListener = null,
				negativeListener = null, neutralListener = null;

		DialogInterface.OnCancelListener cancelListener = null;
		
		String positiveText = "", negativeText = "";
		DialogType type = DialogType.WARNING;
		
		boolean cancelable = true,
				canceledOnTouchOutside = true, autoDismiss = true;
		
		private DialogBuilder(Activity activity) {
			this.activity = activity;
		}
	}
}
