/*
 * Runs a logcat child process that writes only this app's log lines into a per-day file, using
 * logcat's own size rotation, and can dump buffered lines into that file on demand. Builder fills
 * a Config, checks it and stores the built collector in a static slot that getInstance and
 * CrashManager read. startCollectingLog sets three atomic references (directory, output file and
 * process), which the properties, flush and stopCollectingLog then read. cleanupOnError clears all
 * three when a start fails. stopCollectingLog ends the process and then calls flush, so lines
 * still in the buffer reach the file.
 */
package com.example.log_collector

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch

/**
 * Logcat日志收集器
 *
 * 功能：
 * 1. 收集应用日志
 * 2. 过滤应用日志
 * 3. 将日志保存到文件
 * 4. 支持日志文件大小限制
 * 5. 支持日志文件数量限制
 *
 * 使用方式：
 * ```kotlin
 * LogcatCollector.builder()
 *  .maxLogSize(1024 * 1024 * 10) // 最大日志文件大小 10MB
 * .cacheRefreshSize(1024 * 10) // 缓存刷新大小 10MB
 * .rotateCount(10) // 日志文件数量
 * .build()
 * .startCollectingLog(logDirPath)
 * ```
 *
 * 配置说明：
 * - maxLogSize: 最大日志文件大小 10MB
 * - cacheRefreshSize: 缓存刷新大小
 * - rotateCount: 日志文件数量
 * - logFormat: 日志输出格式
 */
class LogcatCollector private constructor(private val config: Config) {
    companion object {
        private const val TAG = "RotatingLogcatCollector"

        fun builder(): Builder = Builder()

        /**
         * Replaced on each build call and never cleared, so it always points at the most recently
         * built collector.
         */
        private var instance: LogcatCollector? = null

        /**
         * 获取 LogcatCollector 实例。
         *
         * @return LogcatCollector 实例，如果未初始化则返回 null。
         */
        fun getInstance(): LogcatCollector? = instance
    }

    /**
     * 存储当前正在运行的日志收集进程。
     */
    private val mProcessRef: AtomicReference<Process?> = AtomicReference<Process?>(null)

    /**
     * 存储当前日志文件的引用。
     */
    private val outputFileRef = AtomicReference<File?>(null)

    /**
     * 存储日志文件路径的引用。
     */
    private val logDirPathRef: AtomicReference<String?> = AtomicReference<String?>(null)

    /**
     * 清理资源，在出错时调用。
     */
    private fun cleanupOnError() {
        // Clearing all three makes isRunning false, outputFile null and logDirPath throw, so a
        // later start begins from scratch.
        mProcessRef.set(null)
        outputFileRef.set(null)
        logDirPathRef.set(null)
    }

