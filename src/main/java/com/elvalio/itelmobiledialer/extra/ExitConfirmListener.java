/*
 * When the user confirms exit, sends a local "splash_intent" broadcast that carries an "exit"
 * extra, then finishes the activity it was created with.
 */
package com.elvalio.itelmobiledialer.extra;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
    final AutoProvisionActivity activity;

    ExitConfirmListener(AutoProvisionActivity activity) {
        this.activity = activity;
    }
	
	@Override
	public final void onClick(DialogInterface dialog, int id){
		Intent intent = new Intent("splash_intent");
		intent.putExtra("exit", "");
		
		LocalBroadcastManager.getInstance(activity)
			.sendBroadcast(intent);
		
		// The broadcast goes out before finish, so local receivers are told even though this
		// activity is closing.
		activity.finish();
	}	
}
