/*
 * Turns named calls arriving on a Flutter method channel into Android actions: audio mode and
 * speaker routing, audio focus, Bluetooth output name lookup, last known location, voice
 * enhancement, saving PNG bytes to the gallery, and sharing a file, bytes or text through a system
 * chooser. onMethodCall switches on the method name and passes the call and its Result to one
 * private handler, which answers through that Result. The constructor sets up the shared state:
 * one AudioManager used by the audio and Bluetooth handlers, an audio-focus helper given a
 * media-button listener that sends events back over the same channel, and a UriToFile for the uri
 * calls. The three share handlers give other apps access to files through a FileProvider whose
 * authority is built from the package name.
 */
package com.melleria.plugin.native_handler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.melleria.plugin.native_handler.audio_focus.AudioFocusHelper;
import com.melleria.plugin.native_handler.audio_focus.OnMediaButtonListener;
import com.melleria.plugin.native_handler.model.MethodResultWrapper;
import com.melleria.plugin.native_handler.model.UriToFile;
import com.melleria.plugin.native_handler.utils.AecEffect;
import com.melleria.plugin.native_handler.utils.LocationUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import unnamed.MapFactory;

/**
 * Most handlers catch every Exception and turn it into result.error with a handler-specific code.
 * The Dart side then gets a reply instead of the failure escaping into the channel.
 */
public class NativeHandlerMethodHandler implements MethodChannel.MethodCallHandler {

    private final Context context;
    /**
     * The media-button listener reads this field only when an event fires, not when the listener
     * is created. That is why the listener can be built during field initialization, before the
     * constructor assigns the channel.
     */
    private MethodChannel channel;
    private final UriToFile uriToFile;
    private AudioFocusHelper audioFocusHelper;
    private final AudioManager audioManager;
    /**
     * Sends each media-button event string to Dart as the "onMediaButtonEvent" method on the same
     * channel this handler serves.
     */
    private final OnMediaButtonListener onMediaButtonListener = new OnMediaButtonListener() {
        @Override
        public void onMediaButtonEvent(@NotNull String event) {
            channel.invokeMethod("onMediaButtonEvent", event);
        }
    };


