package com.milavel.apps.tools.musictimer;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device admin, whose force-lock policy lets DeviceManager turn the screen off.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
