/*
 * Broadcast receiver that handles each intent delivered to it only by printing the intent's
 * description to standard output.
 */
package com.jalmevia.colost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentReceiver extends BroadcastReceiver {
	public IntentReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println(">>>>>>>>>>> Received intent: " + intent.toString());
	}

}
