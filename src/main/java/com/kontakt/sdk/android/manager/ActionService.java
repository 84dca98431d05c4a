/*
 * A bound Android service that matches beacon sightings against per-beacon lists of server-defined
 * actions and passes matches to the configured notifier. A client binds, gets the service through
 * ServiceBinder, calls init with a configuration, and then sends messages through the handler
 * wrapped by getController. MessagingHandler sends those messages to requestActions, which answers
 * from the LRU cache or starts a background download, and to notifyIfActionFound, which reports
 * actions only when a beacon's proximity changes. The proximity map is static, so every instance
 * shares it. A work-finished message clears all state and stops the service.
 */
package com.kontakt.sdk.android.manager;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.LruCache;
import android.util.SparseArray;

import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.http.KontaktApiClient;
import com.kontakt.sdk.android.model.Device;
import com.kontakt.sdk.android.util.Logger;
import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.http.HttpResult;
import com.kontakt.sdk.core.interfaces.model.IAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * This Service is a backend of ActionManager, where the actual processing of data is done.
 */
public class ActionService extends Service implements ConfigurationAccessor<ActionManager.Configuration> {

    /**
     * Message codes read in MessagingHandler.handleMessage; any other code makes it throw
     * IllegalStateException.
     */
    public static final int MESSAGE_REQUEST_ACTIONS = 1;
    public static final int MESSAGE_NOTIFY_IF_ACTIONS_FOUND = 3;
    public static final int MESSAGE_WORK_FINISHED = 4;

    public static final String TAG = ActionService.class.getSimpleName();

    // Sparse arrays map integers to Objects
    private static final SparseArray<Proximity> HASH_PROXIMITY_ARRAY = new SparseArray<Proximity>();

    private IBinder binder;
    private Handler messagingHandler;
    /**
     * Volatile so that writes from init and cleanUp are seen by the executor thread, which reads
     * configuration.actionsCache when a download completes.
     */
    private volatile ActionManager.Configuration configuration = ActionManager.Configuration.NULL_CONFIGURATION;

    @Override
    public void onCreate() {
        super.onCreate();
        // A new binder is made on each onCreate; onDestroy sets it back to null.
        binder = new ServiceBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        binder = null;
        // Clearing the handler makes the next getMessagingHandler call build a new one.
        messagingHandler = null;
    }

    @Override
    public ActionManager.Configuration getConfiguration() {
        return configuration;
    }

