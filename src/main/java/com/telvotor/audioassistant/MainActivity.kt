/*
 * Answers the "shareFiles" call on a method channel. Each existing file path becomes a
 * FileProvider content URI, and the set is opened in the system share chooser. The result is true
 * when the chooser starts, false when no file exists or the launch throws, and an error when no
 * paths are given.
 */
package com.telvotor.audioassistant

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * Bridges the "com.telvotor.audioassistant/share" channel to the system share sheet for files
 * handed over by Dart.
 */
class MainActivity : FlutterActivity() {
    /**
     * Must match the channel name used on the Dart side.
     */
    private val CHANNEL = "com.telvotor.audioassistant/share"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler { call, result ->
            if (call.method == "shareFiles") {
                val filePaths = call.argument<List<String>>("filePaths")
                val text = call.argument<String>("text")
                val subject = call.argument<String>("subject")

                // A missing or empty list returns an INVALID_ARGUMENT error rather than false.
                if (filePaths != null && filePaths.isNotEmpty()) {
                    val success = shareFiles(filePaths, text, subject)
                    result.success(success)
                } else {
                    result.error("INVALID_ARGUMENT", "No files to share", null)
                }
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * 根据文件扩展名获取 MIME type
     */
    private fun resolveMimeType(filePath: String): String {
        val extension = MimeTypeMap.getFileExtensionFromUrl(filePath)
        if (extension.isNullOrEmpty()) return "audio/*"
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase()) ?: "audio/*"
    }

    private fun shareFiles(filePaths: List<String>, text: String?, subject: String?): Boolean {
        val uriList = mutableListOf<Uri>()

        for (filePath in filePaths) {
            val file = File(filePath)
            // Missing files are skipped silently; only the ones that exist are shared.
            if (!file.exists()) continue

            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException for a file outside the provider's configured paths.
            val fileUri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".fileprovider",
                file
            )
            uriList.add(fileUri)
        }

        // Every path pointed to a missing file, so no chooser is shown.
        if (uriList.isEmpty()) return false

        // 使用第一个文件的实际 MIME type
        val mimeType = resolveMimeType(filePaths.first())

        val intent = Intent().apply {
            // One URI goes out as a single EXTRA_STREAM; two or more go as a list with
            // ACTION_SEND_MULTIPLE.
            action = if (uriList.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE
            if (uriList.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uriList[0])
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uriList))
            }
            text?.let { putExtra(Intent.EXTRA_TEXT, it) }
            subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
            type = mimeType
            // ClipData carries only the first URI, so the read-permission flag applies to it
            // through the intent.
            clipData = ClipData.newRawUri("shared_file", uriList[0])
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val shareIntent = Intent.createChooser(intent, "分享文件")

        // Every app that can take the send intent gets explicit read access to every URI, which
        // also covers files after the first.
        val resInfoList = packageManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            for (uri in uriList) {
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        // Any launch failure is reported to Dart as false.
        return try {
            startActivity(shareIntent)
            true
        } catch (_: Exception) {
            false
        }
    }
}
