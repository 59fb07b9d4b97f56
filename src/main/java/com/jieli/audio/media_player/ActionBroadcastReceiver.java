/*
 * Turns media-button broadcasts into calls on a shared MediaSessionCompat.Callback. Key-up events
 * for play, pause, next and previous are mapped to onPlay, onPause, onSkipToNext and
 * onSkipToPrevious. The callback is static and is set by MusicPlayer's constructor, so every
 * receiver instance forwards to the latest one set.
 */
package com.jieli.audio.media_player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

/**
 * 接收线控发出的事件广播。
 */
public class ActionBroadcastReceiver extends BroadcastReceiver {
    public String simpleName = getClass().getSimpleName();
    /**
     * Stays null until setCallback runs; until then every broadcast is ignored.
     */
    public static MediaSessionCompat.Callback callback;

    public static void setCallback(MediaSessionCompat.Callback callback) {
        ActionBroadcastReceiver.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback != null && null != intent) {
            String action = intent.getAction();
            if (null == action) return;
            if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (null == event) return;
                int keyCode = event.getKeyCode();
                int keyAction = event.getAction();
                // Only key-up is acted on, so one press triggers one call. Other key codes,
                // including the combined play/pause key, fall through the switch.
                if (keyAction == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            callback.onPlay();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            callback.onPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            callback.onSkipToNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            callback.onSkipToPrevious();
                            break;
                    }
                }
            }
        }
    }
}
