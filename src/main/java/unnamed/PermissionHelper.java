package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionHelper {
    /**
     * 0 (PERMISSION_GRANTED) when the app holds the permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
