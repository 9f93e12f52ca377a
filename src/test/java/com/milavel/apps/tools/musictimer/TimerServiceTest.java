/*
 * Robolectric tests of TimerService through its lifecycle controller, binder, alarm, notification
 * and broadcasts. setUp starts it with 30 minutes and registers a RecordingCallback through
 * TSInterface, so every test begins with a running service, a scheduled alarm and a log of what
 * the screen would be told. The alarm is fired by sending its PendingIntent and idling the main
 * looper, and preferences, Bluetooth and device admin set beforehand choose which sleep actions
 * run. tearDown destroys the service only while it still reports running.
 */
package com.milavel.apps.tools.musictimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import com.milavel.apps.tools.musictimer.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {

    /** What the bound screen is told, in order. */
    static class RecordingCallback extends ICallback.Stub {
        /**
         * Each call is recorded as text such as "update 29" or "running false", so the order can
         * be compared with List.of.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void update(int residueTime) {
            calls.add("update " + residueTime);
        }

        @Override
        public void onServiceStatusChanged(boolean running) {
            calls.add("running " + running);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingCallback callback = new RecordingCallback();
    private ServiceController<TimerService> controller;
    private TimerService service;

    @Before
    public void setUp() throws Exception {
        // DeviceManager is one instance per process; each test has a new application.
        java.lang.reflect.Field instance = DeviceManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clearing the singleton so getInstance builds a DeviceManager on this test's application
        // and its DevicePolicyManager.
        instance.set(null, null);
        Intent intent = new Intent(context, TimerService.class).putExtra("sleep_time", 30);
        // Flags 0 and start id 1, as the system would pass for a first start.
        controller = Robolectric.buildService(TimerService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        // The binder is called in-process, so the callback's calls land in the recorded list
        // synchronously.
        TSInterface.Stub.asInterface(service.onBind(intent)).setCallBack(callback);
    }

    @After
    public void tearDown() {
        if (TimerService.isServiceRunning) {
            controller.destroy();
        }
    }

    private String notificationText() {
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(TimerService.NOTIFICATION_ID);
        // The notification's text line carries the minutes-left message.
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private ScheduledAlarm alarm() {
        // Peeks without removing; null when no alarm is scheduled.
        return shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    private void fireAlarm() throws Exception {
        // operation is the alarm's PendingIntent; send() delivers it, and idling runs the receiver
        // on the main looper.
        alarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPostsForegroundNotificationAndSetsAlarm() {
        assertEquals(TimerService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(context.getString(R.string.shutdown_after, 30), notificationText());
        // ELAPSED_REALTIME counts from boot and is not the wakeup variant.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm().type);
        // 30 minutes is 30 * 60 * 1000 = 1,800,000 ms past now; the test clock does not move
        // between start and check, so equality holds.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60 * 1000L, alarm().triggerAtTime);
        int notExported = 0;
        // Counts receivers whose class is nested in TimerService and that were registered with
        // RECEIVER_NOT_EXPORTED; two are expected.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver.getClass().getEnclosingClass() == TimerService.class
                    && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0) {
                notExported++;
            }
        }
        assertEquals(2, notExported);
    }

    @Test
    public void startAgainMovesAlarm() {
        // A second start with 10 minutes, start id 2, gives a trigger 600,000 ms past now and a
        // notification showing 10.
        controller.withIntent(new Intent(context, TimerService.class).putExtra("sleep_time", 10)).startCommand(0, 2);
        assertEquals(SystemClock.elapsedRealtime() + 10 * 60 * 1000L, alarm().triggerAtTime);
        assertEquals(context.getString(R.string.shutdown_after, 10), notificationText());
    }

    @Test
    public void stickyRestartWithoutIntentIsDueNow() {
        // The old instance is destroyed so a fresh one sees the restart.
        controller.destroy();
        controller = Robolectric.buildService(TimerService.class).create();
        // A null intent is what the system passes when restarting a sticky service, and then the
        // alarm is due now.
        controller.get().onStartCommand(null, 0, 1);
        assertEquals(SystemClock.elapsedRealtime(), alarm().triggerAtTime);
    }

    @Test
    public void setCallBackReportsRunningAndMinutesLeft() {
        // Registering the callback alone reports the running state, then the 30 minutes left.
        assertEquals(List.of("running true", "update 30"), callback.calls);
    }

    @Test
    public void minuteTickShowsMinutesLeft() {
        // After 90 seconds, 28.5 of the 30 minutes remain, which the tick shows as 29.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // Runs the minute tick directly instead of waiting for its schedule.
        service.updateRunnable.run();
        assertEquals(context.getString(R.string.shutdown_after, 29), notificationText());
        assertEquals("update 29", callback.calls.get(callback.calls.size() - 1));
    }

    @Test
    public void alarmTakesAndReleasesAudioFocusAndStops() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        fireAlarm();
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());
        // Focus is taken when the alarm fires and given up again before stopping.
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertEquals("running false", callback.calls.get(callback.calls.size() - 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Both switches are off by default.
        assertTrue(adapter.isEnabled());
        // No lock either, since the screen switch is off too.
        assertFalse(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void alarmTurnsBluetoothAndScreenOffWhenChosen() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Utilities.putBoolean(context, "bluetooth_switch", true);
        Utilities.putBoolean(context, "screen_switch", true);
        // With the admin active, screenOff's lockNow runs, which the test environment shows as a
        // locked keyguard.
        shadowOf(context.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(context, AdminReceiver.class));
        fireAlarm();
        assertFalse(adapter.isEnabled());
        assertTrue(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void screenSwitchWithoutActiveAdminLeavesScreenOn() throws Exception {
        // The switch is on but no admin is active, so lockNow is skipped while the service still
        // stops.
        Utilities.putBoolean(context, "screen_switch", true);
        fireAlarm();
        assertFalse(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopBroadcastStopsWithoutTouchingAudio() {
        // The same action MainActivity sends from its Stop button.
        context.sendBroadcast(new Intent("com.milavel.apps.tools.musictimer.stop_service"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("running false", callback.calls.get(callback.calls.size() - 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // No focus request was made, unlike the alarm path.
        assertNull(shadowOf(context.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
    }

    @Test
    public void destroyCancelsAlarmAndNotification() {
        controller.destroy();
        // Destroying clears the scheduled alarm, and the next check clears the notification too.
        assertNull(alarm());
        assertNull(shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(TimerService.NOTIFICATION_ID));
    }
}
