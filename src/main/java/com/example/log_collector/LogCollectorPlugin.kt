/*
 * Flutter plugin that serves the log_collector method channel. collectLog starts a logcat capture
 * into the app's external files logs directory and sends crash reports to that same directory,
 * stopCollect ends both, and getPlatformVersion returns the Android release.
 */
package com.example.log_collector

import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class LogCollectorPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  companion object {
    private const val TAG = "LogCollectorPlugin"
  }
  /**
   * Set in onAttachedToEngine and read by collectLog, so collectLog must not run before the plugin
   * is attached.
   */
  private lateinit var _binding: FlutterPlugin.FlutterPluginBinding

  fun collectLog() {
    val logDirPath = getLogDirPath(_binding.applicationContext)
    // Each call builds a new collector with the default settings, and that collector becomes the
    // one LogcatCollector.getInstance returns.
    val logcatCollector = LogcatCollector.builder().build()
    logcatCollector.startCollectingLog(logDirPath = logDirPath!!)
    CrashManager.getInstance().init(logDirPath)
  }

  /**
   * 获取日志文件目录路径
   * @return 日志文件目录路径
   */
  fun getLogDirPath(ctx: Context): String? {
    // getExternalFilesDir creates the directory when needed and returns null when shared storage
    // is unavailable.
    return ctx.getExternalFilesDir("logs")?.absolutePath
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    _binding = flutterPluginBinding
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "log_collector")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      "collectLog" -> {
        collectLog()
        result.success(null)
      }
      "stopCollect" -> {
        stopCollect()
        result.success(null)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  fun stopCollect() {
    LogcatCollector.getInstance()?.stopCollectingLog()
    CrashManager.getInstance().stop()
  }

  /**
   * Only removes the channel handler; a running capture and the crash handler stay active.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }
}
