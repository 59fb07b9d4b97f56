/*
 * Runs one translation session between device audio and the app: startTranslating picks Opus or
 * JLA V2 codecs by mode.audioType, writeAudio routes incoming device audio to the matching
 * decoder, and decoded PCM reaches the decode-stream listener. Outgoing audio returns either as
 * Opus TTS results through the callback (writeOpusData) or as PCM handed to the JLA V2 encoders
 * (writeJLAV2Data). The shared isWorking flag gates callbacks and writes, and translationId,
 * raised on each start, tags results and errors. The listener should be set before
 * startTranslating, because it is captured when the codecs start.
 */
package com.pelvolin.bluetooth.manager

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.HandlerThread

import com.jieli.bluetooth.bean.translation.AudioData
import com.jieli.bluetooth.bean.translation.TranslationMode
import com.jieli.bluetooth.bean.translation.TranslationResult
import com.jieli.bluetooth.interfaces.rcsp.translation.AITranslationCallback
import com.jieli.bluetooth.interfaces.rcsp.translation.IAITranslationApi
import com.jieli.bluetooth.utils.JL_Log
import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback
import com.jieli.jl_audio_decode.exceptions.OpusException
import com.jieli.jl_audio_decode.opus.OpusManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * AI 同传实现类：处理 OPUS 与 JLA V2 音频的编解码。
 */
class AITranslationImpl: IAITranslationApi {
    /**
     * Started in init and handed to both JLA V2 managers each time they start.
     */
    private val audioStreamHandlerThread: HandlerThread = HandlerThread("AudioStreamHandlerThread")
    /**
     * Each direction gets its own thread that starts and stops its JLA V2 manager in call order, so
     * a stop cannot overtake the next start, and stopping the up stream and the down stream cannot
     * block each other or the caller.
     */
    private val upCodecThread: HandlerThread = HandlerThread("stopUpCodeHandlerThread")
    private val downCodecThread: HandlerThread = HandlerThread("stopDownCodeHandlerThread")
    private val upCodecHandler: Handler
    private val downCodecHandler: Handler
    /** JLA V2 writes run one at a time, in the order they were made. */
    private val jlaV2WriteDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Created on start and released and nulled on stop, so each Opus session gets new managers.
     */
    private var opusDecode: OpusManager? = null
    private var opusEncode: OpusManager? = null
    /**
     * Created on the first start of their direction, with 4 for down and 3 for up, and then kept
     * across sessions.
     */
    private var jlaV2DownManager: JLAudioV2ManagerV4? = null
    private var jlaV2UpManager: JLAudioV2ManagerV4? = null

    private var decodeStreamCallbackListener: OnDecodeStreamCallbackListener? = null
            
    private var isWorking = false
    private var translationId = 0L
    private var callback:AITranslationCallback? = null
    /**
     * These are reset in stopTranslating; lastAudioData is also set by writeAudio.
     */
    private var lastAudioData: AudioData? = null
    private var dataCount: Int = 0
    private var isSendResult: Boolean = false
    private var bluetoothDevice: BluetoothDevice? = null
    private val tag: String = AITranslationImpl::class.simpleName ?: "AITranslationImpl"
    /**
     * The threads must be started before their loopers are read, because HandlerThread gives no
     * looper before it runs.
     */
    init{
        this.audioStreamHandlerThread.start()
        this.upCodecThread.start()
        this.downCodecThread.start()
        upCodecHandler = Handler(upCodecThread.looper)
        downCodecHandler = Handler(downCodecThread.looper)
    }

    /////////////////////////////////
    // IAITranslationApi
    /////////////////////////////////
    override fun isWorking(): Boolean = isWorking

    fun setOnDecodeStreamCallbackListener(listener: OnDecodeStreamCallbackListener){
        decodeStreamCallbackListener = listener
    }

