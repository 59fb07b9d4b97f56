package com.melleria.plugin.native_handler.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the content behind a URI (content:// and the like) into a temporary file in the cache,
 * so Dart can read it by path.
 */
public class UriToFile {

    private final Context context;

    public UriToFile(Context context) {
        this.context = context;
    }

    private File getTempDir() {
        File dir = new File(context.getCacheDir(), "uri_to_file");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The provider's display name when it has one, else the URI's last segment. Only the last
     * part of the name is kept, so it stays inside the temporary directory.
     */
    private String getFileName(Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
            // Not every provider answers queries; the URI's own segment is used then.
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        name = name == null ? "" : new File(name).getName();
        return name.isEmpty() || name.equals("..") ? "file" : name;
    }

    /**
     * Copies on a worker thread and answers the copy's absolute path, or URI_ERROR when the URI
     * cannot be read (the partial copy is removed).
     */
    public void fromUri(final MethodResultWrapper result, final String uriString) {
        new Thread(() -> {
            File file = null;
            try {
                Uri uri = Uri.parse(uriString);
                file = new File(getTempDir(), getFileName(uri));
                try (InputStream in = context.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) {
                        throw new FileNotFoundException("Cannot open " + uriString);
                    }
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                result.success(file.getAbsolutePath());
            } catch (Exception e) {
                if (file != null) {
                    file.delete();
                }
                result.error("URI_ERROR", "Failed to copy uri to file", e.getMessage());
            }
        }).start();
    }

    /**
     * Deletes every copy made by fromUri; answers true when none is left.
     */
    public void clearTemporaryFiles(final MethodResultWrapper result) {
        boolean cleared = true;
        File[] files = getTempDir().listFiles();
        if (files != null) {
            for (File file : files) {
                cleared &= file.delete();
            }
        }
        result.success(cleared);
    }
}