    /**
     * Field initializers run before this body, so onMediaButtonListener already exists when it is
     * passed to init. The channel is assigned before init, so an event fired during init has a
     * channel to go to.
     */
    public NativeHandlerMethodHandler(Context context, MethodChannel channel) {
        this.context = context;
        this.channel = channel;
        this.uriToFile = new UriToFile(context);
        this.audioFocusHelper = new AudioFocusHelper();
        this.audioFocusHelper.init(context, onMediaButtonListener);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private String getMimeType(String filePath) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (extension != null) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "*/*";
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. For example, a fileName of
     * "../evil" resolves to cache/evil, which does not start with "cache/share_temp/", so the
     * result is false. The trailing separator keeps a sibling such as "share_temp2" from matching,
     * and it also excludes the directory itself.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private void handleGetAudioMode(MethodChannel.Result result) {
        try {
            // Replies with the AudioManager mode as its raw int constant.
            result.success(audioManager.getMode());
        } catch (Exception e) {
            result.error("AUDIO_ERROR", "Failed to get audio mode", e.getMessage());
        }
    }

    /**
     * Always replies 0 once the helper returns. It does not report whether the change of play
     * state took effect; only a thrown exception becomes an error.
     */
    private void handleRequestAudioFocusPlayState(MethodChannel.Result result, boolean needPlay) {
        try {
            audioFocusHelper.setFocusPlayState(needPlay);
            result.success(0);
        } catch (Exception e) {
            result.error("REQUEST_AUDIO_FOCUS_PLAY_STATE_ERROR", "Failed to get Request Audio Focus", e.getMessage());
        }
    }

    private void handleReRegisterAudioFocus(Result result, int delayMillis, boolean needPlay) {
        try {
            audioFocusHelper.reRegister(delayMillis, needPlay);
            result.success(0);
        } catch (Exception e) {
            result.error("RE_REGISTER_AUDIO_FOCUS_ERROR", "Failed to get Request Audio Focus", e.getMessage());
        }
    }

    /**
     * Uses the same reply convention as abandon: 0 when the helper reports success and -1 when it
     * does not.
     */
    private void handleRequestAudioFocus(Result result, Boolean needPlay) {
        try {
            boolean success = audioFocusHelper.requestAudioFocus(needPlay);
            result.success(success ? 0 : -1);
        } catch (Exception e) {
            result.error("REQUEST_AUDIO_FOCUS_ERROR", "Failed to get Request Audio Focus", e.getMessage());
        }
    }

    /**
     * force selects a full release through release(); otherwise only the focus is abandoned, with
     * abandonAudioFocus(true).
     */
    private void handleAbandonAudioFocus(MethodChannel.Result result, Boolean force) {
        try {
            boolean success = force
                    ? audioFocusHelper.release()
                    : audioFocusHelper.abandonAudioFocus(true);
            result.success(success ? 0 : -1);
        } catch (Exception e) {
            result.error("ABANDON_AUDIO_FOCUS_ERROR", "Failed to get Abandon Audio Focus", e.getMessage());
        }
    }

    /**
     * Resolves a display name in three stages and stops at the first hit. First it looks for a
     * bonded device by address, then a bonded device by the requested name, then a current
     * Bluetooth audio output by product name. All comparisons ignore case. Every outcome,
     * including an exception, is reported as success, with "" meaning not found.
     */
    private void handleGetDeviceNameByAddress(MethodCall call, Result result) {
        try {
            String address = call.argument("address");
            String requestedDeviceName = call.argument("bleName");
            if (requestedDeviceName != null) {
                // A blank or whitespace-only bleName counts as no name, which disables both
                // name-based stages.
                requestedDeviceName = requestedDeviceName.trim();
                if (requestedDeviceName.isEmpty()) {
                    requestedDeviceName = null;
                }
            }

            // The adapter is null on hardware without Bluetooth. bondedDevices then stays null and
            // both bonded stages are skipped, leaving only the audio-output stage.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;

            if (address != null && !address.isEmpty() && bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    String bondedAddress = device.getAddress();
                    // An address match ends the search even when the device has no name: it
                    // replies "" and does not try the name stages.
                    if (bondedAddress.equalsIgnoreCase(address)) {
                        String deviceName = device.getName();
                        result.success(deviceName != null ? deviceName : "");
                        return;
                    }
                }
            }

            // 地址未匹配时，按名称在已配对设备中查找
            if (requestedDeviceName != null && bondedDevices != null) {
                for (BluetoothDevice device : bondedDevices) {
                    String deviceName = device.getName();
                    if (deviceName != null && deviceName.equalsIgnoreCase(requestedDeviceName)) {
                        result.success(deviceName);
                        return;
                    }
                }
            }

            // Compares against the trimmed product name but replies with the untrimmed text. For
            // example, a device named "Buds " matches a request for "buds", and the reply is "Buds
            // ".
            if (requestedDeviceName != null) {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo device : devices) {
                    int deviceType = device.getType();
                    if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                            deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        CharSequence productName = device.getProductName();
                        if (productName != null &&
                                requestedDeviceName.equalsIgnoreCase(productName.toString().trim())) {
                            result.success(productName.toString());
                            return;
                        }
                    }
                }
            }

