// Host side of the media player: what a phone provides and Robolectric does not.
// - AudioStore stands in for MediaStore's audio table (authority "media"), kept in SQLite.
// - info() is ShadowMediaPlayer's media info for each data source: the duration of the file behind it (content://
//   rows by their _data path) or of the fetched http body. A server that does not answer in time leaves the source
//   preparing for ever; a failed connection or an http error status fails the prepare (MEDIA_ERROR_IO).
// - Player is ShadowMediaPlayer handing the request headers (Authorization) on to that fetch.
// - Server serves a folder of audio files on loopback, and "<dir>/list.m3u8", a playlist of relative entries
//   "audio/<file>"; paths under /silent/ never answer. It records each request and the Authorization header.
package com.jieli.audio.media_player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import fi.iki.elonen.NanoHTTPD;

public final class MediaHost {
    /** Headers of the data source being set, for the fetch in info(). */
    static volatile Map<String, String> headers;

    /** Installs the MediaStore stand-in and the media info, and grants the audio read permission. */
    public static void install() {
        Robolectric.setupContentProvider(AudioStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        ShadowMediaPlayer.setMediaInfoProvider(MediaHost::info);
    }

    /** Adds an audio file to the MediaStore stand-in, as a media scanner would. */
    public static Uri addAudio(File file, boolean isMusic) throws IOException {
        ContentValues values = new ContentValues();
        values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
        values.put("album", file.getParentFile().getName());
        values.put("artist", "");
        values.put("duration", durationOf(Files.readAllBytes(file.toPath())));
        values.put("_size", file.length());
        values.put("_data", file.getAbsolutePath());
        values.put("is_music", isMusic ? 1 : 0);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Writes a silent WAV file of the given length. */
    public static File writeWav(File file, int seconds) throws IOException {
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[seconds * 8000]), format, seconds * 8000L),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Length in ms: from the header of WAV/AIFF/AU data, else as 128 kbit/s. */
    static int durationOf(byte[] bytes) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(bytes));
            return (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (UnsupportedAudioFileException | IOException e) {
            return (int) (bytes.length * 8L / 128);
        }
    }

    static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        try {
            if (name.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                if (headers != null) headers.forEach(connection::setRequestProperty);
                if (connection.getResponseCode() >= 300) return new ShadowMediaPlayer.MediaInfo(-1, -1);
                try (InputStream in = connection.getInputStream()) {
                    return new ShadowMediaPlayer.MediaInfo(durationOf(in.readAllBytes()), 0);
                }
            }
            if (name.startsWith("content:")) {
                try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                        .query(Uri.parse(name), new String[]{"_data"}, null, null, null)) {
                    name = cursor.moveToFirst() ? cursor.getString(0) : name;
                }
            }
            return new ShadowMediaPlayer.MediaInfo(durationOf(Files.readAllBytes(new File(name).toPath())), 0);
        } catch (SocketTimeoutException e) {
            return new ShadowMediaPlayer.MediaInfo(0, -1);
        } catch (IOException e) {
            return new ShadowMediaPlayer.MediaInfo(-1, -1);
        }
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(android.content.Context context, Uri uri, Map<String, String> requestHeaders) throws IOException {
            headers = requestHeaders;
            try {
                super.setDataSource(context, uri, requestHeaders);
            } finally {
                headers = null;
            }
        }

        /** A source that could not be fetched (duration -1) fails as a real player does. */
        @Implementation
        @Override
        protected void prepareAsync() {
            super.prepareAsync();
            if (getMediaInfo().duration < 0) {
                postEvent((mp, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
            }
        }
    }

    public static class AudioStore extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album TEXT, duration INTEGER, _size INTEGER,"
                    + " artist TEXT, _data TEXT, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().size() > 3) {
                selection = "_id = ?";
                args = new String[]{uri.getLastPathSegment()};
            }
            return db.query("audio", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, db.insert("audio", null, values));
            getContext().getContentResolver().notifyChange(uri, null);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    public static class Server extends NanoHTTPD {
        public final File folder;
        public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        public volatile String authorization;

        public Server(File folder) throws IOException {
            super("127.0.0.1", 0);
            this.folder = folder;
            start(SOCKET_READ_TIMEOUT, true);
        }

        public String url(String path) {
            return "http://127.0.0.1:" + getListeningPort() + "/" + path;
        }

        @Override
        public Response serve(IHTTPSession session) {
            String path = session.getUri();
            requests.add(session.getMethod() + " " + path);
            if (session.getHeaders().containsKey("authorization")) authorization = session.getHeaders().get("authorization");
            try {
                if (path.startsWith("/silent/")) Thread.sleep(4000);
                if (path.endsWith(".m3u8")) {
                    StringBuilder list = new StringBuilder("#EXTM3U\n");
                    for (String name : new java.util.TreeSet<>(java.util.Arrays.asList(folder.list()))) {
                        list.append("#EXTINF:-1,").append(name).append("\naudio/").append(name).append('\n');
                    }
                    return newFixedLengthResponse(Response.Status.OK, "audio/x-mpegurl", list.toString());
                }
                File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
                if (!file.isFile()) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                byte[] bytes = Files.readAllBytes(file.toPath());
                return newFixedLengthResponse(Response.Status.OK, "audio/wav", new ByteArrayInputStream(bytes), bytes.length);
            } catch (IOException | InterruptedException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
            }
        }
    }
}
