package unnamed;

import android.content.Context;
import android.provider.Settings;

import com.iflytek.iflymeeting.SEEngine;
import com.iflytek.iflymeeting.SEManager;

public final class SEProcessor {

    /**
     * 设备授权: hands the MD5 of the Android ID, then the app id, resource path and key to the
     * engine, and returns the engine's result.
     */
    public static int authorize(Context ctx, String appId, String path, String key) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        SEEngine.setAndroidId(SEManager.getStrMD5(androidId));
        return SEEngine.create(appId, path, key);
    }
}
