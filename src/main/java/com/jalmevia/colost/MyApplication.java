/*
 * Configures Parse once at process start: crash reporting, local datastore, installation save,
 * automatic users, a default ACL and a push subscription, then turns on location library debug
 * output. Both background callbacks only print results.
 */
package com.jalmevia.colost;

import android.app.Application;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCrashReporting;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class MyApplication extends Application {
	public void onCreate() {
		// Parse needs crash reporting and the local datastore enabled before initialize, so these
		// calls must stay in this order.
		ParseCrashReporting.enable(this);
		Parse.enableLocalDatastore(this);
		Parse.initialize(this,
				"YOUR_PARSE_APPLICATION_ID",
				"");
		ParseInstallation.getCurrentInstallation().saveInBackground(
				new SaveCallback() {
					@Override
					public void done(ParseException parseexception) {
						System.out.println("is this it? "
								+ ParseInstallation.getCurrentInstallation()
										.get("deviceToken"));
					}
				});
		ParseUser.enableAutomaticUser();
		ParseACL defaultAcl = new ParseACL();
		// The true flag also grants the current user access on each new object.
		ParseACL.setDefaultACL(defaultAcl, true);

		// Subscribe to the broadcast channel (empty channel name)
		ParsePush.subscribeInBackground("", new SaveCallback() {
			@Override
			public void done(ParseException e) {
				System.out.println("done()");
				// A null exception means the subscription succeeded.
				if (e == null) {
					System.out
							.println("successfully subscribed to the broadcast channel: "
									+ ParseInstallation.getCurrentInstallation()
											.getString("deviceToken"));
				} else {
					System.out.println("failed to subscribe for push:" + e);
				}
			}
		});
		LocationLibrary.showDebugOutput(true);
	}
}