            // Nothing matched. The reply is the same "" that the catch block gives on failure, so
            // the caller cannot tell the two cases apart.
            result.success("");
        } catch (Exception e) {
            result.success("");
        }
    }

    /**
     * Lists the product names of the current A2DP and SCO outputs and leaves out empty names. The
     * list is not de-duplicated, so a headset reported under both types appears twice.
     */
    @SuppressWarnings("MissingPermission")
    private void handleGetBluetoothDevice(Result result) {
        try {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            List<String> bluetoothDevices = new ArrayList<>();
            for (AudioDeviceInfo device : devices) {
                int deviceType = device.getType();
                if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    CharSequence productName = device.getProductName();
                    String deviceName = productName.toString();
                    if (deviceName != null && !deviceName.isEmpty()) {
                        bluetoothDevices.add(deviceName);
                    }
                }
            }
            result.success(bluetoothDevices);
        } catch (Exception e) {
            result.error("BLUETOOTH_ERROR", "Failed to get bluetooth devices", e.getMessage());
        }
    }

    /**
     * Reverses switchToSpeaker: MODE_NORMAL with the speakerphone off, compared with
     * MODE_IN_COMMUNICATION with it on.
     */
    private void handleSwitchToDefaultAudio(Result result) {
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            result.success(null);
        } catch (Exception e) {
            result.error("AUDIO_ERROR", "Failed to switch to default audio", e.getMessage());
        }
    }

    private void handleSwitchToSpeaker(Result result) {
        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
            result.success(null);
        } catch (Exception e) {
            result.error("AUDIO_ERROR", "Failed to switch to speaker", e.getMessage());
        }
    }

    private void handleOpenBluetoothSettings(Result result) {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // The context is not necessarily an Activity, and starting an activity from a
            // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            result.success(null);
        } catch (Exception e) {
            result.error("SETTINGS_ERROR", "Failed to open settings", e.getMessage());
        }
    }

    /**
     * Uses only the last known fix and never requests a new one. The two LOCATION_ERROR messages
     * distinguish a disabled provider from a provider with no cached fix. On success the reply is
     * a map with double values under "latitude" and "longitude".
     */
    private void handleCurrentLocation(Result result) {
        try {
            boolean isGpsEnabled = LocationUtils.isProviderEnabled(context);
            if (isGpsEnabled) {
                Location location = LocationUtils.getLastKnownLocation(context);
                if (location != null) {
                    Map<String, Object> data = MapFactory.of(
                            "latitude", location.getLatitude(),
                            "longitude", location.getLongitude()
                    );
                    result.success(data);
                } else {
                    result.error("LOCATION_ERROR", "No last known location available", null);
                }
            } else {
                result.error("LOCATION_ERROR", "GPS provider is not enabled", null);
            }
        } catch (Exception e) {
            result.error("CurrentLocation Error", "Failed to get current location", e.getMessage());
        }
    }

    private void handleIsAecAvailable(MethodChannel.Result result) {
        try {
            result.success(AecEffect.isAvailable());
        } catch (Exception e) {
            result.error("AEC_ERROR", "Failed to check AEC availability", e.getMessage());
        }
    }

    /**
     * Requires a map argument containing a non-null integer "audioSessionId". A value of another
     * type fails the Integer cast, and that failure is reported as AEC_ERROR, not
     * INVALID_ARGUMENT.
     */
    private void handleInitVoiceEnhance(MethodCall call, MethodChannel.Result result) {
        try {
            Map<String, Object> args = call.arguments();
            if (args == null || !args.containsKey("audioSessionId")) {
                result.error("INVALID_ARGUMENT", "Missing or invalid audioSessionId", null);
                return;
            }

            Integer audioSessionId = (Integer) args.get("audioSessionId");
            if (audioSessionId == null) {
                result.error("INVALID_ARGUMENT", "Missing or invalid audioSessionId", null);
                return;
            }

            AecEffect.initVoiceEnhance(audioSessionId);
            result.success(null);
        } catch (Exception e) {
            result.error("AEC_ERROR", "Failed to initialize voice enhancement", e.getMessage());
        }
    }

    private void handleReleaseVoiceEnhance(MethodChannel.Result result) {
        try {
            AecEffect.releaseVoiceEnhance();
            result.success(null);
        } catch (Exception e) {
            result.error("AEC_ERROR", "Failed to release voice enhancement", e.getMessage());
        }
    }

    /**
     * 将字节数组保存到系统相册，文件名为 {@code name}，格式固定 PNG。
     * 完全不经过应用私有目录。
     */
    private void handleSaveImageToGallery(MethodCall call, Result result) {
        // These are declared outside the first try so the write phase can reuse them. The entry is
        // created in the first phase and written in the second, and only the second phase deletes
        // the entry when something fails.
        byte[] bytes;
        ContentResolver resolver;
        int sdkInt;
        Uri item;
        try {
            bytes = call.argument("bytes");
            if (bytes == null || bytes.length == 0) {
                result.error("INVALID_ARGUMENT", "图片数据为空", null);
                return;
            }

            String rawName = call.argument("name");
            if (rawName == null || rawName.trim().isEmpty()) {
                // A missing or blank name becomes "ai_image_<current millis>.png", so repeated
                // unnamed saves get different names.
                rawName = "ai_image_" + System.currentTimeMillis() + ".png";
            }
            // The check ignores case: "Cat.PNG" is kept as it is, "cat" becomes "cat.png", and
            // "cat.jpg" becomes "cat.jpg.png".
            String fileName = rawName.toLowerCase().endsWith(".png") ? rawName : rawName + ".png";

            resolver = context.getContentResolver();
            sdkInt = Build.VERSION.SDK_INT;
            // From Android Q the collection is addressed by the primary external volume name.
            // Older versions use the legacy external images URI.
            Uri collection = sdkInt >= Build.VERSION_CODES.Q
                    ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // RELATIVE_PATH and IS_PENDING exist only from Q. On older versions the entry goes
            // into the default location and is visible as soon as it is inserted.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                // 先写 is_pending=1，写完后用 is_pending=0 才能把文件露出给相册
                v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/HyperSound");
                v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }

            // The insert can return null instead of throwing. That case is reported as
            // SAVE_FAILED, and there is nothing to delete.
            item = resolver.insert(collection, v);
            if (item == null) {
                result.error("SAVE_FAILED", "无法创建相册条目", null);
                return;
            }
        } catch (SecurityException e) {
            result.error("PERMISSION_DENIED", "相册权限未授权", null);
            return;
        } catch (Exception e) {
            result.error("SAVE_FAILED", e.getMessage(), null);
            return;
        }

        try {
            // openOutputStream may return null. Throwing here sends that case to the catch block,
            // which deletes the half-created entry.
            try (OutputStream out = resolver.openOutputStream(item)) {
                if (out == null) {
                    throw new IOException("无法打开输出流");
                }
                out.write(bytes);
                out.flush();
            }

            // Clears the pending flag only after the bytes are written, so the gallery never shows
            // a partial file.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                ContentValues finalValue = new ContentValues();
                finalValue.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(item, finalValue, null, null);
            }

            result.success(true);
        } catch (Exception e) {
            // 写入失败时删除已创建的相册条目
            try {
                // The delete runs before the reply. If the delete itself fails, its error is
                // reported instead of the original write error.
                resolver.delete(item, null, null);
                result.error("SAVE_FAILED", e.getMessage(), null);
            } catch (SecurityException deleteError) {
                result.error("PERMISSION_DENIED", "相册权限未授权", null);
            } catch (Exception deleteError) {
                result.error("SAVE_FAILED", deleteError.getMessage(), null);
            }
        }
    }

    /**
     * Shares an existing file by content URI. FileProvider throws when the file is outside the
     * paths it is configured to serve, and that failure is reported as SHARE_ERROR.
     */
    private void handleShareFile(MethodCall call, Result result) {
        try {
            String filePath = call.argument("filePath");
            String title = call.argument("title");

            if (filePath == null || filePath.isEmpty()) {
                result.error("INVALID_ARGUMENT", "filePath is required", null);
                return;
            }

            File file = new File(filePath);
            if (!file.exists()) {
                result.error("FILE_NOT_FOUND", "File not found: " + filePath, null);
                return;
            }

            // This authority must match the provider the app declares, or getUriForFile fails.
            String authority = context.getPackageName() + ".fileProvider";
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            String mimeType = getMimeType(filePath);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The same title is used as the chooser title; a null or empty title gives no subject
            // extra and a chooser with no custom title.
            if (title != null && !title.isEmpty()) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            // Lets the app chosen by the user read the content URI without holding storage
            // permission itself.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The chooser is the activity actually started from this context, so it needs
            // FLAG_ACTIVITY_NEW_TASK too.
            Intent chooserIntent = Intent.createChooser(shareIntent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
            result.success(null);
        } catch (Exception e) {
            result.error("SHARE_ERROR", "Failed to share file", e.getMessage());
        }
    }

    /**
     * Writes the bytes to a temporary file in the share_temp cache directory, then shares that
     * file by URI. A file with the same name is overwritten, so reusing "shared_file" replaces the
     * previous share.
     */
    private void handleShareBytes(MethodCall call, Result result) {
        try {
            byte[] bytes = call.argument("bytes");
            String fileName = call.argument("fileName");
            String mimeType = call.argument("mimeType");

            if (bytes == null || bytes.length == 0) {
                result.error("INVALID_ARGUMENT", "bytes is required", null);
                return;
            }

            if (fileName == null || fileName.isEmpty()) {
                fileName = "shared_file";
            }

            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = "*/*";
            }

            File shareDir = new File(context.getCacheDir(), "share_temp");
            if (!shareDir.exists()) {
                // The result of mkdirs is ignored. If the directory cannot be created, the
                // FileOutputStream below throws, and the failure is reported as SHARE_ERROR.
                shareDir.mkdirs();
            }

            File shareFile = new File(shareDir, fileName);
            // Rejects names that resolve outside share_temp, such as "../x" or an absolute path,
            // before anything is written.
            if (!isInsideDirectory(shareDir, shareFile)) {
                result.error("INVALID_ARGUMENT", "Invalid fileName", null);
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(shareFile)) {
                fos.write(bytes);
                fos.flush();
            }

            String authority = context.getPackageName() + ".fileProvider";
            Uri uri = FileProvider.getUriForFile(context, authority, shareFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooserIntent = Intent.createChooser(shareIntent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
            result.success(null);
        } catch (Exception e) {
            result.error("SHARE_ERROR", "Failed to share bytes", e.getMessage());
        }
    }

    /**
     * Only a null text is rejected, so an empty string produces an empty file. The text is encoded
     * as UTF-8 and sent as a file stream, not as EXTRA_TEXT.
     */
    private void handleShareText(MethodCall call, Result result) {
        try {
            String text = call.argument("text");
            String fileName = call.argument("fileName");

            if (text == null) {
                result.error("INVALID_ARGUMENT", "text is required", null);
                return;
            }

            if (fileName == null || fileName.isEmpty()) {
                fileName = "shared_text.txt";
            }

            File shareDir = new File(context.getCacheDir(), "share_temp");
            if (!shareDir.exists()) {
                shareDir.mkdirs();
            }

            // Applies the same escape check as handleShareBytes, against the same share_temp
            // directory.
            File shareFile = new File(shareDir, fileName);
            if (!isInsideDirectory(shareDir, shareFile)) {
                result.error("INVALID_ARGUMENT", "Invalid fileName", null);
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(shareFile)) {
                fos.write(text.getBytes("UTF-8"));
                fos.flush();
            }

            String authority = context.getPackageName() + ".fileProvider";
            Uri uri = FileProvider.getUriForFile(context, authority, shareFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The type is always text/plain, whatever extension the fileName has.
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooserIntent = Intent.createChooser(shareIntent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);
            result.success(null);
        } catch (Exception e) {
            result.error("SHARE_ERROR", "Failed to share text", e.getMessage());
        }
    }

    /**
     * Dispatches on call.method. The two uri calls pass their Result wrapped in
     * MethodResultWrapper, and every other call passes the raw Result to a local handler.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        switch (call.method) {
            case "fromUri":
                String uriString = call.argument("uriString");
                uriToFile.fromUri(new MethodResultWrapper(result), uriString);
                break;
            case "clearTemporaryFiles":
                uriToFile.clearTemporaryFiles(new MethodResultWrapper(result));
                break;
            case "getCurrentLocation":
                handleCurrentLocation(result);
                break;
            case "saveImageToGallery":
                handleSaveImageToGallery(call, result);
                break;
            case "shareFile":
                handleShareFile(call, result);
                break;
            case "shareBytes":
                handleShareBytes(call, result);
                break;
            case "shareText":
                handleShareText(call, result);
                break;
            case "switchToDefaultAudio":
                handleSwitchToDefaultAudio(result);
                break;
            case "switchToSpeaker":
                handleSwitchToSpeaker(result);
                break;
            case "openBluetoothSettings":
                handleOpenBluetoothSettings(result);
                break;
            case "getBluetoothDevice":
                handleGetBluetoothDevice(result);
                break;
            case "getDeviceNameByAddress":
                handleGetDeviceNameByAddress(call, result);
                break;
            case "initVoiceEnhance":
                handleInitVoiceEnhance(call, result);
                break;
            case "releaseVoiceEnhance":
                handleReleaseVoiceEnhance(result);
                break;
            case "isAecAvailable":
                handleIsAecAvailable(result);
                break;
            case "requestAudioFocus":
                // requestAudioFocus and abandonAudioFocus expect the whole argument to be a
                // Boolean, not a map.
                handleRequestAudioFocus(result, (Boolean) call.arguments);
                break;
            case "abandonAudioFocus":
                handleAbandonAudioFocus(result, (Boolean) call.arguments);
                break;
            case "reRegisterAudioFocus":
                // The primitive casts unbox, so "delayMillis" must be an int and "enablePlay" a
                // boolean in the argument map.
                handleReRegisterAudioFocus(result, (int) call.argument("delayMillis"),
                        (boolean) call.argument("enablePlay"));
                break;
            case "requestAudioFocusPlayState":
                // This call also expects the whole argument to be a bare boolean.
                handleRequestAudioFocusPlayState(result, (boolean) call.arguments);
                break;
            case "getAudioMode":
                handleGetAudioMode(result);
                break;
            default:
                // Any other method name is answered with notImplemented, which Flutter reports to
                // Dart as a missing implementation.
                result.notImplemented();
                break;
        }
    }
}
