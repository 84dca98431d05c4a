package com.jalmevia.colost;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.jalmevia.colost.stub.RewardsApiServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app on Robolectric as a phone would: Bluetooth on, ALLOW_MOCK_LOCATION "0", an
 * ANDROID_ID, the rewards API stand-in on loopback, then MyApplication and MainActivity from the
 * manifest through onCreate, onStart and onResume. -Dlinks="url url …" are page links to follow,
 * through the WebViewClient the app registered; -Dbeacon=uuid/major/minor/rssi is an iBeacon to
 * advertise, through the scan callback the app registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        RewardsApiServer api = setUpPhone();
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView engine = activity.findViewById(R.id.web_engine);
        for (String link : System.getProperty("links", "").split(" ")) {
            if (!link.isEmpty()) {
                shadowOf(engine).getWebViewClient().shouldOverrideUrlLoading(engine, link);
            }
        }
        String beacon = System.getProperty("beacon", "");
        if (!beacon.isEmpty()) {
            String[] parts = beacon.split("/");
            advertise(UUID.fromString(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
                    parts.length > 3 ? Integer.parseInt(parts[3]) : -60);
        }

        shadowOf(Looper.getMainLooper()).idle();
        background.shutdown();
        while (!background.awaitTermination(100, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        api.stop();
    }

    /**
     * The phone's own state (Bluetooth on, mock locations off, its ANDROID_ID) and the rewards API
     * stand-in behind MainActivity.apiRoot.
     */
    public static RewardsApiServer setUpPhone() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        RewardsApiServer api = new RewardsApiServer();
        MainActivity.apiRoot = api.getUrl();
        return api;
    }

    /**
     * The raw scan record of an iBeacon as the radio reports it: flags, then Apple's manufacturer
     * data with the proximity UUID, major, minor and a measured power of -59 dBm.
     */
    public static byte[] iBeaconRecord(UUID proximityUUID, int major, int minor) {
        return ByteBuffer.allocate(30)
                .put(new byte[] {2, 1, 6, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(proximityUUID.getMostSignificantBits())
                .putLong(proximityUUID.getLeastSignificantBits())
                .putShort((short) major)
                .putShort((short) minor)
                .put((byte) -59)
                .array();
    }

    /**
     * Hands an iBeacon advertisement to every scan callback the app has
     * registered, as the radio would.
     */
    public static void advertise(UUID proximityUUID, int major, int minor, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(iBeaconRecord(proximityUUID, major, minor)), rssi, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
