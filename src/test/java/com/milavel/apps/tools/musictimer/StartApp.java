package com.milavel.apps.tools.musictimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

/**
 * Starts the app under Robolectric, the Android host here, and prints what the screen shows:
 * mvn -q test -Dtest=StartApp -Dminutes=30 [-Dbluetooth=true] [-Dscreen=true]
 * It does what the user and the phone's system would do; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private MainActivity activity;

    private void printScreen() {
        System.out.println("Screen: " + ((TextView) activity.findViewById(R.id.status)).getText()
                + " [" + ((Button) activity.findViewById(R.id.start_stop)).getText() + "]");
    }

    @Test
    public void run() throws Exception {
        int minutes = Integer.getInteger("minutes", 30);
        Application application = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // The user sets the switches; the system grants the device admin that the screen asks for.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.bluetooth_switch)).setChecked(Boolean.getBoolean("bluetooth"));
        ((Switch) activity.findViewById(R.id.screen_switch)).setChecked(Boolean.getBoolean("screen"));
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (request != null && DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(request.getAction())) {
            ComponentName admin = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
            shadowOf(application.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        }

        // The user types the minutes and clicks Start. As the system: the service's binder is
        // served to the screen's binding, and the started intent reaches onStartCommand.
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TimerService.class), service.get().onBind(null));
        ((EditText) activity.findViewById(R.id.minutes)).setText(String.valueOf(minutes));
        activity.findViewById(R.id.start_stop).performClick();
        service.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        printScreen();
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class))
                .getNotification(TimerService.NOTIFICATION_ID);
        System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TEXT));

        // The clock moves on; the system delivers the due alarm and destroys a stopped service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        System.out.println("... " + minutes + " minutes later ...");
        ScheduledAlarm alarm = shadowOf(application.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm();
        if (alarm != null && alarm.triggerAtTime <= SystemClock.elapsedRealtime()) {
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
        }
        printScreen();
        System.out.println("Bluetooth: " + (adapter.isEnabled() ? "on" : "off"));
        System.out.println("Screen locked: "
                + application.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }
}
