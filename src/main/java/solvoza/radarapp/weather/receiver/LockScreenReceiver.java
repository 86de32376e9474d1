/*
 * When the lock screen is disabled, the broadcast only stops it. Otherwise the receiver requests
 * voice call audio focus and reacts to focus changes. A permanent loss, a loss that allows
 * ducking, or a gain each start LockScreenService, but only when at least one address is saved. A
 * transient loss instead checks the audio mode after 100 ms and stops the lock screen if the phone
 * is ringing or in a call.
 */
package solvoza.radarapp.weather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.utility.DebugLog;

import solvoza.radarapp.weather.database.ApplicationModules;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.service.LockScreenService;
import solvoza.radarapp.weather.utils.AppUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Handle when audio focus changes
 *
 * @see AudioManager.OnAudioFocusChangeListener
 */
public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * Set in onReceive before requestAudioFocus is called. The deferred mode check reads it later,
     * so requestAudioFocus depends on onReceive having set it first.
     */
    private AudioManager audioManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            AppUtils.stopLockScreen(context);
        } else {
            String action = intent.getAction();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            requestAudioFocus(context.getApplicationContext(), action);
        }
    }

    private void startLockScreenService(Context context, String action) {
        if (context == null)
            return;
        try {
            Intent musicServiceIntent = new Intent(context, LockScreenService.class);
            // With no saved addresses the service is not started. Failures from startService are
            // logged instead of being thrown.
            if (!ApplicationModules.getAddressList(context).isEmpty())
                context.startService(musicServiceIntent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    public void requestAudioFocus(Context context, String action) {
        // The lambda captures the application context and the action. Later focus callbacks
        // therefore still have a context after onReceive has returned.
        AudioManager.OnAudioFocusChangeListener listener = focusChange -> onAudioFocusChanged(context, action, focusChange);
        audioManager.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void onAudioFocusChanged(Context context, String action, int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            startLockScreenService(context, action);

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            /**
             * defer the check of the current audio mode
             **/
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(() -> handleAudioModeChange(context), 100, TimeUnit.MILLISECONDS);
            // The scheduled check still runs; the thread ends after it.
            executor.shutdown();

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            startLockScreenService(context, action);

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            startLockScreenService(context, action);
        }
    }

    /**
     * getMode is read twice, once for the log and once for the switch, so the two reads can differ
     * if the mode changes in between. Any mode other than ringtone or in call leaves the lock
     * screen as it is.
     */
    private void handleAudioModeChange(Context context) {
        DebugLog.loge("onAudioFocusChange defer mode = " + audioManager.getMode());
        switch (audioManager.getMode()) {
            case AudioManager.MODE_RINGTONE:  //handle incoming call
            case AudioManager.MODE_IN_CALL: //handle call received
                AppUtils.stopLockScreen(context);
                break;
            default:
                break;
        }
    }

}
