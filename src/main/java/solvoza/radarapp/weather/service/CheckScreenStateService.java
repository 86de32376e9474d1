/*
 * Registers LockScreenReceiver for screen-on, screen-off and unlock broadcasts in onCreate and
 * unregisters it in onDestroy, so the receiver lives exactly as long as the service.
 * onStartCommand returns START_STICKY, so the system recreates the service, and with it the
 * registration, after killing it.
 */
package solvoza.radarapp.weather.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import solvoza.radarapp.weather.receiver.LockScreenReceiver;

/**
 * Before Android O: keeps LockScreenReceiver registered for the screen broadcasts while it runs.
 */
public class CheckScreenStateService extends Service {
    private LockScreenReceiver lockScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        lockScreenReceiver = new LockScreenReceiver();
        registerReceiver(lockScreenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(lockScreenReceiver);
        super.onDestroy();
    }
}
