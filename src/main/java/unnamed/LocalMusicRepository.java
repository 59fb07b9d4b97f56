/*
 * Loads the device's audio entries from the MediaStore, caches them and tells registered listeners
 * when they change. The constructor registers a content observer on the main looper. Once the
 * cache has been filled, a store change schedules refreshTask, which clears the cache, queries
 * again and passes the new list to each listener. queryMusic returns an empty list when the read
 * permission for the running SDK level is not granted, and keeps only rows flagged as music that
 * last at least 10000.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.jieli.audio.media_player.Music;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicRepository  {
    public static final Uri AUDIO_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    /**
     * queryMusic looks up each of these columns by name, so their order here does not matter.
     */
    public static final String[] PROJECTION = new String[]{"_id", "title", "album", "duration", "_size", "artist", "_data", "is_music"};
    public final MediaChangeObserver observer;
    public final Context context;
    public final ContentResolver resolver;
    public final String logTag = getClass().getSimpleName();
    public final List listeners = new ArrayList();
    /**
     * A single Runnable instance lets removeCallbacks cancel a refresh that is still pending
     * before a new one is posted.
     */
    public final Runnable refreshTask = () -> notifyListeners();
    public List cachedMusic;
    public LocalMusicRepository(Context context, ContentResolver contentResolver) {
        this.context = context;
        this.resolver = contentResolver;
        this.observer = new MediaChangeObserver(new Handler(Looper.getMainLooper()));
        // With notifyForDescendants set to false, only changes reported on AUDIO_URI itself or its
        // ancestors reach the observer, not those on child URIs.
        contentResolver.registerContentObserver(AUDIO_URI, false, this.observer);
    }

    public final void notifyListeners() {
        // Clearing the cache first forces getMusic to query the store again, so listeners receive
        // the fresh list rather than the old one.
        cachedMusic = null;
        getMusic();
        for (MusicListListener listener : (List<MusicListListener>) this.listeners) {
            listener.onMusicListChanged(this.cachedMusic);
        }
    }

    public List queryMusic(String filter) {
        // From TIRAMISU on, the READ_MEDIA_AUDIO permission is checked; earlier versions check
        // READ_EXTERNAL_STORAGE. A denied permission gives an empty list, which getMusic still
        // caches until the next refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionHelper.checkSelfPermission(context, "android.permission.READ_MEDIA_AUDIO") != PackageManager.PERMISSION_GRANTED) {

                return new ArrayList();
            }
        } else if (PermissionHelper.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return new ArrayList();
        }

        // The filter is passed as a bound argument rather than concatenated into the SQL
        String selection = "title LIKE ?";
        // A filter of "rock" becomes "%rock%". A null or empty filter becomes "%%", which matches
        // every row whose title is not null.
        String[] selectionArgs = new String[]{"%" + (filter == null ? "" : filter) + "%"};
        List music = new ArrayList();
        Cursor cursor = this.resolver.query(AUDIO_URI, PROJECTION, selection, selectionArgs, "_id");
        // A null cursor or one with no rows gives an empty list; a non-null cursor is closed
        // first.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return music;
        }

        do {
            String url;
            long mediaId;
            int duration;
            long size;
            int columnIndex = cursor.getColumnIndex("_data");
            // A missing _data, _id or is_music column ends the loop, keeping the rows collected so
            // far; the cursor is still closed after the loop.
            if (columnIndex < 0) {
                break;
            }
            String dataPath = cursor.getString(columnIndex);
            int idIndex = cursor.getColumnIndex("_id");
            if (idIndex < 0) {
                break;
            }
            mediaId = cursor.getLong(idIndex);
            // Newer Android versions address the item by its content URI instead of the file path
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // Above P the URL is the audio content URI with the row id appended as a path
                // segment; on P and below it is the raw file path.
                url = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(mediaId)).build().toString();
            } else {
                url = dataPath;
            }
            int optionalIndex = cursor.getColumnIndex("title");
            // Missing optional columns give null for text and 0 for numbers instead of stopping
            // the loop.
            String title = optionalIndex < 0 ? null : cursor.getString(optionalIndex);
            optionalIndex = cursor.getColumnIndex("album");
            String album = optionalIndex < 0 ? null : cursor.getString(optionalIndex);
            optionalIndex = cursor.getColumnIndex("duration");
            duration = optionalIndex < 0 ? 0 : cursor.getInt(optionalIndex);
            optionalIndex = cursor.getColumnIndex("_size");
            size = optionalIndex < 0 ? 0 : cursor.getLong(optionalIndex);
            optionalIndex = cursor.getColumnIndex("artist");
            String artist = optionalIndex < 0 ? null : cursor.getString(optionalIndex);
            Music item = new Music(mediaId, title, album, duration, size, artist, url, null, 0);
            columnIndex = cursor.getColumnIndex("is_music");
            if (columnIndex < 0) {
                break;
            } else if (cursor.getInt(columnIndex) == 0 || item.getDuration() < 10000) {
                // Skip entries that are not music or are too short
                continue;
            } else {
                music.add(item);
            }
        } while (cursor.moveToNext());
        cursor.close();
        return music;
    }

    public List getMusic() {
        if (this.cachedMusic == null) {
            // An empty filter loads every titled row. The result, even an empty one, is cached
            // until notifyListeners clears it.
            this.cachedMusic = queryMusic("");
        }
        return this.cachedMusic;
    }

    public void addListener(MusicListListener listener) {
        // Adding an equal listener a second time has no effect, so each listener is told of a
        // change once.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public class MediaChangeObserver extends ContentObserver {
        public final Handler handler;

        public MediaChangeObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Changes before the first getMusic call are ignored, since nothing is cached yet and
            // the next getMusic will query anyway.
            if (cachedMusic == null) {
                return;
            }
            // Remove pending database query and schedule a new one
            handler.removeCallbacks(refreshTask);
            // Each change cancels the pending refresh and posts it again after 1000 ms, so a burst
            // of changes causes one refresh. It runs on the main looper's thread.
            handler.postDelayed(refreshTask, 1000);
        }
    }
}
