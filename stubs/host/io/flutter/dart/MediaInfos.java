// Host part of media playback: Robolectric's ShadowMediaPlayer plays nothing and needs each data source's media
// info. A source's duration is computed from its size at 16000 bytes a second (128 kbit/s, which is also the
// rate of 8 kHz 16-bit mono WAV): a file path or file:// / content:// URI by its bytes, an android.resource://
// source by its raw resource. A source with no size (e.g. a remote URL) has no info, so setting it fails.
package io.flutter.dart;

import android.content.Context;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;

public final class MediaInfos {
    private MediaInfos() {
    }

    public static ShadowMediaPlayer.MediaInfo of(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        Context context = RuntimeEnvironment.getApplication();
        long size = -1;
        try {
            Uri uri = Uri.parse(name);
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                size = file.isFile() ? file.length() : -1;
            } else if ("android.resource".equals(uri.getScheme())) {
                size = count(context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment())));
            } else if ("content".equals(uri.getScheme())) {
                size = count(context.getContentResolver().openInputStream(uri));
            }
        } catch (Exception e) {
            size = -1;
        }
        return size < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) Math.max(1, size / 16), 0);
    }

    private static long count(InputStream in) throws Exception {
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            long size = 0;
            for (int n; (n = stream.read(buffer)) > 0; ) size += n;
            return size;
        }
    }
}
