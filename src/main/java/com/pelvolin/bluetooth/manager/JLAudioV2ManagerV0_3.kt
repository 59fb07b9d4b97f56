/*
 * Wraps two JLAudioV2Codec instances for one data source: a decoder whose output is batched and
 * handed to a decode listener, and an encoder whose output is merged and reported as translation
 * TTS audio through an AITranslationCallback. startJLAV2DeEnCode must run first, since it creates
 * any missing codec and attaches a fresh stream callback to each; writeDecodeData and
 * writeEncodeData then feed bytes in. stopJLAV2DeEnCode clears both callbacks and releases the
 * codecs, so later writes are ignored until the next start. Both callbacks drop incoming data
 * while the translation API reports that it is not working.
 */
package com.pelvolin.bluetooth.manager

import android.os.Handler
import android.os.HandlerThread

import com.jieli.bluetooth.bean.translation.AudioData
import com.jieli.bluetooth.bean.translation.TranslationResult
import com.jieli.bluetooth.interfaces.rcsp.translation.AITranslationCallback
import com.jieli.bluetooth.interfaces.rcsp.translation.IAITranslationApi
import com.jieli.bluetooth.utils.JL_Log
import com.jieli.jl_audio_decode.exceptions.OpusException
import com.jieli.lib.audio.v2.JLAudioV2Codec
import com.jieli.lib.audio.v2.model.CodecParam

import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue

import unnamed.StreamStateCallback

/**
 * dataSource is built into the tag and stamped on every encoded result and decoded batch, so each
 * instance serves a single source.
 */
class JLAudioV2ManagerV0_3(private val dataSource:Int) {
    private var onJlaV2EnCodeStreamStateCallback: OnJlaV2EnCodeStreamStateCallback? = null

