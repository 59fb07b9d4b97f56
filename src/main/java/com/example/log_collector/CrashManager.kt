/*
 * Installs a process-wide handler that runs when any thread dies from an uncaught exception. It
 * writes a per-day crash report into a directory, asks LogcatCollector to dump its buffered logcat
 * lines, and then passes the exception to the handler that was installed before. init must run
 * first, because it stores the directory and remembers that previous handler. stop puts the
 * remembered handler back and clears both values.
 */
package com.example.log_collector

import android.annotation.SuppressLint
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * App Crash管理器
 *
 * 功能：
 * 1. 捕获未处理的异常
 * 2. 收集崩溃信息
 * 3. 将崩溃信息写入日志文件
 *
 * 使用方式：
 * ```kotlin
 * CrashManager.getInstance().init(crashDirPath)
 * ```
 *
 * @see Thread.UncaughtExceptionHandler
 */
class CrashManager private constructor() : Thread.UncaughtExceptionHandler {
    companion object {
        private const val TAG = "CrashManager"

        /**
         * Created lazily by getInstance, so every init and stop call acts on the same stored
         * directory and handler.
         */
        private var instance: CrashManager? = null

        fun getInstance(): CrashManager {
            if (instance == null) {
                instance = CrashManager()
            }
            return instance!!
        }
    }

    /**
     * Null before init and after stop; while it is null, saveCrashInfoToFile writes nothing.
     */
    private var crashDirPath: String? = null
    /**
     * The handler to delegate to after writing a report; it stays null if no default handler
     * existed when init ran.
     */
    private var defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * 初始化 CrashManager
     *
     * 设置自定义的未捕获异常处理器
     *
     * @param crashDirPath 崩溃日志文件存储目录
     */
    fun init(crashDirPath: String) {
        this.crashDirPath = crashDirPath

        // 保存系统默认的异常处理器（重复初始化时不把自身当作默认处理器）
        val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Identity check so that a second init does not record this object as its own predecessor,
        // which would make uncaughtException call itself.
        if (currentHandler !== this) {
            defaultUncaughtExceptionHandler = currentHandler
        }

        // 设置自定义的异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this)

        // 确保崩溃日志目录存在
        File(crashDirPath).apply {
            if (!exists()) mkdirs()
        }
        Log.d(TAG, "CrashManager initialized with crashDirPath: $crashDirPath")
    }

    /**
     * 停止 CrashManager
     *
     * 恢复系统默认的异常处理器
     */
    fun stop() {
        // Only acts when a previous handler was saved; if init found none, this object stays
        // installed and the directory path is kept.
        defaultUncaughtExceptionHandler?.let {
            Thread.setDefaultUncaughtExceptionHandler(it)
            defaultUncaughtExceptionHandler = null
            crashDirPath = null
        }
    }

    /**
     * 未捕获异常处理方法
     *
     * 该方法会将崩溃信息写入日志文件
     * 崩溃信息包括：
     * - 崩溃时间
     * - 异常信息
     * - 堆栈跟踪
     */
    override fun uncaughtException(thread: Thread, exception: Throwable) {
        try {
            // 在后台协程中保存崩溃信息
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                saveCrashInfoToFile(thread, exception)
            }

            // 刷新日志确保崩溃前的日志被保存
            LogcatCollector.getInstance()?.flush()

            // 等待一小段时间确保日志写入完成
            Thread.sleep(1000)
        } catch (e: Exception) {
            Log.e(TAG, "Error saving crash info: ${e.message}")
        } finally {
            // 调用系统默认的异常处理器，让应用正常崩溃
            defaultUncaughtExceptionHandler?.uncaughtException(thread, exception)
        }
    }

    /**
     * 将崩溃信息保存到文件
     *
     * @param thread 崩溃的线程
     * @param exception 捕获到的异常
     */
    @SuppressLint("SimpleDateFormat")
    private fun saveCrashInfoToFile(thread: Thread, exception: Throwable) {
        val dirPath = crashDirPath ?: return
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
            // There is one file name per calendar day, and FileWriter opens it without append, so
            // a second crash on the same day replaces the earlier report.
            val crashFile = File(dirPath, "crash_${dateFormat.format(Date())}.log")

            FileWriter(crashFile).use { fileWriter ->
                // 写入崩溃时间
                fileWriter.write("Crash time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())}\n\n")

                // 写入异常信息
                fileWriter.write("Exception: ${exception.javaClass.name}\n")
                // A null message is written as the text null.
                fileWriter.write("Message: ${exception.message}\n\n")

                // 写入堆栈跟踪
                fileWriter.write("Stack trace:\n")
                // Only the frames of the top-level exception are written; its causes are not.
                exception.stackTrace.forEach { element ->
                    fileWriter.write(
                        "    at ${element.className}.${element.methodName}" +
                                "(${element.fileName}:${element.lineNumber})\n"
                    )
                }

                // 写入线程信息
                fileWriter.write("\nThread: ${thread.name}\n")
            }
            Log.d(TAG, "Crash info saved to: ${crashFile.absolutePath}")
        } catch (e: IOException) {
            Log.e(TAG, "Error writing crash info to file: ${e.message}")
        }
    }
}
