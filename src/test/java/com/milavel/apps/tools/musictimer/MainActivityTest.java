/*
 * Robolectric tests that drive MainActivity through its views. start() also plays the system's
 * part: it builds TimerService, serves its binder to the activity's bindService, clicks Start,
 * hands the started intent to onStartCommand, and idles the main looper so queued connection and
 * UI callbacks run. The service field is set only by start(), and tearDown destroys the service
 * only while the static running flag says it is up, so the flag does not reach the next test's
 * onCreate.
 */
package com.milavel.apps.tools.musictimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.milavel.apps.tools.musictimer.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ServiceController<TimerService> service;

    @Before
    public void setUp() {
        // setup() runs onCreate through onResume, so every listener is attached before a test
        // clicks.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (TimerService.isServiceRunning) {
            service.destroy();
        }
    }

    /** Types the minutes and clicks Start, doing what the system does with the started service. */
    private Intent start(String minutes) {
        service = Robolectric.buildService(TimerService.class).create();
        // Must precede the click, because the click's bind() gets its binder from this
        // registration.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TimerService.class), service.get().onBind(null));
        ((EditText) activity.findViewById(R.id.minutes)).setText(minutes);
        activity.findViewById(R.id.start_stop).performClick();
        // Null when the click returned early, as with empty minutes.
        Intent started = shadowOf(application).getNextStartedService();
        if (started != null) {
            // Robolectric does not run a started service by itself, so the intent is passed to
            // onStartCommand here.
            service.withIntent(started).startCommand(0, 1);
        }
        // Runs the posted onServiceConnected and runOnUiThread work, which updates the views.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private String button() {
        return ((Button) activity.findViewById(R.id.start_stop)).getText().toString();
    }

    @Test
    public void startShowsMinutesLeft() {
        Intent started = start("30");
        assertEquals(30, started.getIntExtra("sleep_time", 0));
        assertEquals(activity.getString(R.string.shutdown_after, 30), status());
        assertEquals(activity.getString(R.string.action_stop), button());
    }

    @Test
    public void switchesStoreSettingsAndAskForDeviceAdmin() {
        ((Switch) activity.findViewById(R.id.bluetooth_switch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.screen_switch)).setChecked(true);
        // The switch listeners store each change at once.
        assertTrue(Utilities.getBoolean(activity, "bluetooth_switch", false));
        assertTrue(Utilities.getBoolean(activity, "screen_switch", false));
        // No admin is active in a fresh test application, so checking the screen switch opens the
        // admin request.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(activity, AdminReceiver.class),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void emptyMinutesStartsNothing() {
        // start returns null because no service was started, so startCommand was skipped.
        assertNull(start(""));
        assertNotNull(((EditText) activity.findViewById(R.id.minutes)).getError());
        // showState never ran, so the button still reads Start.
        assertEquals(activity.getString(R.string.action_start), button());
    }

    /** The screen shows Start again only when the bound service reports that it stopped. */
    @Test
    public void stopOnScreenStopsService() {
        start("30");
        // With mRunning true, this second click sends the stop broadcast instead of starting.
        activity.findViewById(R.id.start_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The stopped text appears only after the service's "running false" report reached the
        // callback.
        assertEquals(activity.getString(R.string.status_stopped), status());
        assertEquals(activity.getString(R.string.action_start), button());
    }
}
