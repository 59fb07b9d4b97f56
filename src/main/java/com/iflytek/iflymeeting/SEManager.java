/*
 * Singleton front end for the native speech engine. init copies the asrse assets and authorizes on
 * a background thread, writeAudio reshapes audio and forwards it to SEEngine, and uninit destroys
 * the engine unless an init is still running. The volatile initing flag is shared between init's
 * worker thread and uninit. Private helpers build a device identifier from the app signature,
 * Android ID, package name and hardware strings, hashed with getStrMD5, and can keep a random
 * installation ID in shared preferences.
 */
package com.iflytek.iflymeeting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import unnamed.AssetCopier;
import unnamed.SEProcessor;

public class SEManager {
    private static final String TAG = "SEManager";
    private static final String INSTALLATION_ID_PREFS = "installation_id_prefs";
    private static final String INSTALLATION_ID_KEY = "installation_id";

    private final SEProcessor mProcesser;
    /**
     * True from the moment init starts until its worker thread has delivered the callback; a
     * second init in that window returns at once.
     */
    private volatile boolean initing = false;

    private SEManager() {
        mProcesser = new SEProcessor();
    }

    /**
     * Holder idiom: the JVM initializes the nested class, and with it the instance, lazily and
     * once, on the first getInstance call.
     */
    public static final class Holder {
        public static final SEManager instance = new SEManager();
    }

    public static SEManager getInstance() {
        return Holder.instance;
    }

    /**
     * destroy is skipped while initing is true, so it does not run during an authorization in
     * progress.
     */
    public void uninit() {
        if (initing) {
            StringBuilder builder = new StringBuilder();
            StringBuilder message = builder.append("uninit error initing ");
            boolean state = this.initing;
            message.append(state);
        } else {
            SEEngine.destroy();
        }
    }

    /**
     * Widens every 4-byte group to 6 bytes by appending two zero bytes, then passes the block to
     * the engine. For example, 10 input bytes give round 2 and a 12-byte output, and the last 2
     * input bytes are dropped. Null input returns null without calling native code.
     */
    public byte[] writeAudio(byte[] data) {
        if (data == null) {
            return null;
        }

        // 每4字节后补2个0字节
        int length = data.length;
        int round = length / 4;
        byte[] newData = new byte[round * 6];
        for (int i = 0; i < round; i++) {
            newData[i * 6] = data[i * 4];
            newData[i * 6 + 1] = data[i * 4 + 1];
            newData[i * 6 + 2] = data[i * 4 + 2];
            newData[i * 6 + 3] = data[i * 4 + 3];
            newData[i * 6 + 4] = 0;
            newData[i * 6 + 5] = 0;
        }
        return SEEngine.writeAudio(newData);
    }

    /**
     * Unlike writeAudio, this forwards data as is, without the zero padding.
     */
    public byte[] writeAudioAndRef(byte[] data) {
        return SEEngine.writeAudio(data);
    }

    /**
     * 进行设备授权
     *
     * @param ctx      上下文--必选
     * @param appId    项目id--必选
     * @param key      密钥
     * @param result   授权回调--必选
     */
    public void init(Context ctx, String appId,String key, SEAuthResult result) {
        if (initing) {
            return ;
        }
        initing = true;
        // The callback runs on this worker thread, not the caller's thread. initing is cleared
        // only after the callback returns, so a callback that calls init again is ignored.
        new Thread(() -> {
            AssetCopier.copyAssets(ctx, "asrse");
            final int ret = SEProcessor.authorize(ctx, appId,ctx.getFilesDir().getAbsolutePath(),key);
            result.onAuthResult(ret);
            initing = false;
        }).start();
    }

    /**
     * @return version
     */
    public String getVersion() {
        return "1.0.e743c59";
    }

 


    /**
     * 生成稳定的设备标识符
     */
    private String generateStableDeviceId(Context context) {
        // The parts are joined with underscores in a fixed order and hashed, so the same signer,
        // Android ID, package and hardware strings give the same 32-character uppercase hex id. An
        // empty signature or Android ID is simply left out.
        try {
            StringBuilder deviceInfo = new StringBuilder();

            // 1. 应用签名
            String signature = getAppSignature(context);
            if (!TextUtils.isEmpty(signature)) {
                deviceInfo.append(signature);
            }

            // 2. Android ID
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                deviceInfo.append("_").append(androidId);
            }

            // 3. 应用包名
            deviceInfo.append("_").append(context.getPackageName());

            // 4. 硬件特征
            deviceInfo.append("_").append(android.os.Build.BRAND)
                    .append("_").append(android.os.Build.MODEL)
                    .append("_").append(android.os.Build.DEVICE);

            // 生成 MD5
            String md5Hash = getStrMD5(deviceInfo.toString());
            new StringBuilder().append("Generated stable device ID from: ").append(deviceInfo.length()).append(" chars");
            return md5Hash;
        } catch (Exception e) {
            // 兜底方案
            return "fallback_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8);
        }
    }

    /**
     * 获取应用签名的MD5值
     */
    private String getAppSignature(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            int flags = 0;
            // From API 28 the signer set comes from signingInfo; older releases use the signatures
            // field, and each path needs its matching flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                flags = PackageManager.GET_SIGNATURES;
            }

            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), flags);
            Signature[] signatures = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo != null) {
                    signatures = signingInfo.getApkContentsSigners();
                }
            } else {
                signatures = packageInfo.signatures;
            }

            // Only the first signer is hashed; no signers or an unknown package give an empty
            // string.
            if (signatures != null && signatures.length > 0) {
                Signature sig = signatures[0];
                String sigString = sig.toCharsString();
                return getStrMD5(sigString);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    /**
     * 获取或创建安装ID
     */
    private String getOrCreateInstallationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(INSTALLATION_ID_PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(INSTALLATION_ID_KEY, null);

        // A new id is a random UUID with its dashes removed, giving 32 hex characters. apply
        // stores it asynchronously, so the id is returned before the write reaches disk.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(INSTALLATION_ID_KEY, id).apply();
            new StringBuilder().append("Created new installation ID: ").append(id);
        } else {
            new StringBuilder().append("Using existing installation ID: ").append(id);
        }

        return id;
    }

    /**
     * 计算字符串的MD5哈希值
     */
    public static String getStrMD5(String strOld) {
        String md5 = "";
        // Null or empty input returns an empty string without hashing.
        if (!TextUtils.isEmpty(strOld)) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                char[] value = strOld.toCharArray();
                byte[] bytes = new byte[value.length];

                // Each char is cast to byte, keeping only its low 8 bits; for ASCII text this
                // equals hashing its UTF-8 bytes.
                for(int i = 0; i < value.length; ++i) {
                    bytes[i] = (byte)value[i];
                }

                byte[] result = digest.digest(bytes);
                StringBuilder hexStr = new StringBuilder();
                byte[] digestBytes = result;
                int count = result.length;

                for(int index = 0; index < count; ++index) {
                    byte res = digestBytes[index];
                    int v = res & 255;
                    // Pads single-digit values, for example 0x0a becomes "0a", so the 16-byte
                    // digest always gives 32 characters.
                    if (v < 16) {
                        hexStr.append("0");
                    }

                    hexStr.append(Integer.toHexString(v));
                }

                md5 = hexStr.toString().toUpperCase();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        }
        return md5;
    }
}