    @Override
    @TargetApi(12)
    public void init(ActionManager.Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Each call returns a new controller, but all of them share the one lazily created handler.
     */
    public ActionController getController() {
        return new ActionController(getMessagingHandler());
    }

    /**
     * Notifies about actions notifying directly
     * @param beaconHashCode hash code of a beacon for which proximity change was detected
     * @param proximity current beacon proximity to be compared against saved proximity
     */
    void notifyIfActionFound(int beaconHashCode, Proximity proximity) {

        // A hash that has not been seen yet gives null, so the first report for a beacon always
        // counts as a change.
        Proximity previousProximity = HASH_PROXIMITY_ARRAY.get(beaconHashCode);

        // Enum identity check: IMMEDIATE followed by IMMEDIATE notifies nothing, while a move to
        // NEAR notifies NEAR's list once.
        if (previousProximity != proximity) {
            List<IAction<Device>> actionList = getCachedActionsForProximity(beaconHashCode, proximity);

            if (!actionList.isEmpty()) {
                Logger.d(TAG + ": notifying " + actionList.size() + " actions for proximity "
                        + proximity.name());
                onActionsFound(actionList);
            }

            // The proximity is recorded even when no actions matched, so the same proximity is not
            // checked again until it changes.
            HASH_PROXIMITY_ARRAY.put(beaconHashCode, proximity);
        }
    }

    /**
     * Request list of actions in background.
     * It can be accessed directly or downloaded if missing.
     * @param beaconDevice beacon device for which actions are searched
     */
    @TargetApi(12)
    void requestActions(BeaconDevice beaconDevice) {
        int beaconHashCode = beaconDevice.hashCode();
        LruCache<Integer, SparseArray<List<IAction<Device>>>> actionsCache = configuration.actionsCache;
        SparseArray<List<IAction<Device>>> actionsArray = actionsCache.get(beaconHashCode);

        // The empty placeholder goes in before the download starts. A repeat request during the
        // download therefore finds an array, starts no second download, and notifies nothing. If
        // the download fails, the placeholder stays until it is evicted or cleaned up.
        if (actionsArray == null) {
            // init new sparseArray for this beacon
            actionsCache.put(beaconHashCode, new SparseArray<List<IAction<Device>>>(0));
            // if there are no actions for requested device in cache - load them!
            loadActionsForBeacon(beaconDevice);
        } else {
            Proximity proximity = beaconDevice.getProximity();
            // Action lists are indexed by Proximity.ordinal(), the same key used by
            // getCachedActionsForProximity.
            List<IAction<Device>> actionList = actionsArray.get(proximity.ordinal());

            if (actionList != null && !actionList.isEmpty()) {
                // actionSet not empty - notify
                onActionsFound(actionList);
            }
        }
    }

    /**
     * Created on first use, and again after onDestroy or cleanUp has cleared it.
     */
    Handler getMessagingHandler() {
        if (messagingHandler == null) {
            messagingHandler = new MessagingHandler(this);
        }

        return messagingHandler;
    }

    @TargetApi(17)
    private void cleanUp() {
        // Empties the shared proximity map, evicts every cache entry through trimToSize(0), and
        // interrupts the executor so later submissions are rejected. Only after that is the
        // configuration swapped for NULL_CONFIGURATION.
        HASH_PROXIMITY_ARRAY.clear();
        configuration.actionsCache.trimToSize(0);
        configuration.requestExecutor.shutdownNow();
        messagingHandler = null;
        configuration = ActionManager.Configuration.NULL_CONFIGURATION;
    }

    /**
     * A missing beacon entry and a missing proximity slot both give an empty list, so callers only
     * need to check isEmpty.
     */
    private List<IAction<Device>> getCachedActionsForProximity(int beaconHashCode, Proximity proximity) {
        SparseArray<List<IAction<Device>>> actionSparseArray = getCachedActions(beaconHashCode);
        List<IAction<Device>> list;

        if (actionSparseArray == null) {
            list = Collections.emptyList();
        } else {
            List<IAction<Device>> beaconList = actionSparseArray.get(proximity.ordinal());

            if (beaconList == null) {
                list = Collections.emptyList();
            } else {
                list = beaconList;
            }
        }

        return list;
    }

    @TargetApi(12)
    private SparseArray<List<IAction<Device>>> getCachedActions(int beaconHashCode) {
        LruCache<Integer, SparseArray<List<IAction<Device>>>> actionsCache = configuration.actionsCache;

        // check in cache if actions are loaded
        return actionsCache.get(beaconHashCode);
    }

    /**
     * Beacon fields are copied into finals before submission so the anonymous Runnable can capture
     * them.
     */
    private void loadActionsForBeacon(BeaconDevice beaconDevice) {
        final UUID proximityUUID = beaconDevice.getProximityUUID();
        final int major = beaconDevice.getMajor();
        final int minor = beaconDevice.getMinor();
        final int hashCode = beaconDevice.hashCode();
        Logger.d(TAG + ": Loading actions for beacon " + proximityUUID + ", major: " + major + ", minor: " + minor);
        ExecutorService requestExecutor = configuration.requestExecutor;

        try {
            // start loading actions for this beacon
            requestExecutor.execute(new Runnable() {
                @Override
                @TargetApi(12)
                public void run() {
                    KontaktApiClient kontaktApiClient = KontaktApiClient.newInstance();
                    try {
                        HttpResult<List<IAction<Device>>> actionsResult = kontaktApiClient
                                .getActionsForDevice(proximityUUID, major, minor);

                        if (actionsResult.isPresent()) {
                            // A copy wrapped as unmodifiable, so neither the notifier nor the
                            // client's result list can change the cached entry.
                            List<IAction<Device>> actions = Collections.unmodifiableList(
                                    new ArrayList<IAction<Device>>(actionsResult.get()));
                            LruCache<Integer, SparseArray<List<IAction<Device>>>> actionsCache =
                                    configuration.actionsCache;
                            // Replaces the placeholder from requestActions. The loaded actions
                            // reach the notifier only on a later request or proximity change, not
                            // from this thread.
                            actionsCache.put(hashCode, ActionController.createActionsArray(actions));
                        } else {
                            Logger.d(TAG, ": Action Result for beacon device", "(Proximity UUID : ",
                                    proximityUUID.toString(), ", major: " + major,
                                    ", minor: " + minor, ") - actions not found, Http Status: "
                                    + actionsResult.getStatusCode());
                        }
                    } catch (Exception e) {
                        // Any failure is only logged, which leaves the empty placeholder in the
                        // cache.
                        Logger.d(TAG, ": exception thrown during fetching actions. " + e);
                    } finally {
                        // The client is closed on every path, including success, not-found and
                        // exception.
                        kontaktApiClient.close();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // this is thrown only if requestExecutor is shut down
            Logger.d(TAG + ": Actions not fetched. Request executor is shut down.");
        }
    }

    /**
     * Actions are delivered through whichever configuration is current when the call is made.
     */
    private void onActionsFound(List<IAction<Device>> actions) {
        ActionManager.ActionNotifier notifier = configuration.actionNotifier;
        notifier.onActionsFound(actions);
    }

    /**
     * A static nested class that holds the service explicitly. Because it uses Handler's default
     * constructor, messages run on the looper of the thread that first called getMessagingHandler.
     */
    private static class MessagingHandler extends Handler {

        private ActionService service;

        public MessagingHandler(ActionService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MESSAGE_REQUEST_ACTIONS:
                    service.requestActions((BeaconDevice) msg.obj);
                    break;
                case MESSAGE_NOTIFY_IF_ACTIONS_FOUND:
                    // arg1 carries the beacon hash and obj carries the new proximity.
                    service.notifyIfActionFound(msg.arg1, (Proximity) msg.obj);
                    break;
                case MESSAGE_WORK_FINISHED:
                    // Cleanup runs before stopSelf so that the cache and executor are released
                    // while the configuration is still set.
                    service.cleanUp();
                    service.stopSelf();
                    break;
                default:
                    throw new IllegalStateException("Unsupported message code");
            }
        }

    }

    /**
     * For in-process binding only: hands clients the service object itself.
     */
    public class ServiceBinder extends Binder {
        public ActionService getServiceInstance() {
            return ActionService.this;
        }
    }

}