    /**
     * For audioType 2 the Opus codecs start before this returns; for 4 the JLA V2 starts only run
     * later on their threads, possibly after onStart. Any other value starts no codec but still
     * marks the session working.
     */
    override fun startTranslating(mode: TranslationMode, callback: AITranslationCallback) {
        this.callback = callback
        if(mode.audioType == 2){
            startOpusDecode()
            startOpusEncode()
        }else if(mode.audioType == 4){
            downCodecHandler.post { startJLAV2DownDeEnCode() }
            upCodecHandler.post { startJLAV2UpDeEnCode() }
        }
        isWorking = true
        // The id lambdas given to the codecs read this field when called, so they report the
        // raised value, for example 1 in the first session.
        translationId ++
        // 准备完成。
        callback.onStart()
    }

    /**
     * isWorking is cleared first so decode callbacks and queued JLA V2 writes drop their data.
     * Opus is released before this returns. JLA V2 stops later on the handler threads, before any
     * later start, and its managers are kept for the next start.
     */
    override fun stopTranslating() {
        isWorking = false
        isSendResult = false
        dataCount = 0
        lastAudioData = null
        stopOpusDecode()
        stopOpusEncode()

        upCodecHandler.post {
            stopJLAV2UpDeEnCode()
        }
        downCodecHandler.post{
            stopJLAV2DownDeEnCode()
        }

        // Clearing the callback after onStop(0, ...) makes later writeOpusData calls and decode
        // errors report to nothing.
        callback?.onStop(0, "Stop Translating.")
        callback = null
    }

    /**
     * The chunk is stored before routing, so lastAudioData holds it even when no decoder accepts
     * it.
     */
    override fun writeAudio(audioData: AudioData) {
        lastAudioData = audioData
        writeDecodeData(audioData)
    }

    /**
     * This check avoids launching a coroutine when stopped; the check inside onEach catches a stop
     * that comes while the write waits in the queue.
     */
    fun writeJLAV2Data(dataSource: Int?, pcmData: ByteArray){
        if(!isWorking) return
        // Each call launches its own coroutine on the serial write dispatcher, so writes from
        // separate calls run one after another, in call order.
        flowOf(pcmData)
            .onEach {
                if(!isWorking) return@onEach
                // Only dataSource 3 goes to the up encoder; null or any other value goes to the
                // down encoder.
                if (null != dataSource && 3 == dataSource){
                    jlaV2UpManager?.writeEncodeData(it)
                }else{
                    jlaV2DownManager?.writeEncodeData(it)
                }

            }.launchIn(CoroutineScope(jlaV2WriteDispatcher))
    }

    fun writeOpusData(opusData: ByteArray){
        // This does not check isWorking; after a stop the callback is null, so the result is
        // dropped.
        callback?.onTranslateResult(getOpusTranslationResult(opusData))
    }
    /////////////////////////////////
    // HANDLE OPUS FOR Translation
    /////////////////////////////////
    private fun startOpusDecode() {
        // If OpusManager throws, opusDecode stays null, startDecodeStream is skipped, and the
        // session still reports onStart.
        if(null == opusDecode){
            try {
                opusDecode = OpusManager()
            } catch (e: OpusException) {
                e.printStackTrace()
            }
        }
        // The callback object copies the current callback and listener, so later changes reach it
        // only on the next start.
        opusDecode?.startDecodeStream(
            OnOpusDecodeStreamCallback(
                translationApi = this,
                tag = tag,
                callback = callback,
                decodeStreamCallbackListener = decodeStreamCallbackListener,
                getTranslationId = {
                    translationId
                }))
    }
    private fun startOpusEncode() {
        if(null == opusEncode){
            try {
                opusEncode = OpusManager()
            } catch (e: OpusException) {
                e.printStackTrace()
            }
        }
    }

    private fun stopOpusDecode(){
        // The stream is stopped before release, and the field is then nulled so the next start
        // builds a new manager.
        opusDecode?.stopDecodeStream()
        opusDecode?.release()
        opusDecode = null
    }
    private fun stopOpusEncode(){
        opusEncode?.release()
        opusEncode  = null
    }