    class OnJlaV2EnCodeStreamStateCallback(
        val audioHandlerThread: HandlerThread,
        val dataSource: Int,
        val translationApi: IAITranslationApi,
        val tag: String = "OnJlaV2EeCodeStreamStateCallback",
        val callback: AITranslationCallback?,
        val getTranslationId: () -> Long
    ) : OnSimpleStreamStateCallback() {
        /**
         * Set only by onStart and reset by clear, so chunks that arrive before start or after a
         * stop are dropped.
         */
        private var isEncodeRunning: Boolean = false
        /**
         * The codec's callback thread fills this queue and the audioHandler thread drains it, so
         * both threads use it at once.
         */
        private val dataCache: LinkedBlockingQueue<ByteArray> = LinkedBlockingQueue()

        /**
         * Each callback instance owns this handler, so removeCallbacksAndMessages(null) cancels
         * only this callback's pending flush and leaves other work on the shared thread alone.
         */
        private val audioHandler: Handler = Handler(audioHandlerThread.looper)


        /**
         * Reads getTranslationId at flush time, so a merged block carries whatever id is current
         * when it is sent rather than when its first chunk arrived.
         */
        private fun getJLAV2TranslationResult(dataSource: Int, jlaV2Data: ByteArray?): TranslationResult {
            return TranslationResult().setId(getTranslationId())
                .setTranslationTTSData(AudioData(dataSource, 4, jlaV2Data))
        }

        /**
         * Also cancels any scheduled flush, so chunks still queued at that moment are discarded
         * and never reported.
         */
        fun clear() {
            isEncodeRunning = false
            dataCache.clear()
            audioHandler.removeCallbacksAndMessages(null)
        }

        override fun onStart() {
            isEncodeRunning = true
            super.onStart()
        }

        override fun onStop(reason: String?) {
            super.onStop(reason)
            clear()
            JL_Log.e(tag,"exitTranslateMode退出走到了"+dataSource,"编码停止了")
        }

        override fun onStreamData(jlaV2Data: ByteArray?) {
            if (jlaV2Data == null || !translationApi.isWorking() || !isEncodeRunning) return
            try {
                dataCache.put(jlaV2Data)
                // 延迟256ms，合并缓存中的编码数据后一次回调
                audioHandler.removeCallbacksAndMessages(null)
                // Each new chunk cancels the pending flush and schedules a new one, so the flush
                // runs only after 256 ms with no new chunk. Chunks at 0, 100 and 200 ms produce
                // one callback near 456 ms that carries all three concatenated in arrival order.
                audioHandler.postDelayed(Runnable {
                    JL_Log.d(tag, "slcOnStreamData", "执行了延迟数据")
                    val data = ByteArrayOutputStream()
                    var value = dataCache.poll()
                    while (value != null) {
                        data.write(value)
                        value = dataCache.poll()
                    }
                    // An empty drain sends no result.
                    if (data.size() != 0) {
                        callback?.onTranslateResult(
                            getJLAV2TranslationResult(
                                dataSource,
                                data.toByteArray()
                            )
                        )
                    }
                    data.close()
                }, 256)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    private var jlaV2Encode: JLAudioV2Codec? = null

    fun startJLAV2DeEnCode(
        translationApi: IAITranslationApi,
        callback: AITranslationCallback?,
        decodeStreamCallbackListener: AITranslationImpl.OnDecodeStreamCallbackListener?,
        audioStreamHandlerThread: HandlerThread,
        getTranslationId: () -> Long
    ) {
        // The same parameter object configures both the decoder and the encoder.
        val jlV2CodeParam = CodecParam()
        jlV2CodeParam.setBitRate(16000L)
        jlV2CodeParam.setFrameLenIdx(11)

        // The existing codec is reused across starts. If creation throws, the field stays null,
        // and the let below then starts no stream.
        if (jlaV2Decode == null) {
            // 创建JLAudioV2Codec对象
            try {
                jlaV2Decode = JLAudioV2Codec()
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        }
        // Each start builds a new callback and replaces the old one without clearing it.
        onJlaV2DeCodeStreamStateCallback = OnJlaV2DeCodeStreamStateCallback(dataSource, translationApi,
            tag,
            callback,
            decodeStreamCallbackListener,
            getTranslationId)
        onJlaV2DeCodeStreamStateCallback?.let { jlaV2Decode?.startDecodeStream(jlV2CodeParam, it) }
        if (jlaV2Encode == null) {
            // 创建JLAudioV2Codec对象
            try {
                jlaV2Encode = JLAudioV2Codec()
            } catch (e: OpusException) {
                e.printStackTrace()
            }
        }
        onJlaV2EnCodeStreamStateCallback = OnJlaV2EnCodeStreamStateCallback(
            audioStreamHandlerThread,  dataSource,
            translationApi,
            tag,
            callback,
            getTranslationId)
        onJlaV2EnCodeStreamStateCallback?.let { jlaV2Encode?.startEncodeStream(jlV2CodeParam, it) }
    }


    /**
     * The callbacks are cleared first, which stops them accepting data and cancels the encoder's
     * pending flush, before the codecs are released. Nulling the fields makes the next start
     * create fresh codecs.
     */
    fun stopJLAV2DeEnCode() {
        JL_Log.e(tag,"exitTranslateMode退出走到了","stopJLAV2DeEnCode${dataSource}")
        onJlaV2DeCodeStreamStateCallback?.clear()
        onJlaV2EnCodeStreamStateCallback?.clear()
        jlaV2Decode?.release()
        jlaV2Decode = null
        jlaV2Encode?.release()
        jlaV2Encode = null
    }

    private var jlaV2Decode: JLAudioV2Codec? = null
    private var onJlaV2DeCodeStreamStateCallback: OnJlaV2DeCodeStreamStateCallback? = null
    /**
     * Initialized at construction, before any method can read it, even though it appears below the
     * methods.
     */
    private val tag = (AITranslationImpl::class.simpleName ?: "JLAudioV2Helper") +"-dataSource:"+dataSource

    /**
     * False before start, after stop, or when the decoder could not be created.
     */
    val isDecoding: Boolean
        get() = jlaV2Decode?.isDecoding() ?: false

    val isEncoding: Boolean
        get() = jlaV2Encode?.isEncoding() ?: false


    /**
     * Empty defaults, so subclasses override only what they need. onStart and onStreamData are
     * declared here as open members, not as overrides.
     */
    open class OnSimpleStreamStateCallback : StreamStateCallback {
        override fun onError(code: Int, msg: String?) {
        }

        override fun onStop(reason: String?) {
        }

        open fun onStart() {
        }

        open fun onStreamData(data: ByteArray?) {
        }
    }

    class OnJlaV2DeCodeStreamStateCallback(
        val dataSource: Int?,
        val translationApi:IAITranslationApi,
        val tag: String = "OnSimpleDeCodeStreamStateCallback",
        val callback: AITranslationCallback?,
        val decodeStreamCallbackListener: AITranslationImpl.OnDecodeStreamCallbackListener?,
        val getTranslationId: () -> Long
    ) : OnSimpleStreamStateCallback() {
        private var isDecodeRunning: Boolean = false

        /**
         * Number of chunks held before the next arriving chunk sends them as one batch.
         */
        private var dataCacheSize: Int = 4
        private val audioDataArray: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())

        /**
         * Up to dataCacheSize held chunks that were not yet sent are dropped.
         */
        fun clear() {
            isDecodeRunning = false
            audioDataArray.clear()
        }

        /**
         * Every error is logged, but it reaches the callback only while the translation API is
         * working, with a null message passed on as an empty string.
         */
        override fun onError(code: Int, msg: String?) {
            JL_Log.e(tag, "exitTranslateMode退出走到了"+dataSource, "$code, message : $msg")
            JL_Log.w(
                tag,
                "startTranslating",
                "Failed to decode data. code : $code, message : $msg"
            )
            if (!translationApi.isWorking()) return
            JL_Log.e(tag,"exitTranslateMode退出走到了"+dataSource,"2222222")
            callback?.onTranslateError(getTranslationId(), code, msg ?: "")
        }

        override fun onStart() {
            isDecodeRunning = true
            super.onStart()
        }

        override fun onStop(reason: String?) {
            super.onStop(reason)
            clear()
            JL_Log.e(tag,"exitTranslateMode退出走到了"+dataSource,"解码停止了")
        }

        override fun onStreamData(data: ByteArray?) {
            if (!translationApi.isWorking() || !isDecodeRunning) return
            if (data == null) return
            // Holds up to dataCacheSize chunks. The chunk that arrives when the list is full sends
            // the held ones as one array and then starts the next batch. With four 40-byte chunks
            // held, the fifth sends 160 bytes and stays buffered. The list is held locked so a
            // clear from another thread cannot interleave with the flush.
            synchronized(audioDataArray) {
                if (audioDataArray.size < dataCacheSize) {
                    audioDataArray.add(data)
                    return
                }
                var totalSize = 0
                for (datum in audioDataArray) {
                    totalSize += datum.size
                }
                var offSet = 0
                val audioData = ByteArray(totalSize)
                for (datum in audioDataArray) {
                    System.arraycopy(datum, 0, audioData, offSet, datum.size)
                    offSet += datum.size
                }
                decodeStreamCallbackListener?.onDecodedDataReceived(audioData,dataSource)
                JL_Log.d(tag, "onDecodeStream", "data size : $offSet")
                audioDataArray.clear()
                audioDataArray.add(data)
            }
        }
    }

    /**
     * Does nothing when the decoder is null, that is before start, after stop, or after a failed
     * creation.
     */
    fun writeDecodeData(audioData: ByteArray) {
        jlaV2Decode?.writeDecodeData2(audioData)
    }

    /**
     * Same rule as writeDecodeData, applied to the encoder.
     */
    fun writeEncodeData(pcmData: ByteArray) {
        jlaV2Encode?.writeEncodeData2(pcmData)
    }
}
