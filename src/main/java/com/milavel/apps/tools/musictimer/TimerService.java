/*
 * Runs a sleep timer as a foreground service. onStartCommand reads the minutes, arms an exact
 * alarm and shows the countdown notification. A daemon Timer posts a once-a-minute refresh to the
 * main thread, which recomputes the remaining minutes, redraws the notification and reports to the
 * bound client. When the alarm broadcast arrives, killRunnable takes and releases audio focus, may
 * turn off Bluetooth and the screen, tells the client and stops the service. A stop broadcast from
 * the notification action ends the service without those steps, and onDestroy tears down
 * receivers, timer, notification and alarm.
 */
package com.milavel.apps.tools.musictimer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.milavel.apps.tools.musictimer.utils.AudioUtils;
import com.milavel.apps.tools.musictimer.utils.CLog;
import com.milavel.apps.tools.musictimer.utils.Utilities;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

    public static final String CHANNEL_ID = "ts_foreground";
    public static final int NOTIFICATION_ID = 100803;

    private AudioManager mAudioManager;
    private NotificationManagerCompat mNotificationManager;
    Handler mainHandler = new Handler();
    private ICallback mCallback;
    private int sleepTime;
    /**
     * Static so other components can check whether an instance exists; it is set in onCreate,
     * cleared in onDestroy and reported to each callback as it is registered.
     */
    public static boolean isServiceRunning = false;
    /**
     * Daemon timer, so its thread does not keep the process alive; its tasks run off the main
     * thread and therefore only post work to mainHandler.
     */
    private final Timer updateTimer = new Timer(true);
    /**
     * Elapsed-realtime millis at which the current alarm was armed; 0 means no alarm has been set
     * yet, which onStartCommand relies on to schedule the ticks once.
     */
    private long startTime = 0;
    /**
     * Last computed whole minutes left, read by setCallBack so a newly registered client gets the
     * current value.
     */
    private int residueTime = 0;
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            CLog.d("update tick ...");
            if (startTime != 0) {
                // Elapsed minutes are truncated: with sleepTime 30 and 125 s since startTime,
                // 125000 / 60000 is 2, so residueTime becomes 28.
                residueTime = sleepTime - (int)((SystemClock.elapsedRealtime() - startTime) / (60 * 1000L));
            }
            // Passing true only re-posts the existing notification instead of calling
            // startForeground again.
            setupNotification(residueTime, true);
            if (mCallback != null) {
                try {
                    mCallback.update(residueTime);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    Runnable killRunnable = new Runnable() {
        @Override
        public void run() {
            // Taking AUDIOFOCUS_GAIN makes other media apps receive a focus loss; the focus is
            // then released at once, so the service holds none when it stops.
            AudioUtils.muteAudio(mAudioManager, true);
            AudioUtils.muteAudio(mAudioManager, false);
            // Both switches are read from stored preferences when the alarm fires, so changes made
            // while the timer runs still apply; each defaults to off.
            boolean bluetoothSwitch = Utilities.getBoolean(TimerService.this, "bluetooth_switch", false);
            if (bluetoothSwitch) {
                DeviceManager.getInstance(TimerService.this).disableBluetooth();
            }

            boolean screenSwitch = Utilities.getBoolean(TimerService.this, "screen_switch", false);
            if (screenSwitch) {
                DeviceManager.getInstance(TimerService.this).screenOff();
            }

            if (mCallback != null) {
                try {
                    mCallback.onServiceStatusChanged(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Stopping leads to onDestroy, which cleans up the timer, receivers, notification and
            // alarm.
            stopSelf();
        }
    };

    public TimerService() {
        CLog.d("TimerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CLog.d("TimerService onCreate");
        // Receivers are registered before any alarm can be armed, and both are registered as not
        // exported.
        registerReceivers();
        mNotificationManager = NotificationManagerCompat.from(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The channel must exist before setupNotification posts on CHANNEL_ID, and it needs
        // mNotificationManager, so it comes after that is set.
        createNotificationChannel();
        isServiceRunning = true;
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.milavel.apps.tools.musictimer.stop_service");
        ContextCompat.registerReceiver(this, stopReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter triggerFilter = new IntentFilter();
        triggerFilter.addAction("com.milavel.apps.tools.musictimer.sleep_trigger");
        ContextCompat.registerReceiver(this, killReceiver, triggerFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        CLog.d("TimerService attachBaseContext");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CLog.d("TimerService onStartCommand");
        // A missing extra, or no intent on a sticky restart, gives 0 minutes, so the alarm is due
        // immediately.
        sleepTime = intent == null ? 0 : intent.getIntExtra("sleep_time", 0);
        residueTime = sleepTime;
        // The minute ticks are scheduled on the first start only: startTime is still 0 until
        // setAlarm sets it.
        boolean ticking = startTime != 0;
        // Every start rearms the alarm and resets startTime, so a new sleep_time restarts the
        // countdown from now.
        setAlarm(sleepTime);
        // Passing false calls startForeground, which a started foreground service must do
        // promptly.
        setupNotification(sleepTime, false);
        if (!ticking) {
            // The first tick comes one minute after the first start, then one every minute;
            // scheduling the same TimerTask twice would throw IllegalStateException, which the
            // ticking check avoids.
            updateTimer.schedule(updateTask, 1L * 60L * 1000L, 1L * 60L * 1000L);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Kept so cancelAlarm can withdraw the pending alarm in onDestroy.
     */
    private PendingIntent alarmIntent;

    private void setAlarm(int min) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        startTime = SystemClock.elapsedRealtime();
        Intent triggerIntent = new Intent();
        triggerIntent.setAction("com.milavel.apps.tools.musictimer.sleep_trigger");
        // Request code 0 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on each call, and
        // AlarmManager replaces an alarm set with an equal PendingIntent, so a later call
        // supersedes the earlier alarm.
        alarmIntent = PendingIntent.getBroadcast(this, 0, triggerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The alarm is due min minutes after startTime on the elapsed clock: 30 gives startTime +
        // 1,800,000 ms. Its broadcast reaches killReceiver.
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, startTime + (min * 60 * 1000), alarmIntent);
    }

    /**
     * Fired by the notification's stop action; it tells the client and stops without touching
     * audio, Bluetooth or the screen.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CLog.d("stopService");
            if (mCallback != null) {
                try {
                    mCallback.onServiceStatusChanged(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            stopSelf();
        }
    };

    private final BroadcastReceiver killReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CLog.d("kill Music Server");
            // killRunnable is run through the handler on the main thread.
            mainHandler.post(killRunnable);
        }
    };

    private void unregisterReceivers() {
        unregisterReceiver(stopReceiver);
        unregisterReceiver(killReceiver);
    }

    NotificationCompat.Builder mNotificationBuilder;

    /**
     * Builds and posts its own high-importance notification under id 102, separate from the
     * NOTIFICATION_ID notification managed by setupNotification.
     */
    private void createNotificationChannel(int min) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.server_name), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setDescription(getString(R.string.server_name));
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
            final Intent homeIntent = new Intent(this, MainActivity.class);
            PendingIntent sleepIntent = PendingIntent.getActivity(this, 11, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent stopIntent = new Intent();
            stopIntent.setAction("com.milavel.apps.tools.musictimer.stop_service");
            PendingIntent closeIntent = PendingIntent.getBroadcast(this, 12, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Action stop = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_baseline_settings_24),
                    "Stop", closeIntent).build();


            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.server_status_run))
                    .setContentText(getString(R.string.shutdown_after, min))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_baseline_settings_24)
                    .setContentIntent(sleepIntent)
                    .addAction(stop)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .build();
            startForeground(102, notification);
            CLog.d("startForeground");
        } else {
            final Intent homeIntent = new Intent(this, MainActivity.class);
            PendingIntent sleepIntent = PendingIntent.getActivity(this, 11, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(getString(R.string.server_status_run))
                    .setContentText(getString(R.string.shutdown_after, min))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_baseline_settings_24)
                    .setContentIntent(sleepIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            NotificationManagerCompat.from(this).notify(102, builder.build());
        }
    }

    /**
     * Channels exist only on Android O and later; earlier versions post notifications without one.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.server_name);
            String description = getString(R.string.server_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Built once and cached, because callers change only the content text; the tap target
     * (MainActivity) and the stop action are set up a single time.
     */
    public NotificationCompat.Builder getNotification() {
        if (mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            final Intent homeIntent = new Intent(this, MainActivity.class);
            PendingIntent sleepIntent = PendingIntent.getActivity(this, 11, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Uses the same action as the stopReceiver filter, so tapping the action ends the
            // service.
            PendingIntent closeIntent = PendingIntent.getBroadcast(this, 12, new Intent("com.milavel.apps.tools.musictimer.stop_service"), PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationBuilder.setSmallIcon(R.drawable.ic_baseline_settings_24)
                    .setContentTitle(getString(R.string.server_status_run))
                    .setContentIntent(sleepIntent)
                    .addAction(R.drawable.ic_baseline_settings_24, getString(R.string.action_stop), closeIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
        return mNotificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        CLog.d("TimerService onBind");
        // Every client gets the same stub, and each callback it registers replaces any earlier
        // one.
        return tsInterface;
    }

    /**
     * Uses the cached builder and NOTIFICATION_ID, so each call replaces the previous text rather
     * than adding a notification; minute fills the shutdown_after string.
     */
    public void setupNotification(int minute, boolean update) {
        NotificationCompat.Builder notification = getNotification();
        notification.setContentText(getString(R.string.shutdown_after, minute));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (update) {
                mNotificationManager.notify(NOTIFICATION_ID, notification.build());
            } else {
                startForeground(NOTIFICATION_ID, notification.build());
            }
        } else {
            mNotificationManager.notify(NOTIFICATION_ID, notification.build());
        }
    }

    @Override
    public void onTrimMemory(int level) {
        CLog.d("TimerService onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        CLog.d("TimerService onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isServiceRunning = false;
        CLog.d("TimerService onDestroy");
        unregisterReceivers();
        // Removing queued ticks and nulling the handler stops further refreshes; updateTask checks
        // for null because the timer thread may still run once before the timer is cancelled.
        if (mainHandler != null) {
            mainHandler.removeCallbacks(updateRunnable);
            mainHandler = null;
        }
        // cancel stops further runs of updateTask, and purge drops the cancelled tasks from the
        // queue.
        updateTimer.cancel();
        updateTimer.purge();
        mNotificationManager.cancel(NOTIFICATION_ID);
        // Withdraws the alarm so the trigger broadcast is not sent after the service has stopped.
        cancelAlarm();
    }

    private void cancelAlarm() {
        if (alarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    private final TimerTask updateTask = new TimerTask() {
        @Override
        public void run() {
            // onDestroy may null the handler before the timer is cancelled.
            Handler handler = mainHandler;
            if (handler != null) {
                handler.post(updateRunnable);
            }
        }
    };

    private final TSInterface.Stub tsInterface = new TSInterface.Stub() {
        @Override
        public void setCallBack(ICallback callBack) throws RemoteException {
            CLog.d("setCallback:" + callBack);
            mCallback = callBack;
            if (mCallback != null) {
                // Pushes the current status and remaining minutes right away, so a client that
                // binds mid-countdown does not wait for the next tick; a RemoteException from the
                // client propagates to the binder caller.
                mCallback.onServiceStatusChanged(isServiceRunning);
                mCallback.update(residueTime);
            }
        }
    };
}
