/*
 * Requests or releases media audio focus, using AudioFocusRequest on Android O and later and the
 * listener-based calls before that. TimerService calls it to request and then release focus, which
 * interrupts other players when the timer ends.
 */
package com.milavel.apps.tools.musictimer.utils;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public class AudioUtils {
    /**
     * One static listener, so the pre-O abandonAudioFocus call matches the listener that requested
     * focus; it only logs focus changes.
     */
    private static final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            CLog.d("onAudioFocusChange focusChange = " + focusChange);
        }
    };

    public static void forceStopAudioApps() {

    }

    public static void muteAudio(AudioManager audioManager, boolean bMute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                    .build();
            if (bMute) {
                // setAcceptsDelayedFocusGain lets the system grant focus later instead of refusing
                // it outright.
                audioManager.requestAudioFocus(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            if (bMute) {
                audioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            } else {
                audioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            }
        }
    }
}
