package com.jalmevia.colost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;

import com.jalmevia.colost.stub.RewardsApiServer;

import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BeaconTest extends AppTestCase {
    private static final UUID BEACON = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    private static Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static void addBeacon(MainActivity activity, String message, long start, long end, int delay, int max) {
        // Fields after the scheme are the upper-cased UUID, 1, 2, the beacon id 7, the message,
        // start and end in epoch seconds, the delay, and the send limit.
        click(activity, "addbeacon:/" + BEACON.toString().toUpperCase() + "/1/2/7/" + message + "/" + start + "/" + end
                + "/" + delay + "/" + max);
    }

    @Test
    public void beaconSettingsFromThePage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        click(activity, "beacons:");
        // The toggle starts unset, so the first report reads "not false".
        assertTrue(printed().contains("CANUSEBEACON is not false"));
        click(activity, "updatecanusebeacon:/false");
        idle();
        assertTrue(scans().isEmpty());
        // Pausing and resuming must not restart scanning while the page has beacons turned off.
        controller.pause().resume();
        idle();
        assertTrue(scans().isEmpty());
        click(activity, "beacons:");
        assertTrue(printed().contains("CANUSEBEACON is false"));
        click(activity, "getbeacontog:");
        assertEquals("javascript:setCanUseBeaconToggle('false', '')", loaded(engine(activity)));

        click(activity, "updatecanusebeacon:/true");
        idle();
        assertEquals(1, scans().size());
        click(activity, "getbeacontog:");
        assertEquals("javascript:setCanUseBeaconToggle('true', '')", loaded(engine(activity)));
    }

    @Test
    public void appearingBeaconNotifiesAndPostsItsMessage() throws Exception {
        MainActivity activity = start(new Intent());
        MainActivity.nid = "12";
        // Start 0 and end 2000000000 keep the window open, and delay 0 with a limit of 3 lets the
        // first sighting send.
        addBeacon(activity, "Hello%20there", 0, 2000000000, 0, 3);
        Start.advertise(BEACON, 1, 2, -60);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted is the one for beacon 7.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Hello there", shadowOf(notification).getContentText());
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("7", tapped.getStringExtra("bid"));

        // nid set above goes out as the query of this post.
        RewardsApiServer.Post post = api.take();
        assertEquals("/3.6.0/gen/bmessage.php", post.path);
        assertEquals("nid=12", post.query);
        assertEquals("7", post.form.get("b"));
        assertEquals("Hello there", post.form.get("bmsg"));

        // Another beacon's notification leaves the first one opening its own beacon.
        UUID other = UUID.fromString("0b1cd2c4-96b4-4c4e-9c3b-1a2b3c4d5e6f");
        click(activity, "addbeacon:/" + other + "/1/2/8/Bye/0/2000000000/0/3");
        Start.advertise(other, 1, 2, -60);
        assertEquals("8", api.take().form.get("b"));
        // The saved intent is read again after beacon 8 has notified.
        assertEquals("7", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("bid"));
    }

    /** Each advertisement is another beacon of the same proximity UUID, which the app keys on. */
    @Test
    public void beaconMessageSaysWhyItIsNotSent() {
        MainActivity activity = start(new Intent());
        // The value is in seconds, to match the start and end fields.
        long now = System.currentTimeMillis() / 1000;
        // The window starts an hour ahead, and the "Over" window ended an hour ago, so both
        // sightings fall outside.
        addBeacon(activity, "Soon", now + 3600, 2000000000, 0, 3);
        Start.advertise(BEACON, 1, 1, -60);
        addBeacon(activity, "Over", 0, now - 3600, 0, 3);
        Start.advertise(BEACON, 1, 2, -60);
        // Two "Outside our time bounds" lines split the output into three pieces.
        assertEquals(3, printed().split("Outside our time bounds").length);

        addBeacon(activity, "Wait", 0, 2000000000, 3600, 3);
        Start.advertise(BEACON, 1, 3, -60);
        Start.advertise(BEACON, 1, 4, -60);
        // The second sighting comes seconds after the first send, so the difference is a single
        // digit against the 3600 delay.
        assertTrue(printed().matches("(?s).*Too recent: \\d+ - \\d+ = \\d, need 3600 delay.*"));

        // With delay -1, the second sighting is refused by the limit of 1 rather than by the
        // delay.
        addBeacon(activity, "Once", 0, 2000000000, -1, 1);
        Start.advertise(BEACON, 1, 5, -60);
        Start.advertise(BEACON, 1, 6, -60);
        assertTrue(printed().contains("We already sent too many: 1 >= 1"));
        // Three pieces mean exactly two messages were posted across all the sightings in this
        // test.
        assertEquals(3, printed().split("Beacon Message Response").length);
    }

    @Test
    public void monitoringFollowsTheActivityAndBluetooth() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup registers exactly one LE scan.
        assertEquals(1, scans().size());
        assertTrue(printed().contains("ok - let's beacon connect"));
        controller.pause().stop().destroy();
        idle();
        // Destroying the activity removes its scan.
        assertTrue(scans().isEmpty());

        // With Bluetooth off, a new activity must not start scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(scans().isEmpty());
    }

    @Test
    public void beaconExitPostsTheBeacon() throws Exception {
        MainActivity activity = start(new Intent());
        MainActivity.nid = "12";
        // beaconExit is an inner AsyncTask, so the executor override runs it in line before
        // take().
        activity.new beaconExit().execute("7");
        RewardsApiServer.Post post = api.take();
        assertEquals("/3.6.0/gen/bexit.php", post.path);
        assertEquals("7", post.form.get("b"));
        // This is the same device ID that the start page URL carries.
        assertEquals("9774d56d682e549c", post.form.get("uuid"));
    }
}
