/*
 * Bound service that holds the MusicPlayer singleton, obtained with the application context in
 * onCreate. Binding returns a LocalBinder that declares no members of its own.
 */
package com.jieli.audio.media_player;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class JL_MediaPlayerService extends Service {
    public final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {

    }
    public MusicPlayer musicPlayer;
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        musicPlayer = MusicPlayer.getInstance(getApplicationContext());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
