package com.kontakt.sdk.android.manager;

import android.os.Handler;
import android.util.SparseArray;

import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.model.Device;
import com.kontakt.sdk.core.interfaces.model.IAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends work to ActionService as messages to its handler, so the service handles them in order on
 * the handler's thread.
 */
public class ActionController {

    private final Handler handler;

    public ActionController(Handler handler) {
        this.handler = handler;
    }

    /**
     * Groups actions by the ordinal of their proximity; each list is unmodifiable.
     */
    public static SparseArray<List<IAction<Device>>> createActionsArray(List<IAction<Device>> actions) {
        // An empty action list gives an empty array. Actions with the same proximity keep their
        // order.
        SparseArray<List<IAction<Device>>> actionsArray = new SparseArray<List<IAction<Device>>>();

        for (IAction<Device> action : actions) {
            int key = action.getProximity().ordinal();
            List<IAction<Device>> actionList = actionsArray.get(key);

            if (actionList == null) {
                actionList = new ArrayList<IAction<Device>>();
                actionsArray.put(key, actionList);
            }
            actionList.add(action);
        }

        // The lists are wrapped only after grouping, because the loop above still adds to them.
        for (int i = 0; i < actionsArray.size(); i++) {
            actionsArray.setValueAt(i, Collections.unmodifiableList(actionsArray.valueAt(i)));
        }

        return actionsArray;
    }

    public void sendRequestActions(BeaconDevice beaconDevice) {
        handler.obtainMessage(ActionService.MESSAGE_REQUEST_ACTIONS, beaconDevice).sendToTarget();
    }

    public void sendNotifyIfActionsFound(BeaconDevice beaconDevice) {
        // The beacon's hash code goes in arg1 as the cache key, and its current proximity goes in
        // obj.
        handler.obtainMessage(ActionService.MESSAGE_NOTIFY_IF_ACTIONS_FOUND, beaconDevice.hashCode(), 0,
                beaconDevice.getProximity()).sendToTarget();
    }

    public void sendWorkFinished() {
        handler.sendEmptyMessage(ActionService.MESSAGE_WORK_FINISHED);
    }
}
