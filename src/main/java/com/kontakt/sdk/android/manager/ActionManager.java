package com.kontakt.sdk.android.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.LruCache;
import android.util.SparseArray;

import com.kontakt.sdk.android.connection.OnServiceBoundListener;
import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.model.Device;
import com.kontakt.sdk.core.interfaces.model.IAction;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the actions of the beacons its caller sees. It binds ActionService, hands it the
 * Configuration and passes beacons to it; the service fetches each beacon's actions from the
 * beacon cloud, caches them by proximity and gives them to the ActionNotifier. A manager serves
 * one connection: disconnect shuts its request executor down, so connecting again needs a new one.
 */
public final class ActionManager {

    /**
     * This counts entries, one per beacon hash code, since the default sizeOf counts each entry as
     * 1.
     */
    private static final int CACHE_SIZE = 100;

    private final Context context;
    private final Configuration configuration;
    private OnServiceBoundListener onServiceBoundListener;
    private ActionController controller;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ActionService service = ((ActionService.ServiceBinder) binder).getServiceInstance();
            // init comes before the controller is taken, so every message the controller sends
            // finds the configuration set.
            service.init(configuration);
            controller = service.getController();
            // Called last, so requestActions and updateProximity work once the listener hears of
            // the bond. The listener is the one given to connect.
            onServiceBoundListener.onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the controller is cleared. Calls made after this throw NullPointerException
            // until the service binds again.
            controller = null;
        }
    };

    private ActionManager(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    public static ActionManager newInstance(Context context, ActionNotifier actionNotifier) {
        return newInstance(context, new Configuration(
                new LruCache<Integer, SparseArray<List<IAction<Device>>>>(CACHE_SIZE),
                Executors.newSingleThreadExecutor(), actionNotifier));
    }

    public static ActionManager newInstance(Context context, Configuration configuration) {
        return new ActionManager(context, configuration);
    }

    /**
     * Binds ActionService; the listener is called on the main thread once beacons can be passed.
     */
    public void connect(OnServiceBoundListener listener) {
        onServiceBoundListener = listener;
        context.bindService(new Intent(context, ActionService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * For a beacon seen for the first time: its actions are fetched and cached. Once they are
     * cached, a further call notifies those for the beacon's current proximity.
     */
    public void requestActions(BeaconDevice beaconDevice) {
        // Valid only between onServiceBound and disconnect. Outside that span, controller is null.
        controller.sendRequestActions(beaconDevice);
    }

    /**
     * For a beacon seen again: its cached actions for its current proximity are notified if that
     * proximity differs from the one last passed here.
     */
    public void updateProximity(BeaconDevice beaconDevice) {
        controller.sendNotifyIfActionsFound(beaconDevice);
    }

    /**
     * Tells the service to clear its cache and stop its fetches, then unbinds it.
     */
    public void disconnect() {
        // The work-finished message is queued before unbinding, so the service still gets it. A
        // second disconnect throws, because controller is then null.
        controller.sendWorkFinished();
        controller = null;
        // Unbinding does not end the connection callbacks' use of the listener passed to connect.
        context.unbindService(serviceConnection);
    }

    /**
     * Receives the actions of a beacon for its current proximity, on the main thread.
     */
    public interface ActionNotifier {
        void onActionsFound(List<IAction<Device>> actions);
    }

    /**
     * What ActionService works with: the cache of actions per beacon hash code (grouped by
     * proximity ordinal), the executor that runs the fetches, and the notifier.
     */
    public static final class Configuration {

        /**
         * Used when no manager is bound: its cache keeps nothing, its executor is shut down, so
         * fetches are turned away, and its notifier does nothing.
         */
        public static final Configuration NULL_CONFIGURATION = new Configuration(
                new LruCache<Integer, SparseArray<List<IAction<Device>>>>(1) {
                    // Each entry weighs 2 against a maximum size of 1, so LruCache evicts every
                    // entry as soon as it is put.
                    @Override
                    protected int sizeOf(Integer key, SparseArray<List<IAction<Device>>> value) {
                        return 2;
                    }
                },
                shutDownExecutor(),
                new ActionNotifier() {
                    @Override
                    public void onActionsFound(List<IAction<Device>> actions) {
                    }
                });

        final LruCache<Integer, SparseArray<List<IAction<Device>>>> actionsCache;
        final ExecutorService requestExecutor;
        final ActionNotifier actionNotifier;

        public Configuration(LruCache<Integer, SparseArray<List<IAction<Device>>>> actionsCache,
                             ExecutorService requestExecutor, ActionNotifier actionNotifier) {
            this.actionsCache = actionsCache;
            this.requestExecutor = requestExecutor;
            this.actionNotifier = actionNotifier;
        }

        private static ExecutorService shutDownExecutor() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Shutting down at once makes every later submit throw RejectedExecutionException.
            executor.shutdown();
            return executor;
        }
    }
}
