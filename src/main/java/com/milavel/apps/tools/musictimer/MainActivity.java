/*
 * Collects a minute count and two sleep settings, starts TimerService with that count, and mirrors
 * the service's state on screen. The switches write straight to the default preferences through
 * Utilities, and turning the screen switch on without an active device admin opens the system's
 * admin request. Start starts the service, shows it as running at once, then binds with flags 0;
 * once connected, mCallback is registered through TSInterface and carries minutes left and the
 * running state back. mRunning decides whether a click starts or stops, and only a reported stop
 * flips the screen back and unbinds.
 */
package com.milavel.apps.tools.musictimer;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.milavel.apps.tools.musictimer.utils.CLog;
import com.milavel.apps.tools.musictimer.utils.Utilities;

/**
 * The start screen: the minutes, the two sleep switches, and Start/Stop. It binds to
 * TimerService, which reports the minutes left and its running state through ICallback.
 */
public class MainActivity extends Activity {

    private EditText mMinutes;
    private Button mStartStop;
    private TextView mStatus;
    /**
     * Set only in showState, so it follows the last state shown or reported and picks what the
     * next click does.
     */
    private boolean mRunning;
    /**
     * Holds bindService's result so unbind, reached from both a reported stop and onDestroy, calls
     * unbindService at most once.
     */
    private boolean mBound;

    private final ICallback.Stub mCallback = new ICallback.Stub() {
        @Override
        public void update(int residueTime) {
            // Callback calls may arrive off the main thread, so views are touched through
            // runOnUiThread; the running flag is kept and only the minutes change.
            runOnUiThread(() -> showState(mRunning, residueTime));
        }

        @Override
        public void onServiceStatusChanged(boolean running) {
            runOnUiThread(() -> {
                // The 0 is unused when stopped, since the stopped text takes no minutes.
                showState(running, 0);
                if (!running) {
                    // Dropping the connection once the service has stopped, so a later Start binds
                    // afresh.
                    unbind();
                }
            });
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CLog.d("onServiceConnected");
            try {
                // After this call the service reports its state at once, as TimerServiceTest shows
                // with "running true" then "update 30".
                TSInterface.Stub.asInterface(service).setCallBack(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection is shown as a stopped timer.
            showState(false, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mMinutes = findViewById(R.id.minutes);
        mStartStop = findViewById(R.id.start_stop);
        mStatus = findViewById(R.id.status);
        Switch bluetoothSwitch = findViewById(R.id.bluetooth_switch);
        bluetoothSwitch.setChecked(Utilities.getBoolean(this, "bluetooth_switch", false));
        bluetoothSwitch.setOnCheckedChangeListener((view, checked) ->
                Utilities.putBoolean(this, "bluetooth_switch", checked));
        Switch screenSwitch = findViewById(R.id.screen_switch);
        screenSwitch.setChecked(Utilities.getBoolean(this, "screen_switch", false));
        screenSwitch.setOnCheckedChangeListener((view, checked) -> {
            Utilities.putBoolean(this, "screen_switch", checked);
            DeviceManager deviceManager = DeviceManager.getInstance(this);
            if (checked && !deviceManager.isAdminActive()) {
                // The switch stays on even if the user declines the request;
                // DeviceManager.screenOff then leaves the screen on.
                startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceManager.getAdminComponent()));
            }
        });
        mStartStop.setOnClickListener(view -> onStartStop());
        // The static flag lets a recreated screen reattach to a timer that is already counting.
        if (TimerService.isServiceRunning) {
            bind();
        }
    }

    private void onStartStop() {
        if (mRunning) {
            // TimerService's stopReceiver stops it and reports false back through the callback.
            sendBroadcast(new Intent("com.milavel.apps.tools.musictimer.stop_service"));
            return;
        }
        String text = mMinutes.getText().toString();
        // Empty input shows an error and starts nothing, leaving the button on Start.
        if (text.isEmpty()) {
            mMinutes.setError(getString(R.string.error_minutes));
            return;
        }
        int minutes = Integer.parseInt(text);
        // The minutes travel as the int extra "sleep_time"; for "30" the service sets its alarm 30
        // * 60 * 1000 ms ahead.
        Intent intent = new Intent(this, TimerService.class).putExtra("sleep_time", minutes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a service started in the background must be started this way and
            // go foreground promptly.
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Shown before the service confirms; the callback's later update overwrites it.
        showState(true, minutes);
        // Binding after the start, because flags 0 never creates the service, so the connection
        // needs it already started.
        bind();
    }

    /**
     * Flags 0, not BIND_AUTO_CREATE: the binding must not keep the service alive after its own
     * stopSelf().
     */
    private void bind() {
        mBound = bindService(new Intent(this, TimerService.class), mConnection, 0);
    }

    private void unbind() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private void showState(boolean running, int minutes) {
        mRunning = running;
        // shutdown_after is formatted with the minute count, e.g. 30.
        mStatus.setText(running ? getString(R.string.shutdown_after, minutes) : getString(R.string.status_stopped));
        mStartStop.setText(running ? R.string.action_stop : R.string.action_start);
    }

    @Override
    protected void onDestroy() {
        // Releasing the binding before the activity is torn down, so no connection outlives it.
        unbind();
        super.onDestroy();
    }
}
