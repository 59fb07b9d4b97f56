/*
 * Wraps one JLAudioV2Codec per data source and runs a decode stream and an encode stream on it
 * with the same parameters. Bytes passed to writeDecodeData come out of the decode callback as
 * PCM, which is batched and handed to the decode listener. PCM passed to writeEncodeData comes out
 * of the encode callback, is gathered on the handler thread, and is sent as a TranslationResult to
 * the translation callback. Both callbacks forward output only while the translation API is
 * working and their own stream has started. Writes do nothing until startJLAV2DeEnCode has run,
 * and again after stopJLAV2DeEnCode releases the codec.
 */
package com.pelvolin.bluetooth.manager

import android.os.Handler
import android.os.HandlerThread
import com.jieli.bluetooth.bean.translation.AudioData
import com.jieli.bluetooth.bean.translation.TranslationResult
import com.jieli.bluetooth.interfaces.rcsp.translation.AITranslationCallback
import com.jieli.bluetooth.interfaces.rcsp.translation.IAITranslationApi
import com.jieli.bluetooth.utils.JL_Log
import com.jieli.lib.audio.v2.JLAudioV2Codec
import com.jieli.lib.audio.v2.model.CodecParam
import unnamed.StreamStateCallback
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue

class JLAudioV2ManagerV4(private val dataSource: Int) {
    /**
     * The data source is added to the tag so log lines from separate instances can be told apart.
     */
    private val tag =
        (AITranslationImpl::class.simpleName ?: "JLAudioV2Helper") + "-dataSource:" + dataSource

    private var onJlaV2DeCodeStreamStateCallback: OnJlaV2DeCodeStreamStateCallback? = null
    private var onJlaV2EnCodeStreamStateCallback: OnJlaV2EnCodeStreamStateCallback? = null

    /**
     * Reports false when no codec exists, as before start or after stop.
     */
    val isDecoding: Boolean
        get() = jlaV2DeEncode?.isDecoding() ?: false

    val isEncoding: Boolean
        get() = jlaV2DeEncode?.isEncoding() ?: false

    private var jlaV2DeEncode: JLAudioV2Codec? = null

    fun startJLAV2DeEnCode(
        translationApi: IAITranslationApi,
        callback: AITranslationCallback?,
        decodeStreamCallbackListener: AITranslationImpl.OnDecodeStreamCallbackListener?,
        audioStreamHandlerThread: HandlerThread,
        getTranslationId: () -> Long
    ) {

        // One parameter object serves both streams, so decode and encode share bit rate and frame
        // length.
        val paramJLAV2 = CodecParam()
        paramJLAV2.setBitRate(16000L)
        paramJLAV2.setFrameLenIdx(11)
        // An existing codec is reused. If construction throws, the codec stays null, so both start
        // calls below are skipped and nothing streams.
        if (jlaV2DeEncode == null) {
            try {
                jlaV2DeEncode = JLAudioV2Codec();
            } catch (e: RuntimeException) {
                e.printStackTrace();
            }
        }

        onJlaV2DeCodeStreamStateCallback = OnJlaV2DeCodeStreamStateCallback(
            dataSource,
            translationApi,
            tag,
            callback,
            decodeStreamCallbackListener,
            getTranslationId
        )
        jlaV2DeEncode?.startDecodeStream(paramJLAV2, onJlaV2DeCodeStreamStateCallback)
        onJlaV2EnCodeStreamStateCallback = OnJlaV2EnCodeStreamStateCallback(
            audioStreamHandlerThread,
            dataSource,
            translationApi,
            tag,
            callback,
            getTranslationId
        )
        jlaV2DeEncode?.startEncodeStream(paramJLAV2, onJlaV2EnCodeStreamStateCallback)
    }


    fun stopJLAV2DeEnCode() {
        JL_Log.e(
            tag,
            "exitTranslateMode退出走到了",
            "stopJLAV2DeEnCode" + dataSource
        )
        // Clearing first resets the running flags and pending work, so stream output arriving
        // during or after release is dropped.
        onJlaV2DeCodeStreamStateCallback?.clear()
        onJlaV2EnCodeStreamStateCallback?.clear()
        jlaV2DeEncode?.release()
        jlaV2DeEncode = null
    }

    /**
     * Does nothing while the codec is null.
     */
    fun writeDecodeData(audioData: ByteArray) {
        jlaV2DeEncode?.writeDecodeData2(audioData)
    }

    fun writeEncodeData(pcmData: ByteArray) {
        jlaV2DeEncode?.writeEncodeData2(pcmData)
    }

    /**
     * Gives no-op defaults so subclasses override only the hooks they use.
     */
    open class OnSimpleStreamStateCallback : StreamStateCallback {
        override fun onError(code: Int, msg: String?) {}
        override fun onStop(reason: String?) {}
        open fun onStart() {}
        open fun onStreamData(data: ByteArray?) {}
    }