    /**
     * Example: type 4 with source 3 goes to jlaV2UpManager, and only while it is decoding; type 2
     * needs an active Opus stream; any other type or source is dropped.
     */
    private fun writeDecodeData(audioData: AudioData){
        if(audioData.type == 2){
            opusDecode?.run {
                if(isDecodeStream) {
                    writeAudioStream(audioData.audioData)
                }
            }
        } else if(audioData.type == 4) {
            if (audioData.source == 4) {
                jlaV2DownManager?.run {
                    if (isDecoding) {
                        writeDecodeData(audioData.audioData)
                    }
                }
            } else if (audioData.source == 3) {
                jlaV2UpManager?.run {
                    if (isDecoding) {
                        writeDecodeData(audioData.audioData)
                    }
                }
            }
        }
    }


    /**
     * The result carries the current translationId, so results from a later session are told apart
     * from earlier ones.
     */
    private fun getOpusTranslationResult(opusData: ByteArray): TranslationResult =
        TranslationResult()
            .setId(translationId)
            .setTranslationTTSData(AudioData(2, 2, opusData))

    /////////////////////////////////////////////////
    // HANDLE JLA V2 FOR Translation
    /////////////////////////////////////////////////
    private fun startJLAV2DownDeEnCode() {
        // Runs on downCodecThread; if construction throws, the manager stays null and this
        // direction does not start.
        if(null == jlaV2DownManager){
            try {
                jlaV2DownManager = JLAudioV2ManagerV4(4)
            } catch (e: OpusException) {
                e.printStackTrace()
            }
        }
        // callback and listener are read here when the post runs, not when startTranslating queued
        // it.
        jlaV2DownManager?.startJLAV2DeEnCode(
            translationApi = this,
            callback = callback,
            decodeStreamCallbackListener = decodeStreamCallbackListener,
            audioStreamHandlerThread = audioStreamHandlerThread,
            getTranslationId = {
                translationId
            }
        )

    }

    private fun startJLAV2UpDeEnCode() {
        if(null == jlaV2UpManager){
            try {
                jlaV2UpManager = JLAudioV2ManagerV4(3)
            } catch (e: OpusException) {
                e.printStackTrace()
            }
        }
        jlaV2UpManager?.startJLAV2DeEnCode(
            translationApi = this,
            callback = callback,
            decodeStreamCallbackListener = decodeStreamCallbackListener,
            audioStreamHandlerThread = audioStreamHandlerThread,
            getTranslationId = {
                translationId
            }
        )
    }

    /**
     * Only stops the codec; the manager is kept and started again by the next session.
     */
    private fun stopJLAV2UpDeEnCode(){
        jlaV2UpManager?.stopJLAV2DeEnCode()
    }
    private fun stopJLAV2DownDeEnCode(){
        jlaV2DownManager?.stopJLAV2DeEnCode()
    }


    /////////////////////////////////////////////
    // INNER CLASS
    /////////////////////////////////////////////
    interface OnDecodeStreamCallbackListener{
        fun onDecodedDataReceived(data: ByteArray, dataSource: Int? = null)
    }
    /**
     * Decoded data goes to the listener without a dataSource, which is left at its null default;
     * an error is reported with the id read when it occurs.
     */
    class OnOpusDecodeStreamCallback(
        val dataSource: Int? = null,
        val translationApi: IAITranslationApi,
        val tag: String = "OnOpusDecodeStreamCallback",
        val callback: AITranslationCallback?,
        val decodeStreamCallbackListener: OnDecodeStreamCallbackListener?,
        val getTranslationId: () -> Long): OnDecodeStreamCallback {

        override fun onComplete(path: String?) {
        }
        override fun onDecodeStream(data: ByteArray?) {
            // Output that arrives after stopTranslating has cleared isWorking is ignored.
            if(!translationApi.isWorking()) return
            JL_Log.d(tag, "onDecodeStream", "data size : ${data?.size ?: 0}")
            data?.let {
                decodeStreamCallbackListener?.onDecodedDataReceived(data)
            }
        }
        override fun onError(code: Int, message: String?) {
            if(!translationApi.isWorking()) return
            JL_Log.w(tag, "startTranslating", "Failed to decode data. code : $code, message : $message")
            callback?.onTranslateError(getTranslationId.invoke(), code, message ?: "")
        }
        override fun onStart() {}
    }

}