    /**
     * 立即刷新日志缓冲区，将所有缓存的日志写入文件。
     *
     * 该方法不会停止日志收集，可以安全地在收集过程中调用。
     * 执行逻辑：
     * 1. 构建 logcat -d 命令，只输出缓冲区中的日志然后退出。
     * 2. 使用 -v 指定日志格式。
     * 3. 执行命令并写入输出文件。
     */
    fun flush() {
        // Runs on an IO coroutine and returns at once, so callers such as CrashManager and
        // stopCollectingLog cannot wait for the dump to finish.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                // If no output file has been recorded yet, the elvis return in the command below
                // ends the coroutine without running logcat.
                val deviceLogFile = outputFileRef.get()

                // 构建命令：logcat --pid=<pid> -v <format> -d -f <file>
                // -d 参数表示输出缓冲区中的日志然后退出
                val cmd = listOf(
                    "logcat",
                    "--pid=${android.os.Process.myPid()}",
                    "-v",
                    config.logFormat,
                    "-d",
                    "-f", deviceLogFile?.absolutePath ?: return@launch
                )

                Log.d(TAG, "<flush> cmd: $cmd")

                // Merges logcat's error output into its standard output; only the exit code is
                // logged.
                val flushProcess = ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .start()

                // 等待 flush 完成
                val exitCode = flushProcess.waitFor()
                Log.d(TAG, "<flush> Flush process exited with code: $exitCode")
            } catch (e: IOException) {
                Log.e(TAG, "<flush> Error: ${e.message}")
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that waitFor cleared, so the thread still reports
                // the interruption.
                Thread.currentThread().interrupt()
                Log.e(TAG, "<flush> Interrupted: ${e.message}")
            }
        }
    }

    /**
     * 生成日志文件名。
     *
     * @return 生成的日志文件名
     */
    @SuppressLint("SimpleDateFormat")
    fun generateOutputFileName(): String {
        // Only the date varies, so every start on the same day targets the same file name.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return "logcat_log_${dateFormat.format(Date())}.log"
    }

    /**
     * 获取日志文件目录路径。
     *
     * @return 日志文件目录路径
     */
    val logDirPath: String
        get() {
            // Throws until a start has set the path, and throws again after a failed start.
            return logDirPathRef.get()
                ?: throw IllegalStateException("Log directory path not set. Call startCollectingLog() with logDirPath first.")
        }

    /**
     * 获取日志文件对象。
     *
     * @return 日志文件对象，如果不存在则返回 null
     */
    val outputFile: File?
        get() = outputFileRef.get()

    /**
     * 获取日志文件大小。
     *
     * @return 日志文件大小（字节），如果不存在则返回 0
     */
    val outputFileSize: Long
        get() = outputFileRef.get()?.length() ?: 0L

    /**
     * 检查日志收集进程是否正在运行。
     *
     * @return 如果进程正在运行则返回 true，否则返回 false
     */
    val isRunning: Boolean
        /**
         * TargetApi only silences the lint warning; Process.isAlive itself needs API 26, and
         * nothing checks the version at runtime.
         */
        @TargetApi(Build.VERSION_CODES.O)
        get() = mProcessRef.get()?.isAlive == true

    /**
     * 开始收集日志。
     * 该日志收集器将使用指定的日志格式、缓存刷新大小、日志文件数量和日志文件路径，
     * 并且只收集当前应用的日志，最后将日志保存到文件中。
     */
    @SuppressLint("SimpleDateFormat")
    fun startCollectingLog(logDirPath: String) {
        // A second start while the process is alive is ignored, which keeps one logcat child per
        // collector.
        if (isRunning) {
            return
        }

        try {
            // 设置日志目录路径
            logDirPathRef.set(logDirPath)

            // 确保日志文件的父目录存在
            val logDir = File(logDirPath)
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    // Thrown so that the catch below logs it and clears the references, as for any
                    // other start failure.
                    throw IOException("Failed to create log directory: $logDirPath")
                }
            }

            // 生成日志文件名并创建文件对象
            val outputFile = File(logDir, generateOutputFileName())
            outputFileRef.set(outputFile)

            // 构建 logcat 命令
            val cmd: Array<String> =
                arrayOf<String>(
                    "logcat",
                    "--pid=${android.os.Process.myPid()}", // 只收集当前应用的日志
                    "-v", config.logFormat,
                    "-r", config.cacheRefreshSize.toString(), // 缓存刷新大小
                    "-n", config.rotateCount.toString(), // 日志文件数量
                    "-f", outputFile.absolutePath
                )

            Log.d(
                TAG,
                "<startCollectingLog> Command: ${cmd.contentToString()}, log file path: ${outputFile.absolutePath}"
            )

            // 启动日志收集进程
            val process = Runtime.getRuntime().exec(cmd)
            // Stored only after exec succeeds, so a failed exec leaves isRunning false.
            mProcessRef.set(process)
        } catch (e: IOException) {
            Log.e(TAG, "<startCollectingLog> Error: ${e.message}")
            cleanupOnError()
        }
    }

    /**
     * 停止收集日志。
     * 该方法只应在日志收集器初始化后，且在日志收集器运行时调用。
     */
    @SuppressLint("SimpleDateFormat")
    @TargetApi(Build.VERSION_CODES.O)
    fun stopCollectingLog() {
        // getAndSet empties the reference atomically, so if two threads stop at once, only one of
        // them gets the process to destroy.
        val process = mProcessRef.getAndSet(null)
        if (process != null && process.isAlive) {
            try {
                process.destroy()
                // 等待进程完全终止
                if (!process.waitFor(5000, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly()
                }
            } catch (e: Exception) {
                Log.e(TAG, "<stopCollectingLog> Error stopping process: ${e.message}")
            }
        }
        // 确保日志被刷新
        flush()
    }

    /**
     * [LogcatCollector] 的构造器类。
     * 用于构建 [LogcatCollector] 实例的构建步骤。
     */
    class Builder {
        private val config = Config()

        /**
         * 设置最大日志文件大小。
         *
         * @param size 最大日志文件大小（字节）
         * @return Builder 实例
         */
        fun maxLogSize(size: Long): Builder {
            config.maxLogSize = size
            return this
        }

        /**
         * 设置日志缓冲区大小，达到该大小后将自动刷新。
         *
         * @param size 缓存刷新大小
         * @return Builder 实例
         */
        fun cacheRefreshSize(size: Int): Builder {
            config.cacheRefreshSize = size
            return this
        }

        /**
         * 设置旧日志文件轮转数量，当文件达到最大大小时创建该数量的旧文件。
         *
         * @param count 轮转数量
         * @return Builder 实例
         */
        fun rotateCount(count: Int): Builder {
            config.rotateCount = count
            return this
        }

        /**
         * 设置日志输出格式。
         *
         * @param format 日志格式字符串
         * @return Builder 实例
         */
        fun logFormat(format: String): Builder {
            config.logFormat = format
            return this
        }

        /**
         * 构建 [LogcatCollector] 实例。
         *
         * @return LogcatCollector 实例
         */
        fun build(): LogcatCollector {
            // Validation runs before instance is replaced, so an invalid setting such as
            // rotateCount(0) throws IllegalArgumentException and leaves the previous collector in
            // place.
            config.validate()
            instance = LogcatCollector(config)
            return instance!!
        }
    }

    /**
     * 配置数据类，用于存储 LogcatCollector 的配置参数。
     * 使用 data class 简化配置管理，自动生成 equals、hashCode、toString 等方法。
     */
    data class Config(
        var maxLogSize: Long = 10 * 1024 * 1024, // 最大日志文件大小 10MB
        var cacheRefreshSize: Int = 1024,        // 缓存刷新大小
        var rotateCount: Int = 10,                // 日志文件数量
        var logFormat: String = "threadtime"      // 日志输出格式
    ) {
        /**
         * 验证配置参数的有效性。
         * @throws IllegalArgumentException 如果配置参数无效
         */
        fun validate() {
            // Each require throws IllegalArgumentException with its own message, stopping at the
            // first rule that fails.
            require(maxLogSize > 0) { "maxLogSize must be positive" }
            require(cacheRefreshSize > 0) { "cacheRefreshSize must be positive" }
            require(rotateCount > 0) { "rotateCount must be positive" }
            require(logFormat.isNotBlank()) { "logFormat cannot be blank" }
        }
    }
}
