package com.kontakt.sdk.android.manager;

import static com.kontakt.sdk.core.Proximity.FAR;
import static com.kontakt.sdk.core.Proximity.IMMEDIATE;
import static com.kontakt.sdk.core.Proximity.NEAR;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.SparseArray;

import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.http.BeaconCloudServer;
import com.kontakt.sdk.android.http.KontaktApiClient;
import com.kontakt.sdk.android.model.Device;
import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.http.HttpResult;
import com.kontakt.sdk.core.interfaces.model.IAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The SDK is a library: its tests run under a plain Application, not the app's start-up.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionManagerTest {
    /**
     * This is the proximity UUID of every beacon here and part of the key the stub server answers
     * by.
     */
    private static final UUID REGION = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    private final List<List<IAction<Device>>> notified = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The manager runs fetches on this single thread and passes each list of actions it notifies
     * to notified::add.
     */
    private final ActionManager.Configuration config =
            new ActionManager.Configuration(new LruCache<>(10), executor, notified::add);
    private BeaconCloudServer cloud;
    private ActionService service;
    private ActionManager manager;

    @Before
    public void setUp() throws Exception {
        cloud = BeaconCloudServer.start();
        // This points the API client at the loopback server, so every fetch in these tests is
        // answered by it.
        KontaktApiClient.apiUrl = cloud.getUrl();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ActionService.class).create().get();
        // Binding to ActionService then yields this service's binder, so connect reaches the
        // in-process service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ActionService.class), service.onBind(null));
        manager = ActionManager.newInstance(app, config);
        boolean[] bound = {false};
        manager.connect(() -> bound[0] = true);
        // The connect callback runs only once the main looper is idled.
        idle();
        assertTrue(bound[0]);
    }

    @After
    public void tearDown() {
        cloud.stop();
        // By the last test the executor is already shut down, and shutdownNow on it again does
        // nothing.
        executor.shutdownNow();
    }

    @Test
    public void actionsAreFetchedCachedAndNotifiedWhenProximityChanges() throws Exception {
        JSONObject content = action("CONTENT", NEAR).put("content", "https://cdn.example/a.png");
        cloud.putActions(REGION, 1, 1, content, action("BROWSER", IMMEDIATE).put("url", "https://example.org"));
        request(beacon(1, FAR));
        // Actions are cached per beacon as a SparseArray keyed by Proximity ordinal. Two entries
        // means NEAR and IMMEDIATE, with nothing for FAR.
        SparseArray<List<IAction<Device>>> cached = config.actionsCache.get(beacon(1, FAR).hashCode());
        assertEquals(2, cached.size());
        assertEquals(content.getString("id"), cached.get(NEAR.ordinal()).get(0).getId().toString());
        assertEquals(IAction.ActionType.BROWSER, cached.get(IMMEDIATE.ordinal()).get(0).getType());

        // FAR has no actions, and the second NEAR is no change, so only the first NEAR and the
        // IMMEDIATE update notify.
        update(beacon(1, FAR));
        update(beacon(1, NEAR));
        update(beacon(1, NEAR));
        update(beacon(1, IMMEDIATE));
        assertEquals(List.of(cached.get(NEAR.ordinal()), cached.get(IMMEDIATE.ordinal())), notified);
    }

    @Test
    public void beaconWithoutActionsAndFailedFetchNotifyNothing() throws Exception {
        // Minor 2 gets an empty array and minor 3 gets nothing, so a 404. Both must end as an
        // empty cached entry.
        cloud.putActions(REGION, 1, 2);
        for (int minor = 2; minor <= 3; minor++) {
            request(beacon(minor, NEAR));
            update(beacon(minor, NEAR));
            request(beacon(minor, NEAR));
            assertEquals(0, config.actionsCache.get(beacon(minor, NEAR).hashCode()).size());
        }
        assertTrue(notified.isEmpty());
        // This checks that minor 3 really gets a 404 with no value.
        HttpResult<List<IAction<Device>>> unknown = KontaktApiClient.newInstance().getActionsForDevice(REGION, 1, 3);
        assertEquals(404, unknown.getStatusCode());
        assertFalse(unknown.isPresent());
    }

    @Test
    public void finishingWorkClearsStateAndTurnsFetchesAway() throws Exception {
        cloud.putActions(REGION, 1, 4, action("CONTENT", NEAR));
        cloud.putActions(REGION, 1, 5, action("CONTENT", NEAR));
        request(beacon(4, NEAR));
        update(beacon(4, NEAR));
        // Disconnecting resets the service's configuration, empties the cache and shuts the
        // executor down.
        manager.disconnect();
        idle();
        assertSame(ActionManager.Configuration.NULL_CONFIGURATION, service.getConfiguration());
        assertEquals(0, config.actionsCache.size());
        assertTrue(executor.isShutdown());

        ActionController controller = service.getController();
        // These messages come after the reset, so they are turned away; only the earlier notify
        // and the one below count toward the two.
        controller.sendRequestActions(beacon(5, NEAR));
        controller.sendNotifyIfActionsFound(beacon(5, NEAR));
        idle();
        service.init(config);
        // The cache was emptied on disconnect, so beacon 4's actions are rebuilt from the list
        // notified earlier.
        config.actionsCache.put(beacon(4, NEAR).hashCode(), ActionController.createActionsArray(notified.get(0)));
        controller.sendNotifyIfActionsFound(beacon(4, NEAR));
        // The executor is still shut, so this fetch ends as an empty entry even though beacon 5
        // has a NEAR action.
        controller.sendRequestActions(beacon(5, NEAR));
        idle();
        assertEquals(2, notified.size());
        assertEquals(0, config.actionsCache.get(beacon(5, NEAR).hashCode()).size());

        Handler handler = service.getMessagingHandler();
        // A message code the handler does not know throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> handler.dispatchMessage(handler.obtainMessage(99)));
    }

    private static JSONObject action(String type, Proximity proximity) throws Exception {
        return new JSONObject().put("actionType", type).put("proximity", proximity.name())
                .put("id", UUID.randomUUID().toString());
    }

    private static BeaconDevice beacon(int minor, Proximity proximity) {
        return new BeaconDevice(REGION, 1, minor, proximity);
    }

    private void request(BeaconDevice beacon) throws Exception {
        manager.requestActions(beacon);
        idle();
        // The single thread runs tasks in submit order, so this returns only after the fetch
        // queued before it has finished, or fails after 10 s.
        executor.submit(() -> { }).get(10, SECONDS);
    }

    private void update(BeaconDevice beacon) {
        manager.updateProximity(beacon);
        idle();
    }

    /**
     * This runs everything posted to the main looper so far; the manager's callbacks arrive only
     * through it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
