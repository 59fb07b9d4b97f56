/*
 * Mirrors a folder of the APK's assets into the app's files directory, recursing into subfolders.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AssetCopier {
    private static final String TAG = "AssetCopier";

    private AssetCopier() {
    }

    /**
     * Copies the assets folder {@code path} with its subfolders into files/{@code path}, replacing
     * files already there. A missing folder copies nothing.
     */
    public static void copyAssets(Context context, String path) {
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list(path);
            // An empty or missing folder yields no names and leaves the files directory untouched.
            if (names == null || names.length == 0) {
                return;
            }
            // Created first, because FileOutputStream does not create parent folders.
            new File(context.getFilesDir(), path).mkdirs();
            for (String name : names) {
                String child = path + "/" + name;
                String[] children = assets.list(child);
                // A name counts as a folder when listing it yields entries; otherwise it is copied
                // as a file.
                if (children != null && children.length > 0) {
                    copyAssets(context, child);
                } else {
                    copyFile(assets, child, new File(context.getFilesDir(), child));
                }
            }
        } catch (IOException e) {
            // Caught per folder: an error stops the rest of this folder, but a parent's loop goes
            // on with its next name.
            Log.e(TAG, "copy " + path + " failed", e);
        }
    }

    private static void copyFile(AssetManager assets, String name, File target) throws IOException {
        try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