    /**
     * Gathers decoded PCM chunks and passes them on to decodeStreamCallbackListener in batches.
     */
    class OnJlaV2DeCodeStreamStateCallback(
        val dataSource: Int?,
        val translationApi: IAITranslationApi,
        val tag: String = "OnSimpleDeCodeStreamStateCallback",
        val callback: AITranslationCallback?,
        val decodeStreamCallbackListener: AITranslationImpl.OnDecodeStreamCallbackListener?,
        val getTranslationId: () -> Long
    ) : OnSimpleStreamStateCallback() {
        private var isDecodeRunning = false
        /**
         * Number of chunks held before a flush. Chunks still held when the stream stops are
         * discarded by clear, not sent.
         */
        private var dataCacheSize = 4
        private val audioDataArray = Collections.synchronizedList(mutableListOf<ByteArray>())

        fun clear() {
            isDecodeRunning = false
            audioDataArray.clear()
        }

        /**
         * Every error is logged, but it reaches the callback only while the translation API is
         * working, with the current translation id and an empty message in place of null.
         */
        override fun onError(code: Int, msg: String?) {
            JL_Log.e(
                tag,
                "exitTranslateMode退出走到了" + dataSource,
                "$code, message : $msg"
            )
            JL_Log.w(tag, "startTranslating", "Failed to decode data. code : $code, message : $msg")
            if (!translationApi.isWorking) return
            JL_Log.e(
                tag,
                "exitTranslateMode退出走到了" + dataSource,
                "2222222"
            )
            callback?.onTranslateError(getTranslationId(), code, msg ?: "");
        }

        override fun onStart() {
            isDecodeRunning = true
            super.onStart()
        }

        /**
         * clear drops the held batch and stops any further forwarding.
         */
        override fun onStop(reason: String?) {
            super.onStop(reason)
            clear()
            JL_Log.e(
                tag,
                "exitTranslateMode退出走到了" + dataSource,
                "解码停止了"
            )
        }

        override fun onStreamData(data: ByteArray?) {
            // Chunks arriving before onStart or after clear are dropped.
            if (translationApi.isWorking && isDecodeRunning) {
                data?.let { pcmData ->
                    // Held locked so a clear from another thread cannot interleave with the flush.
                    synchronized(audioDataArray) {
                        if (audioDataArray.size < dataCacheSize) {
                            audioDataArray.add(pcmData)
                        } else {
                            // For example, four held chunks of 320 bytes give size 1280 and are
                            // copied at offsets 0, 320, 640 and 960.
                            var size = 0
                            var offset = 0
                            audioDataArray.forEach { b ->
                                size += b.size
                            }
                            val outData = ByteArray(size)
                            audioDataArray.forEach { b ->
                                System.arraycopy(b, 0, outData, offset, b.size)
                                offset += b.size
                            }
                            decodeStreamCallbackListener?.onDecodedDataReceived(outData, dataSource)
                            JL_Log.d(tag, "onDecodeStream", "data size : $offset")
                            // The chunk that triggered the flush becomes the first of the next
                            // batch, so each delivery carries exactly four chunks.
                            audioDataArray.clear()
                            audioDataArray.add(pcmData)
                        }
                    }
                }
            }
        }
    }

    /**
     * Gathers encoded chunks and sends them as a single TranslationResult once 256 ms pass with no
     * new chunk.
     */
    class OnJlaV2EnCodeStreamStateCallback(
        val audioHandlerThread: HandlerThread,
        val dataSource: Int,
        val translationApi: IAITranslationApi,
        val tag: String = OnJlaV2EnCodeStreamStateCallback::class.java.simpleName,
        val callback: AITranslationCallback?,
        val getTranslationId: () -> Long
    ) : OnSimpleStreamStateCallback() {
        private var isEncodeRunning = false
        /**
         * Has capacity Integer.MAX_VALUE, so put blocks only once that many chunks are queued.
         */
        private val dataCache = LinkedBlockingQueue<ByteArray>()
        /**
         * Runs the delayed flush on the given thread's looper, so that HandlerThread must already
         * be started when this callback is built.
         */
        private val audioHandler: Handler = Handler(audioHandlerThread.looper)

        /**
         * The id is read when the flush runs, not when the chunks arrived.
         */
        private fun getJLAV2TranslationResult(dataSource: Int, jlaV2Data: ByteArray): TranslationResult {
            return TranslationResult().setId(getTranslationId())
                .setTranslationTTSData(AudioData(dataSource, 4, jlaV2Data))
        }


        fun clear() {
            isEncodeRunning = false
            dataCache.clear()
            // Removes any pending flush, so chunks queued before the stop are never delivered.
            audioHandler.removeCallbacksAndMessages(null)
        }

        override fun onStart() {
            isEncodeRunning = true
            super.onStart()
        }

        override fun onStop(reason: String?) {
            super.onStop(reason)
            clear()
            JL_Log.e(
                tag,
                "exitTranslateMode退出走到了" + dataSource,
                "编码停止了"
            )
        }

        override fun onStreamData(jlaV2Data: ByteArray?) {
            jlaV2Data?.let { data ->
                if (translationApi.isWorking && isEncodeRunning)
                    try {
                        dataCache.put(data)
                        // Each chunk cancels the pending flush and schedules a new one. Chunks at
                        // 0, 100 and 200 ms therefore produce one flush at 456 ms carrying all
                        // three.
                        audioHandler.removeCallbacksAndMessages(null)
                        audioHandler.postDelayed({
                            JL_Log.d(tag, "slcOnStreamData", "执行了延迟数据")
                            val outputStream = ByteArrayOutputStream()
                            while (true) {
                                // Drains the queue until poll returns null.
                                val d = dataCache.poll() ?: break
                                outputStream.write(d)
                            }
                            // Skips sending when nothing was drained, for example after clear
                            // emptied the queue.
                            if (outputStream.size() != 0) {
                                callback?.onTranslateResult(
                                    getJLAV2TranslationResult(
                                        dataSource,
                                        outputStream.toByteArray()
                                    )
                                )
                            }
                            outputStream.close()
                        }, 256L)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
            }
        }
    }
}
