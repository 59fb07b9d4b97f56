package com.prirotia.recording.card.lib

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.prirotia.recording.card.lib.callback.OtaFirmwarePrepareCallback
import com.prirotia.recording.card.lib.exception.ApiAuthenticationException
import com.prirotia.recording.card.lib.model.OtaFirmwarePrepareResult
import com.prirotia.recording.card.lib.protocol.RecordingResponse
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object RecordingCardSdk {

    private const val CMD_WIFI_CONTROL = 0xF3
    private const val WIFI_MODE_OFF = 0x00
    private const val WIFI_MODE_ON = 0x01
    private const val WIFI_INFO_FRAME_MIN_LENGTH = 3

    private const val DEFAULT_AP_PASSWORD = "12345678"
    private const val DEFAULT_TCP_PORT = 22000

    enum class WifiControlFrameKind { INFO, ACK }

    private fun parseWifiControlResponse(response: RecordingResponse): WifiControlParseResult? {
        val frame = response.payload
        if (frame.size < 2) {
            return null
        }
        val cmd = frame[0].toInt() and 0xFF
        if (cmd != CMD_WIFI_CONTROL) {
            return null
        }

        val modeOrLen = frame[1].toInt() and 0xFF
        // ACK-only form -> modeOrLen as mode, followed by a single result byte.
        if (frame.size == 3 && (modeOrLen == WIFI_MODE_OFF || modeOrLen == WIFI_MODE_ON)) {
            val result = frame[2].toInt() and 0xFF
            if (result != 0x00 && result != 0x01) {
                return null
            }
            return WifiControlParseResult(
                WifiControlFrameKind.ACK,
                result == 0x01,
                frame.copyOf(),
                response.message
            )
        }

        // Info form -> [cmd][len][ssid,password]
        if (frame.size < WIFI_INFO_FRAME_MIN_LENGTH) {
            return null
        }
        val declaredBodyLen = frame[1].toInt() and 0xFF
        val bodyLen = frame.size - 2
        if (bodyLen != declaredBodyLen) {
            return null
        }

        val body = if (bodyLen > 0) {
            String(frame, 2, bodyLen, StandardCharsets.UTF_8).trim { it <= ' ' || it == '\u0000' }
        } else {
            ""
        }
        val parts = body.split(",")
        val ssid = parts.getOrNull(0)?.takeIf { it.isNotBlank() }
        val password = parts.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() } ?: DEFAULT_AP_PASSWORD
        val valid = ssid != null

        return WifiControlParseResult(
            WifiControlFrameKind.INFO,
            valid,
            frame.copyOf(),
            response.message,
            ssid,
            password,
            if (valid) "" else null,
            if (valid) DEFAULT_TCP_PORT else null
        )
    }

    private fun postApiForm(
        baseUrl: String,
        path: String,
        params: Map<String, String>,
        accessToken: String? = null,
        enableLog: Boolean = true
    ): ApiEnvelope {
        val url = URL("${baseUrl.trim().trimEnd(*charArrayOf())}$path")
        val body = params.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val apiName = authApiName(path)
        if (enableLog) {
            val maskedToken = maskToken(accessToken)
            val maskedBody = maskAuthParams(params)
            "auth api request: api=$apiName, url=$url, accessToken=$maskedToken, body=$maskedBody"
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.doOutput = true
        connection.doInput = true
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        connection.setRequestProperty("Accept", "application/json")
        accessToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("accessToken", it) }
        accessToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
                output.flush()
            }
            val responseCode = connection.responseCode
            // Error bodies are read from the error stream so the server message is kept.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() } ?: ""
            if (raw.isBlank()) {
                if (enableLog) {
                    "auth api response empty: api=$apiName, http=$responseCode"
                }
                throw ApiAuthenticationException("empty response from server, http=$responseCode", responseCode)
            }
            val json = JSONObject(raw)
            val envelope = ApiEnvelope(
                json.optInt("code", 0),
                json.optString("msg", "").takeIf { it.isNotBlank() },
                json.optJSONObject("data"),
                raw
            )
            if (enableLog) {
                "auth api response: api=$apiName, http=$responseCode, code=${envelope.code}, " +
                    "msg=${envelope.msg ?: "-"}, raw=${limitLog(envelope.raw)}"
            }
            return envelope
        } catch (e: Throwable) {
            if (enableLog) {
                "auth api exception: api=$apiName, url=$url, error=${e.message}"
            }
            throw e
        } finally {
            connection.disconnect()
        }
    }

    private fun postApiMultipart(
        baseUrl: String,
        path: String,
        params: Map<String, String>,
        accessToken: String? = null,
        enableLog: Boolean = true
    ): ApiEnvelope {
        val url = URL("${baseUrl.trim().trimEnd(*charArrayOf())}$path")
        val apiName = authApiName(path)
        val boundary = "----RecordingCardSdk${System.currentTimeMillis()}"
        if (enableLog) {
            val maskedToken = maskToken(accessToken)
            val maskedBody = maskAuthParams(params)
            "auth api request(multipart): api=$apiName, url=$url, accessToken=$maskedToken, body=$maskedBody"
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.doOutput = true
        connection.doInput = true
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.setRequestProperty("Accept", "application/json")
        accessToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("accessToken", it) }
        accessToken?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        try {
            connection.outputStream.use { output ->
                output.write(buildMultipartBody(params, boundary))
                output.flush()
            }
            val responseCode = connection.responseCode
            // Error bodies are read from the error stream so the server message is kept.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
            return parseApiEnvelope(raw ?: "", responseCode, apiName, enableLog)
        } catch (e: Throwable) {
            if (enableLog) {
                "auth api exception(multipart): api=$apiName, url=$url, error=${e.message}"
            }
            throw e
        } finally {
            connection.disconnect()
        }
    }

    private fun prepareDownloadOutputFile(appContext: Context, fileName: String, transportPrefix: String): File {
        val baseDir = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: appContext.filesDir
        val outputDir = File(baseDir, "recording_card_downloads")
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw IllegalStateException("failed to create download output directory: ${outputDir.absolutePath}")
        }
        val safeName = sanitizeDownloadFileName(fileName)
        val outputFile = File(outputDir, "${transportPrefix}_${System.currentTimeMillis()}_$safeName")
        if (outputFile.exists()) {
            runCatching { outputFile.delete() }
        }
        return outputFile
    }

    // Background step of prepareOtaFirmwareFromUrl: downloads the firmware and stores it for the OTA upgrade.
    private fun prepareOtaFirmwareFromUrlTask(
        runtime: SdkRuntime,
        fileName: String,
        url: String,
        timeoutMillis: Long,
        expectedBytes: Long?,
        targetVersion: String,
        callback: OtaFirmwarePrepareCallback
    ) {
        val file = File(runtime.appContext.filesDir, fileName)
        if (file.exists()) {
            runCatching { file.delete() }
        }
        val downloadedBytes = downloadToFile(url, file, timeoutMillis)
        if (downloadedBytes <= 0L || !file.exists()) {
            throw IllegalStateException("firmware download failed or empty")
        }
        if (expectedBytes != null && expectedBytes > 0L && downloadedBytes != expectedBytes) {
            runCatching { file.delete() }
            throw IllegalStateException("firmware size mismatch expected=$expectedBytes actual=$downloadedBytes")
        }
        synchronized(this) {
            runtime.otaFirmwareFile = file
            runtime.otaTargetVersion = targetVersion.trim()
            runtime.otaUpgradeUrl = null
        }
        mainHandler.post {
            callback.onSuccess(OtaFirmwarePrepareResult(file, file.name, targetVersion.trim(), downloadedBytes))
        }
    }

    private fun prepareOtaFirmwareFromUrlFailure(callback: OtaFirmwarePrepareCallback, error: Throwable) {
        callback.onFailure(error)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

}
