package com.milavel.apps.tools.musictimer;

import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;

import com.milavel.apps.tools.musictimer.utils.CLog;

/**
 * The sleep actions on the device itself: Bluetooth off, and the screen off through the app's
 * device admin.
 */
public class DeviceManager {

    private static DeviceManager sInstance;
    private final DevicePolicyManager mDevicePolicyManager;
    private final ComponentName mAdminComponent;

    private DeviceManager(Context context) {
        mDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdminComponent = new ComponentName(context, AdminReceiver.class);
    }

    public static synchronized DeviceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public ComponentName getAdminComponent() {
        return mAdminComponent;
    }

    public boolean isAdminActive() {
        return mDevicePolicyManager.isAdminActive(mAdminComponent);
    }

    public void disableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            CLog.d("disableBluetooth");
            adapter.disable();
        }
    }

    /**
     * lockNow() is allowed only to an active device admin; without one the screen stays on.
     */
    public void screenOff() {
        if (isAdminActive()) {
            CLog.d("screenOff");
            mDevicePolicyManager.lockNow();
        }
    }
}
