package com.jalmevia.colost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AppTest extends AppTestCase {

    @Test
    public void appStartSetsUpParseAndSubscribes() throws InterruptedException {
        assertTrue(app instanceof MyApplication);
        // The local datastore flag has no public getter, so it is read through reflection.
        assertTrue((Boolean) ReflectionHelpers.callStaticMethod(Parse.class, "isLocalDatastoreEnabled"));
        assertNotNull(ParseUser.getCurrentUser());
        ParseACL acl = ReflectionHelpers.callStaticMethod(ParseACL.class, "getDefaultACL");
        // Either public read access or read access for the current user passes this check.
        assertTrue(acl.getPublicReadAccess() || acl.getReadAccess(ParseUser.getCurrentUser()));
        // Parse's cloud is gone: the subscription ends in its ParseException, which the app prints.
        for (int i = 0; i < 100 && !printed().contains("failed to subscribe for push:com.parse.ParseException"); i++) {
            // Polls for up to 100 rounds of 100 ms, about ten seconds, and runs the main looper's
            // due work each round.
            idle();
            Thread.sleep(100);
        }
        // The failure line must come right after "done()", so both lines must appear in that
        // order.
        assertTrue(printed(), printed().contains("done()\nfailed to subscribe for push:com.parse.ParseException"));
    }

    @Test
    public void locationBroadcastPrintsStoredAndNewLocation() {
        LocationInfo info = new LocationInfo();
        info.lastLat = 38.25f;
        info.lastLong = -85.75f;
        info.lastAccuracy = 5f;
        app.sendBroadcast(new Intent("com.littlefluffytoys.littlefluffylocationlibrary.LOCATION_CHANGED")
                .putExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo", info));
        idle();
        // Only the second line comes from the extra sent above. The float accuracy 5f prints as
        // 5.0.
        assertTrue(printed().contains("receiver orig location: 38.240439447179185, -85.7248262969589: 10.0\n"
                + "receiver new location: 38.25, -85.75: 5.0\n"));
    }

    @Test
    public void intentReceiverLogsEachIntent() {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Hi\"}"));
        idle();
        // Splitting yields one more piece than there are matches, so length - 1 counts the logged
        // intents. 1 means exactly one receiver logged it.
        assertEquals(1, printed().split(">>>>>>>>>>> Received intent: Intent \\{ act=com.parse.push.intent.RECEIVE").length - 1);
    }
}
