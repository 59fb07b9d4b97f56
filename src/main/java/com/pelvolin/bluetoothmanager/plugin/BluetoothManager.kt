/*
 * Exposes a Bluetooth device SDK (RCSPController and JL_BluetoothManager) to Dart through the
 * "bluetooth_manager" MethodChannel, covering scanning, connecting, history, EQ, voice mode, key
 * settings, custom commands, OTA, translation audio and a DHF box helper. onMethodCall runs on the
 * main thread and hands most work to one worker HandlerThread, whose tasks reply through
 * mainHandler. Device events flow the other way: btCallback, the SDK event task and the callback
 * objects push them to Dart with channel.invokeMethod under names such as onConnection,
 * discoveryDevices, onOTAStatus and onTranslateData. The "init" call must finish first, because it
 * assigns btManager, btOp, rcspEventHandleTask and otaManager, which later calls read. State
 * shared between calls includes otaInProgress, translationOp, dhfBoxHelper and lastDevice.
 */
package com.pelvolin.bluetoothmanager.plugin

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.jieli.bluetooth.bean.BleScanMessage
import com.jieli.bluetooth.bean.BluetoothOption
import com.jieli.bluetooth.bean.base.VoiceMode
import com.jieli.bluetooth.bean.device.DeviceInfo
import com.jieli.bluetooth.bean.device.eq.EqInfo
import com.jieli.bluetooth.bean.history.HistoryBluetoothDevice
import com.jieli.bluetooth.bean.response.ADVInfoResponse
import com.jieli.bluetooth.bean.translation.TranslationMode
import com.jieli.bluetooth.impl.JL_BluetoothManager
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.impl.rcsp.translation.TranslationImpl
import com.jieli.bluetooth.interfaces.bluetooth.BluetoothCallbackImpl
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation
import com.jieli.bluetooth.interfaces.bluetooth.IConnectionStatusListener
import com.jieli.bluetooth.interfaces.rcsp.translation.OnEnterModeCallback
import com.jieli.bluetooth.interfaces.rcsp.translation.OnExitModeCallback
import com.jieli.bluetooth.utils.BluetoothUtil
import com.jieli.bluetooth.utils.CommandBuilder
import com.jieli.bluetooth.utils.JL_Log
import com.melleria.jlbledemo.ble.DhfBoxHelper
import com.pelvolin.bluetooth.manager.AITranslationImpl
import com.pelvolin.bluetooth.manager.HistoryDevice
import com.pelvolin.bluetooth.manager.OTAManager
import com.pelvolin.bluetooth.manager.RcspEventHandleTask
import com.pelvolin.bluetooth.manager.ScanDevice
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Flutter 蓝牙管理器插件
 * 通过 MethodChannel 与 Flutter Dart 层通信
 */
class BluetoothManager : FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Internal so the callback classes below, such as ExitModeCallback, log under the same tag.
     */
    internal val tag = "BluetoothManagerPlugin"

    // ---------- 成员变量 ----------
    private lateinit var channel: MethodChannel
    /**
     * Source of the connected-device list, the history list and scan control; onDiscovery also
     * reads its isReconnecting flag to hold back discovery events.
     */
    internal lateinit var btManager: JL_BluetoothManager
    /**
     * Operation interface taken from btManager; it supplies the connecting state, the device being
     * connected and history reconnection, and isScanning combines its scanning flag with
     * btManager's reconnecting flag.
     */
    private lateinit var btOp: IBluetoothOperation
    private var scanTime = 0
    /**
     * Public lateinit written by btCallback.onConnection for every non-null device, whatever the
     * status, so after a disconnect it still names the device that disconnected; reading it before
     * the first connection event throws.
     */
    lateinit var lastDevice: BluetoothDevice
    /**
     * Application context from the engine binding, used for SDK and log setup, OTAManager and each
     * DhfBoxHelper.
     */
    private lateinit var mContext: Context
    /**
     * Built in init around the channel so it can push SDK events to Dart; the getAdvInfo requests
     * from onConnection and from "getAdvInfo" go through it.
     */
    private lateinit var rcspEventHandleTask: RcspEventHandleTask

    /**
     * Created lazily on the worker thread by "dhfBoxConnect" or "dhfBoxConfigure" and reused by
     * later DHF calls; "dhfBoxDestroy" and cleanupHandlers destroy it and reset it to null, so the
     * next connect or configure builds a fresh one.
     */
    private var dhfBoxHelper: DhfBoxHelper? = null

    /**
     * Null until "initTranslate" finds translation supported, and reset to null when support is
     * missing. The translate calls treat null and isInit false the same way and answer -1.
     */
    internal var translationOp: TranslationImpl? = null
    /**
     * One instance for the plugin's lifetime: each TranslationImpl built by initTranslate wraps
     * it, "sendTranslateData" writes encoded audio into it, and its decode listener forwards
     * decoded audio to Dart.
     */
    private val mAITranslationImpl = AITranslationImpl()

    /**
     * Created in init; startOTA reads it through a local copy and answers -1 while it is null.
     */
    private var otaManager: OTAManager? = null
    /**
     * Set by "startOTA" with compareAndSet, so of two overlapping requests only the first runs and
     * the second answers -1. Every early failure in startOTA sets it back to false. While it is
     * true, "getAdvInfo", the getAdvInfo step in onConnection and the discovery auto-reconnect are
     * all skipped.
     */
    internal val otaInProgress = AtomicBoolean(false)

    /**
     * Reset to false by "exitTranslateMode"; internal so other classes in this module can read and
     * change it.
     */
    internal var feed = false
    private val EA = 0xEA
    private val EB = 0xEC
    private var traslateInit = -1

    /**
     * Unlike mainHandler, this main-looper Handler is public, is created only once even if the
     * plugin attaches again, and is not released by cleanupHandlers.
     */
    lateinit var handler: Handler  // keep for backward compatibility

    // ---------- Worker Handler ----------
    private var workerThread: HandlerThread? = null
    /**
     * Null before onAttachedToEngine and after cleanupHandlers; every workerHandler?.post is then
     * skipped and that call gets no reply.
     */
    private var workerHandler: Handler? = null
    /**
     * Every reply from worker tasks goes through this handler, because Flutter requires a
     * MethodChannel.Result to be answered on the platform main thread.
     */
    internal var mainHandler: Handler? = null

    /**
     * Runs on the main thread when the engine attaches; it does not touch the SDK, so Dart still
     * has to call "init" before any device call.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The name must match the one used on the Dart side; the same channel carries calls in and
        // events out.
        channel = MethodChannel(binding.binaryMessenger, "bluetooth_manager")
        channel.setMethodCallHandler(this)
        // The application context rather than an activity, so the SDK, OTAManager and DhfBoxHelper
        // are not tied to any activity's lifetime.
        mContext = binding.applicationContext

        // keep backward compatible
        if (!::handler.isInitialized) {
            handler = Handler(Looper.getMainLooper())
        }

        // 初始化后台线程（Worker Thread）
        initHandlers()
    }

    // ---------- Worker Handler 初始化（仅限 Handler 创建，不涉及 SDK） ----------
    private fun initHandlers() {
        // start() must run before looper is read, because HandlerThread returns no looper for a
        // thread that is not yet alive.
        workerThread = HandlerThread("BluetoothManagerWorkerThread").apply { start() }
        // One worker thread runs posted tasks one after another in posting order, so a task that
        // blocks holds up every later call; "startOTA" can hold it for about 5 s of polling plus a
        // 3.5 s pause, around 8.5 s in all.
        workerHandler = Handler(workerThread!!.looper)
        mainHandler = Handler(Looper.getMainLooper())
    }

    // ---------- 异步执行 helper ----------
    private fun executeAsyncTask(task: () -> Unit, result: MethodChannel.Result) {
        // Runs task on the worker and replies 0 when it returns, or ASYNC_ERROR with the exception
        // message when it throws. The task's own value is dropped, so 0 only means the request was
        // issued, not that the device accepted it. Example: "getEqInfo" before "init" reads the
        // uninitialised btManager, throws UninitializedPropertyAccessException, and Dart receives
        // ASYNC_ERROR. Only Exception is caught; an Error thrown by the task escapes onto the
        // worker thread.
        workerHandler?.post {
            try {
                task()
                mainHandler?.post {
                    result.success(0)
                }
            } catch (e: Exception) {
                Log.e(tag, "asyncTask exception: ${e.message}")
                mainHandler?.post {
                    result.error("ASYNC_ERROR", e.message, null)
                }
            }
        }
    }

    // 用于有返回值的任务
    private fun executeAsyncTaskWithResult(task: () -> Any?, result: MethodChannel.Result) {
        // Same flow as executeAsyncTask, but the task's return value is the reply, so it must be
        // something the standard codec can send: null, Boolean, numbers, String, ByteArray, or
        // List and Map of these. Handlers return -1 or 0 as status codes, or lists and maps
        // describing devices.
        workerHandler?.post {
            try {
                val taskResult = task()
                mainHandler?.post {
                    result.success(taskResult)
                }
            } catch (e: Exception) {
                Log.e(tag, "asyncTask exception: ${e.message}")
                mainHandler?.post {
                    result.error("ASYNC_ERROR", e.message, null)
                }
            }
        }
    }

    // ---------- 销毁 Handler ----------
    private fun cleanupHandlers() {
        // Order matters: pending worker tasks are dropped first and the handler nulled so nothing
        // new can be posted; quitSafely then lets the thread end after its current task, and join
        // waits for that on the calling thread, which for onDetachedFromEngine is the main thread.
        workerHandler?.removeCallbacksAndMessages(null)
        workerHandler = null

        workerThread?.quitSafely()
        try {
            workerThread?.join()
        } catch (e: InterruptedException) {
            // ignore
        }
        workerThread = null

        // Replies posted by the worker but not yet run on the main thread are removed along with
        // everything else queued here.
        mainHandler?.removeCallbacksAndMessages(null)
        mainHandler = null

        // 释放 DhfBoxHelper
        dhfBoxHelper?.destroy()
        dhfBoxHelper = null
    }

    /**
     * Stops dispatch and releases the threads and the DHF helper; btCallback is removed and
     * scanning stopped only by onCleared.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        cleanupHandlers()
    }

    /**
     * Called on the main thread for every Dart call. Handlers either reply at once, wrap work in
     * the two async helpers, or post a raw block to the worker whose reply comes from an SDK
     * callback object holding result. A MethodChannel.Result may be answered only once, which is
     * why several branches guard it with an AtomicBoolean.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "init" -> {
                    // JL SDK 初始化在 Worker 线程执行
                    executeAsyncTask({
                        JL_Log.configureLog(mContext, true, true)
                        // Two separate logging classes are set here: the core SDK's JL_Log and the
                        // OTA library's JL_Log, the latter with setIsSaveLogFile turned on.
                        com.jieli.jl_bt_ota.util.JL_Log.setLog(true)
                        com.jieli.jl_bt_ota.util.JL_Log.setIsSaveLogFile(mContext, true)
                        // Logging is reconfigured on every call, but the SDK is set up only once
                        // and each plugin instance registers with it only once. A repeated init
                        // returns early and still replies 0. btManager, btOp and
                        // rcspEventHandleTask are lateinit and assigned only here. Calls that use
                        // them throw UninitializedPropertyAccessException until init has
                        // completed.
                        if (RCSPController.isInit() && ::btManager.isInitialized) return@executeAsyncTask

                        // Default options adjusted here: several devices at once, low-power mode
                        // allowed, BLE forced, and devices without a name still reported.
                        val option = BluetoothOption.createDefaultOption()
                        option.setUseMultiDevice(true)
                        option.setEnterLowPowerMode(true)
                        option.setMandatoryUseBLE(true)
                        option.setSkipNoNameDev(false)
                        // Controller init is skipped when some other component has already
                        // initialised it; its options then stay in force and the option built
                        // above is not applied, though "configureMixedRcsp" can apply options
                        // afterwards.
                        if (!RCSPController.isInit()) RCSPController.init(mContext, option)
                        btManager = RCSPController.getInstance().bluetoothManager
                        // btCallback is added once per plugin instance, since the early return
                        // above stops a repeat registration.
                        btManager.addEventListener(btCallback)
                        btOp = btManager.bluetoothOperation

                        // The event task gets the channel so it can invoke Dart methods directly,
                        // and is registered with the controller to receive its RCSP events.
                        rcspEventHandleTask = RcspEventHandleTask(channel, RCSPController.getInstance())
                        RCSPController.getInstance().addBTRcspEventCallback(rcspEventHandleTask)

                        otaManager = OTAManager(mContext)
                        // OTAManager takes its own Bluetooth callback; ConnectionEventCallback is
                        // handed this plugin instance.
                        otaManager?.registerBluetoothCallback(ConnectionEventCallback(this@BluetoothManager))
                    }, result)
                }

                "configureMixedRcsp" -> {
                    // Applies a full option set to the controller created by "init": like init it
                    // allows several devices, low power, unnamed devices and forced BLE, and it
                    // also turns device authentication off. It is posted raw, so it replies 0 or
                    // CONFIGURE_ERROR itself.
                    workerHandler?.post {
                        try {
                            Log.i(tag, "配置 SDK（连接前必须先调用 configure）")
                            val defaultOption = BluetoothOption.createDefaultOption()
                                .setEnterLowPowerMode(true)
                                .setSkipNoNameDev(false)  // 设为 false，无名称设备也会被发现
                                .setUseMultiDevice(true)
                                .setUseDeviceAuth(false)
                                .setTimeoutMs(20000)  // 连接超时 20s
                            // 为 BLE+SPP 混合设备强制使用 BLE
                            defaultOption.setMandatoryUseBLE(true)
                            RCSPController.getInstance().configure(defaultOption)
                            mainHandler?.post { result.success(0) }
                        } catch (e: Exception) {
                            Log.e(tag, "configureMixedRcsp error: ${e.message}")
                            mainHandler?.post { result.error("CONFIGURE_ERROR", e.message, null) }
                        }
                    }
                }

                "setLog" -> {
                    // Runs on the main thread, unlike "init"; a missing "log" argument passes
                    // false for both options and turns logging off.
                    val enable = call.argument<Boolean>("log") ?: false
                    JL_Log.configureLog(mContext, enable, enable)
                    result.success(0)
                }

                "getPlatformVersion" -> {
                    print("One")
                    // The reply is built from Build.VERSION.RELEASE with an "Android " prefix.
                    result.success("Android ${Build.VERSION.RELEASE}")
                }

                "startScan" -> {
                    // ScanAction is a function object built from the call and this plugin;
                    // whatever it returns on the worker becomes the reply.
                    executeAsyncTaskWithResult(ScanAction(call, this), result)
                }

                "stopScan" -> {
                    // Replies with the SDK's stopScan return code as an int.
                    executeAsyncTaskWithResult({ stopScan() }, result)
                }

                "connectDevice" -> {
                    val mac = call.argument<String>("address")
                    val deviceType = call.argument<Int>("deviceType")
                    // A missing address replies -1 on the main thread without touching the worker
                    // or the SDK.
                    if (mac == null) {
                        result.success(-1)
                        return
                    }
                    Log.i(tag, ">>>>>>>>>> connect device address: $mac, deviceType: $deviceType")
                    // Replies 0 as soon as a remote device is obtained and the connect request
                    // made; whether the link came up is reported later through onConnection
                    // events. deviceType reaches connectScanDevice only for logging.
                    executeAsyncTaskWithResult({ connectScanDevice(mac, deviceType) }, result)
                }

                "reconnect" -> {
                    val mac = call.argument<String>("address")
                    Log.i(tag, ">>>>>>>>>>>>> reconnect $mac")
                    // A null or empty address replies -1; otherwise it goes through the same
                    // connectScanDevice path as "connectDevice", not through reconnectHistory, so
                    // the history list is not consulted.
                    if (mac.isNullOrEmpty()) {
                        result.success(-1)
                    } else {
                        executeAsyncTaskWithResult({ connectScanDevice(mac, 1) }, result)
                    }
                }

                "disconnectDevice" -> {
                    // A device is disconnected only when its name is non-empty and both name and
                    // address equal the "name" and "address" arguments; a device with no name is
                    // never matched, even by address. Every match is disconnected, and the reply
                    // is 0 if any matched, else -1. The disconnect itself completes
                    // asynchronously.
                    executeAsyncTaskWithResult({
                        var disconnected = false
                        btManager.connectedDeviceList.forEach {
                            if (it != null && it.name?.isNotEmpty() == true) {
                                if (it.name.isNotEmpty() && it.name == call.argument<Any>("name") && it.address == call.argument<Any>(
                                        "address"
                                    )
                                ) {
                                    Log.i(tag, ">>>>>>>>>>>>> try connect ${it.name}")
                                    btManager.disconnect(it)
                                    disconnected = true
                                }
                            }
                        }
                        if (disconnected) 0 else -1
                    }, result)
                }

                "getUsingDevice" -> {
                    // The map always holds both keys; with no device in use they hold empty
                    // strings rather than null, so an empty address means none.
                    executeAsyncTaskWithResult({
                        val map = HashMap<String?, Any?>()
                        val device = RCSPController.getInstance().usingDevice
                        if (device != null) {
                            map["name"] = device.name ?: ""
                            map["address"] = device.address ?: ""
                        } else {
                            map["name"] = ""
                            map["address"] = ""
                        }

                        Log.i(tag, "getUsingDevice $map")
                        map
                    }, result)
                }

                "getConnectedDevice" -> {
                    // Example: with device A in use and connectedDeviceList holding B then A, the
                    // reply is [A, B]; with no device in use the list is not seeded first.
                    executeAsyncTaskWithResult({
                        val devices = ArrayList<Map<String, String>>()

                        val usingDevice = RCSPController.getInstance().usingDevice
                        if (usingDevice != null) {
                            val map = HashMap<String, String>()
                            map["name"] = usingDevice.name ?: ""
                            map["address"] = usingDevice.address ?: ""
                            devices.add(map)
                        }

                        // The device in use is listed first and only once.
                        btManager.connectedDeviceList.forEach {
                            if (it != null && !BluetoothUtil.deviceEquals(it, usingDevice)) {
                                Log.i(tag, "connectedDeviceList ${it.name}")
                                val map = HashMap<String, String>()
                                map["name"] = it.name ?: ""
                                map["address"] = it.address ?: ""
                                devices.add(map)
                            }
                        }
                        Log.i(tag, "connectedDeviceList size${devices.size}")
                        devices
                    }, result)
                }

                "switchConnectedDevice" -> {
                    // Matching follows "disconnectDevice": non-empty name plus equal name and
                    // address. Each match is passed to switchConnectedDevice and the reply is 0 if
                    // at least one matched, else -1.
                    executeAsyncTaskWithResult({
                        var switched = false
                        btManager.connectedDeviceList.forEach {
                            if (it != null) {
                                Log.i(tag, "connectedDeviceList ${it.name ?: ""}")
                                if (it.name?.isNotEmpty() == true) {
                                    Log.i(tag, ">>>>>>>> try switchConnectedDevice${call.arguments}")
                                    if (it.name == call.argument<Any>("name") && it.address == call.argument<Any>(
                                            "address"
                                        )
                                    ) {
                                        Log.i(tag, ">>>>>>>>>>>>> try switchConnectedDevice ${it.name}")

                                        btManager.switchConnectedDevice(it)
                                        switched = true
                                    }
                                }
                            }
                        }
                        if (switched) 0 else -1
                    }, result)
                }

                "getDeviceInfo" -> {
                    // DeviceInfoAction is an object used as the task; its return value is the
                    // reply.
                    executeAsyncTaskWithResult(DeviceInfoAction, result)
                }

                "getVoiceMode" -> {
                    // Posted raw, so no reply is sent here. VoiceModeEventCallback, registered on
                    // the controller before the query is sent and holding result, is the one that
                    // can reply; NoiseModeQueryCallback is passed as the query's own callback.
                    workerHandler?.post {
                        val rcspOp = RCSPController.getInstance()
                        rcspOp.addBTRcspEventCallback(VoiceModeEventCallback(this, rcspOp, result))
                        rcspOp.getCurrentVoiceMode(
                            rcspOp.usingDevice,
                            NoiseModeQueryCallback(this)
                        )
                    }
                }


                "setVoiceMode" -> {
                    workerHandler?.post {
                        // The flag is passed together with result to SetVoiceModeCallback, which
                        // is left to reply.
                        val isResultSent = AtomicBoolean(false)
                        val rcspController = RCSPController.getInstance()
                        // The arguments must be a map; each field below that is missing or not an
                        // Int becomes 0. Example: {"mode": 1, "leftCurVal": 5} gives mode 1,
                        // leftCurVal 5 and the other three fields 0.
                        val voiceParams = call.arguments as Map<*, *>
                        Log.i(tag, ">>>>>>>> setvoiceMode $voiceParams")
                        val voiceMode = VoiceMode().apply {
                            mode = (voiceParams["mode"] as? Int) ?: 0
                            leftMax = (voiceParams["leftMax"] as? Int) ?: 0
                            leftCurVal = (voiceParams["leftCurVal"] as? Int) ?: 0
                            rightMax = (voiceParams["rightMax"] as? Int) ?: 0
                            rightCurVal = (voiceParams["rightCurVal"] as? Int) ?: 0
                        }
                        // The mode goes to the device in use; the answer reaches Dart through
                        // SetVoiceModeCallback, not from this block.
                        rcspController.setCurrentVoiceMode(
                            rcspController.usingDevice,
                            voiceMode,
                            SetVoiceModeCallback(isResultSent, this, result)
                        )

                    }
                }

                "configureKeySetting" -> {
                    executeAsyncTask({
                        // An exception here, for example arguments that are not a list of maps, is
                        // passed on, so the caller gets ASYNC_ERROR. The device's answer goes only
                        // to ConfigKeySettingsCallback.
                        try {
                            @Suppress("UNCHECKED_CAST")
                            val keySettingsArgs = call.arguments as List<Map<String, Any?>>
                            Log.i(tag, ">>>>>>>>>>> keySettingsList$keySettingsArgs")
                            // Each map becomes one ADVInfoResponse.KeySettings, in the same order;
                            // parseKeySettingsList reads the fields.
                            val keySettingsList = parseKeySettingsList(keySettingsArgs)
                            for (keySettings in keySettingsList) {
                                Log.i(tag, keySettings.toString())
                            }
                            RCSPController.getInstance().configKeySettings(
                                RCSPController.getInstance().usingDevice,
                                keySettingsList,
                                ConfigKeySettingsCallback(this)
                            )
                        } catch (e: Exception) {
                            throw e
                        }
                    }, result)
                }

                "clearHistoryDeviceRecord" -> {
                    // Replies 0 once the history clear returns; it reads btManager, so before init
                    // Dart gets ASYNC_ERROR.
                    executeAsyncTask({ btManager.clearHistoryDeviceRecord() }, result)
                }

                "removeHistoryDevice" -> {
                    // RemoveHistoryAction receives the call and this plugin; the reply is 0 unless
                    // it throws.
                    executeAsyncTask(RemoveHistoryAction(call, this), result)
                }

                "startOTA" -> {
                    executeAsyncTaskWithResult({
                        // 防止重复触发 OTA
                        if (!otaInProgress.compareAndSet(false, true)) {
                            Log.w(tag, "startOTA: OTA already in progress, ignoring duplicate call")
                            return@executeAsyncTaskWithResult -1
                        }
                        // 轮询等待设备连接（最多5秒），被中断则放弃
                        var connected = false
                        // Either the OTA manager's own link or a device in use on the controller
                        // counts as connected, whichever appears first at a 100 ms step.
                        for (i in 0 until 50) {
                            if (otaManager?.isConnectedDevice == true || RCSPController.getInstance().usingDevice != null) {
                                connected = true
                                break
                            }
                            // An interrupt ends polling early; connected is still false then, so
                            // the request takes the -1 path below.
                            try { Thread.sleep(100) } catch (e: InterruptedException) { break }
                        }
                        // Each failure branch from here on sets otaInProgress back to false before
                        // returning -1, so a later "startOTA" is not refused as a duplicate.
                        if (!connected) {
                            Log.e(tag, "startOTA: Device not connected after waiting")
                            otaInProgress.set(false)
                            return@executeAsyncTaskWithResult -1
                        }
                        // 只读取参数，不访问设备
                        val filePath = call.argument<String>("otaFile")
                        if (filePath.isNullOrEmpty()) {
                            otaInProgress.set(false)
                            return@executeAsyncTaskWithResult -1
                        }
                        Log.i(tag, ">>>>>>>> goto  ota $filePath")
                        val otaFile = File(filePath)
                        // The file is checked on the worker; its size is only logged.
                        if (!otaFile.exists()) {
                            otaInProgress.set(false)
                            return@executeAsyncTaskWithResult -1
                        }
                        Log.i(tag, ">>>>>>>> file  ota ${otaFile.length()}")
                        val localOtaManager = otaManager
                        if (localOtaManager == null) {
                            otaInProgress.set(false)
                            Log.e(tag, "startOTA: otaManager is null")
                            return@executeAsyncTaskWithResult -1
                        }
                        // 配置固件文件路径
                        localOtaManager.bluetoothOption?.setFirmwareFilePath(filePath)
                        // The worker sleeps a fixed 3.5 s between setting the path and starting,
                        // and an interrupt during this pause does not stop the upgrade.
                        try { Thread.sleep(3500) } catch (e: InterruptedException) { /* ignore */ }
                        try {
                            // On success the flag is left set, so a reply of 0 means the OTA was
                            // started, not that it finished. Progress arrives through
                            // OtaStatusCallback and sendOTAStatus.
                            localOtaManager.startOTA(OtaStatusCallback(this))
                        } catch (e: Exception) {
                            Log.e(tag, "startOTA failed: ${e.message}")
                            otaInProgress.set(false)
                            return@executeAsyncTaskWithResult -1
                        }
                        0
                    }, result)
                }


                "getEqInfo" -> {
                    // This branch targets btManager.connectedDevice, while most others use the
                    // controller's usingDevice. The reply 0 only means the request was sent; the
                    // EQ data goes to GetEqInfoCallback.
                    executeAsyncTask({
                        RCSPController.getInstance().getEqInfo(
                            btManager.connectedDevice,
                            GetEqInfoCallback(this)
                        )
                    }, result)
                }

                "configureEqInfo" -> {
                    executeAsyncTask({
                        // The arguments are turned into text with toString and parsed as JSON by
                        // parseEqInfo, which returns null when the text does not parse. The
                        // outcome goes to ConfigEqInfoCallback; Dart receives 0 once the request
                        // is issued.
                        val eqInfo = parseEqInfo(call.arguments.toString())
                        RCSPController.getInstance().configEqInfo(
                            RCSPController.getInstance().usingDevice,
                            eqInfo,
                            ConfigEqInfoCallback(this)
                        )
                    }, result)
                }

                "getAdvInfo" -> {
                    executeAsyncTask({
                        // During an OTA nothing is requested, yet Dart still receives 0.
                        if (!otaInProgress.get()) {
                            rcspEventHandleTask.getAdvInfo(RCSPController.getInstance().usingDevice)
                        }
                    }, result)
                }

                "sendCustomCmd" -> {
                    // Posted raw; the reply is left to CommandResultCallback.
                    workerHandler?.post {
                        val arguments = call.arguments as Map<*, *>
                        // 优先 byte array，其次 byte list，然后单字节，最后 String
                        val cmdByteList = arguments["customCmdBytes"]
                        // A Dart int arrives as Integer (Long beyond 32 bits); its low byte is sent.
                        val cmdByte = (arguments["customCmdByte"] as? Number)?.toInt()?.toByte()
                        val cmdText = arguments["customCmdText"] as? String ?: ""
                        val bytes: ByteArray = when {
                            // An empty array or list does not count and the next source is tried.
                            // Example: customCmdBytes [] with customCmdByte 5 sends [0x05]; with
                            // none of the keys present the text branch is taken with empty text.
                            cmdByteList is ByteArray && cmdByteList.isNotEmpty() -> cmdByteList
                            cmdByteList is List<*> && cmdByteList.isNotEmpty() -> {
                                // Dart List<int> → byte[]，非数字元素记为 0
                                cmdByteList.map { (it as? Number)?.let { n -> (n.toInt() and 0xff).toByte() } ?: 0.toByte() }.toByteArray()
                            }
                            cmdByte != null -> byteArrayOf(cmdByte)
                            else -> cmdText.toByteArray(Charsets.UTF_8)
                        }
                        // The raw bytes are wrapped by CommandBuilder.buildCustomCmd into a
                        // command; the log below shows only the payload, not the wrapped command.
                        val cmd = CommandBuilder.buildCustomCmd(bytes)
                        // Bytes are masked to 0..255 before formatting, so -1 prints as "FF"; [1,
                        // -1] logs as "01 FF".
                        val hex = bytes.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
                        Log.i(tag, "sendCustomCmd 发送数据(hex): $hex")
                        val rcspController = RCSPController.getInstance()
                        rcspController.sendRcspCommand(
                            rcspController.usingDevice,
                            cmd,
                            CommandResultCallback(this, result)
                        )
                    }
                }


                // ---- DHF OEM 盒接口 ----

                "dhfBoxConnect" -> {
                    // A Result can be answered only once, so the first DHF event of any kind, or
                    // the first error, becomes the reply and later events are only logged.
                    // Example: if the helper reports an rssi change before it reports connected,
                    // Dart receives {"type": "rssi", ...} as the reply and the later connected
                    // event is dropped.
                    workerHandler?.post {
                        val isResultSent = AtomicBoolean(false)

                        fun postError(code: String, message: String, details: String? = null) {
                            if (isResultSent.compareAndSet(false, true)) {
                                mainHandler?.post { result.error(code, message, details) }
                            } else {
                                Log.w(tag, "dhfBoxConnect result already sent, ignoring error: $message")
                            }
                        }

                        fun postEvent(map: HashMap<String, Any>) {
                            if (isResultSent.compareAndSet(false, true)) {
                                mainHandler?.post { result.success(map) }
                            } else {
                                Log.w(tag, "dhfBoxConnect result already sent, ignoring event: $map")
                            }
                        }

                        try {
                            val argsMap = call.arguments as Map<*, *>
                            val address = argsMap["address"] as? String
                            val deviceName = argsMap["name"] as? String

                            if (address == null) {
                                postError("INVALID_ARGUMENT", "Device address is required")
                                return@post
                            }
                            val device = BluetoothUtil.getRemoteDevice(address)
                            if (device == null) {
                                postError("DEVICE_NOT_FOUND", "Device not found: $address")
                                return@post
                            }
                            // The helper is reused across connects; setCallback below replaces
                            // whatever callback an earlier connect installed, so events from now
                            // on go to this call's result.
                            if (dhfBoxHelper == null) {
                                dhfBoxHelper = DhfBoxHelper(mContext)
                            }
                            dhfBoxHelper?.setCallback(object : DhfBoxHelper.DhfBoxCallback {
                                override fun onConnected(deviceName: String?) {
                                    val map = HashMap<String, Any>()
                                    map["type"] = "connected"
                                    map["device"] = deviceName ?: ""
                                    postEvent(map)
                                }

                                override fun onDisconnected() {
                                    val map = HashMap<String, Any>()
                                    map["type"] = "disconnected"
                                    postEvent(map)
                                }

                                override fun onConnectionFail(reason: String?) {
                                    val map = HashMap<String, Any>()
                                    map["type"] = "failure"
                                    map["reason"] = reason ?: "unknown"
                                    postEvent(map)
                                }

                                override fun onDeviceStateChange(addr: String?, stateCode: Int) {
                                    val map = HashMap<String, Any>()
                                    map["type"] = "state"
                                    map["address"] = addr ?: ""
                                    map["stateCode"] = stateCode
                                    postEvent(map)
                                }

                                override fun onSnChange(sn: String?) {
                                    val map = HashMap<String, Any>()
                                    map["type"] = "sn"
                                    map["sn"] = sn ?: ""
                                    postEvent(map)
                                }

                                override fun onSelectedChange(addr: String?, state: Boolean) {
                                    val map = HashMap<String, Any>()
                                    map["type"] = "selected"
                                    map["address"] = addr ?: ""
                                    map["state"] = state
                                    postEvent(map)
                                }

                                override fun onSimpleMode(enabled: Boolean) {
                                    val map = HashMap<String, Any>()
                                    map["type"] = "simple"
                                    map["enabled"] = enabled
                                    postEvent(map)
                                }

                                override fun onRssiChange(deviceName: String?, rssiLevel: Int) {
                                    val map = HashMap<String, Any>()
                                    map["type"] = "rssi"
                                    map["device"] = deviceName ?: ""
                                    map["rssiLevel"] = rssiLevel
                                    postEvent(map)
                                }

                                override fun onPairingResult(addr: String?, resultCode: Int) {
                                    val map = HashMap<String, Any>()
                                    map["type"] = "pairing"
                                    map["address"] = addr ?: ""
                                    map["result"] = resultCode
                                    postEvent(map)
                                }
                            })
                            // connect returns without a result; the reply is left to the first
                            // callback event.
                            dhfBoxHelper?.connect(device)
                            // 结果通过 callback 异步返回，不在此处立即调用 result
                        } catch (e: Exception) {
                            // An exception is reported as a "failure" event through success, in
                            // the same shape as onConnectionFail, not as a PlatformException; a
                            // null message shows up as the text "null".
                            val map = HashMap<String, Any>()
                            map["type"] = "failure"
                            map["reason"] = e.message.toString()
                            postEvent(map)
                        }
                    }
                }

                "dhfBoxDisconnect" -> {
                    // With no helper yet, nothing is disconnected but the reply is still 0.
                    workerHandler?.post {
                        try {
                            dhfBoxHelper?.disconnect()
                            mainHandler?.post { result.success(0) }
                        } catch (e: Exception) {
                            Log.e(tag, "dhfBoxDisconnect error: ${e.message}")
                            mainHandler?.post { result.error("DISCONNECT_ERROR", e.message, null) }
                        }
                    }
                }

                "dhfDisconnectEarphoneEdr" -> {
                    workerHandler?.post {
                        try {
                            // Unlike connect and configure, this call does not create a helper;
                            // without one it replies NOT_CONNECTED. Otherwise the reply is left to
                            // DisconnectEarphoneEdrCallback, given a fresh AtomicBoolean set to
                            // false.
                            val helper = dhfBoxHelper
                            if (helper == null) {
                                mainHandler?.post { result.error("NOT_CONNECTED", "DhfBoxHelper not initialized", null) }
                                return@post
                            }
                            // 结果由回调返回
                            helper.disconnectEarphoneEdr(DisconnectEarphoneEdrCallback(this, AtomicBoolean(false), result))
                        } catch (e: Exception) {
                            Log.e(tag, "dhfDisconnectEarphoneEdr error: ${e.message}")
                            mainHandler?.post { result.error("DISCONNECT_ERROR", e.message, null) }
                        }
                    }
                }

                "dhfBoxDestroy" -> {
                    // After destroy the field is nulled, so the next "dhfBoxConnect" or
                    // "dhfBoxConfigure" builds a new helper.
                    workerHandler?.post {
                        try {
                            dhfBoxHelper?.destroy()
                            dhfBoxHelper = null
                            mainHandler?.post { result.success(0) }
                        } catch (e: Exception) {
                            Log.e(tag, "dhfBoxDestroy error: ${e.message}")
                            mainHandler?.post { result.error("DESTROY_ERROR", e.message, null) }
                        }
                    }
                }

                "dhfBoxConfigure" -> {
                    // Creates the helper when missing, so configuring before connecting is allowed
                    // and both calls then share the same instance.
                    workerHandler?.post {
                        try {
                            if (dhfBoxHelper == null) {
                                dhfBoxHelper = DhfBoxHelper(mContext)
                            }
                            dhfBoxHelper?.configureBoxOption()
                            mainHandler?.post { result.success(0) }
                        } catch (e: Exception) {
                            Log.e(tag, "dhfBoxConfigure error: ${e.message}")
                            mainHandler?.post { result.error("CONFIGURE_ERROR", e.message, null) }
                        }
                    }
                }

                "initTranslate" -> {
                    // A call after a successful one replies 0 without building another
                    // TranslationImpl. Otherwise the decode listener is set, a TranslationImpl is
                    // made on the controller's rcspOp and the event callback added; when
                    // translation is not supported it is destroyed again, translationOp goes back
                    // to null and the reply is -1.
                    workerHandler?.post {
                        val isResultSent = AtomicBoolean(false)
                        if (translationOp != null && (translationOp?.isInit == true)) {
                            if (isResultSent.compareAndSet(false, true)) {
                                mainHandler?.post { result.success(0) }
                            }
                            return@post
                        }
                        // Decoded audio goes to Dart as onTranslateData from the device last seen
                        // (lastDevice); the translation events set it and report mode changes
                        // and errors.
                        mAITranslationImpl.setOnDecodeStreamCallbackListener(DecodedDataListener(this))
                        translationOp = TranslationImpl(
                            RCSPController.getInstance().rcspOp, mAITranslationImpl
                        )
                        translationOp!!.addTranslationCallback(TranslationEventCallback(this))
                        val isSupport = translationOp!!.isSupportTranslation()
                        Log.d(tag, "TranslationImpl isSupportTranslation: $isSupport")
                        // Example: when isSupportTranslation is false, translationOp ends null, so
                        // "sendTranslateData", "enterTranslateMode" and "exitTranslateMode" all
                        // answer -1 until a later "initTranslate" succeeds.
                        if (!isSupport) {
                            translationOp?.destroy()
                            translationOp = null
                        }
                        if (isResultSent.compareAndSet(false, true)) {
                            try {
                                mainHandler?.post { result.success(if (isSupport) 0 else -1) }
                            } catch (e: Exception) {
                                // ignore
                            }
                        }
                    }
                }

                "sendTranslateData" -> {
                    executeAsyncTaskWithResult({
                        // Checked on the worker for each packet, so audio sent before
                        // "initTranslate" succeeds is refused with -1.
                        if (translationOp == null || translationOp?.isInit == false) {
                            return@executeAsyncTaskWithResult -1
                        }
                        val audioData = call.argument<ByteArray?>("audio")
                        // audioType is required: a missing value fails the cast and the helper
                        // answers ASYNC_ERROR. dataSource may be absent.
                        val mode = (call.argument<Any>("audioType") as Number).toInt()
                        val dataSource = call.argument<Int>("dataSource")
                        return@executeAsyncTaskWithResult if(audioData!=null){
                            // audioType 4 routes the bytes with dataSource to writeJLAV2Data; any
                            // other value, for example 2, sends them to writeOpusData and
                            // dataSource is not used. A missing "audio" replies -1.
                            if(mode==4){
                                mAITranslationImpl.writeJLAV2Data(dataSource,audioData)
                            }else{
                                mAITranslationImpl.writeOpusData(audioData)
                            }
                            0
                        }else{
                            -1
                        }
                    }, result)
                }

                "auditionAlarmBell" -> {
                    // AuditionAlarmBellAction is an object used as the task; its return value is
                    // the reply.
                    executeAsyncTaskWithResult(AuditionAlarmBellAction, result)
                }

                "stopPlayAlarmBell" -> {
                    // Posted raw; StopAlarmBellCallback holds result and the flag and is left to
                    // reply.
                    workerHandler?.post {
                        val isResultSent = AtomicBoolean(false)
                        RCSPController.getInstance().stopPlayAlarmBell(
                            RCSPController.getInstance().usingDevice,
                            StopAlarmBellCallback(isResultSent, this, result)
                        )
                    }
                }

                "setWorkMode" -> {
                    workerHandler?.post {
                        // Flutter 传入 0 → 协议值 1，其他 → 协议值 2
                        val selectedMode = call.arguments as? Int ?: 0
                        val jlValue = if (selectedMode == 0) 1 else 2
                        Log.i(tag, "setWorkMode - Flutter传入: $selectedMode, 转换为杰里协议值: $jlValue (type=5)")
                        val isResultSent = AtomicBoolean(false)
                        val rcspController = RCSPController.getInstance()
                        // Setting type 5 with a one-byte payload goes to the device in use;
                        // SetWorkModeCallback gets both the Flutter value and the protocol value
                        // together with result.
                        rcspController.modifyDeviceSettingsInfo(
                            rcspController.usingDevice,
                            5,
                            byteArrayOf(jlValue.toByte()),
                            SetWorkModeCallback(selectedMode, jlValue, isResultSent, this, result)
                        )
                    }
                }

                "getHistoryDevice" -> {
                    // With Bluetooth off getHistoryList returns an empty list, so the reply is [].
                    // Each entry carries name, address and connected.
                    executeAsyncTaskWithResult({
                        val devices = ArrayList<Map<String?, Any?>>()
                        getHistoryList().forEach {
                            val device = it.history
                            val map = HashMap<String?, Any?>()
                            map["name"] = device.name
                            map["address"] = device.address
                            // Only connection 1 is true; a device still connecting (3) is reported
                            // as false.
                            map["connected"] = 1 == it.connection // 1: connected
                            devices.add(map)
                        }
                        Log.i(tag, "historyBluetoothDeviceList size${devices.size}")
                        devices
                    }, result)
                }

                "enterTranslateMode" -> {
                    // The reply 0 is sent as soon as the enter or exit request is issued, before
                    // the device answers; whether the mode was entered comes later through
                    // translationCallback and the translation events.
                    workerHandler?.post {
                        val isResultSent = AtomicBoolean(false)
                        if (translationOp == null || !translationOp!!.isInit) {
                            if (isResultSent.compareAndSet(false, true)) {
                                mainHandler?.post { result.success(-1) }
                            }
                            return@post
                        }
                        Log.d(tag, "enterTranslateMode current mode ${translationOp?.translationMode?.mode}")
                        Log.d(tag, "enterTranslateMode target mode ${call.argument<Any?>("mode")}:audioType" + "${call.argument<Any?>("audioType")}")
                        // Mode 0 counts as no mode. With another mode active, the exit runs first
                        // and ExitModeCallback enters the new mode from this same call's arguments
                        // once the exit result arrives.
                        if (translationOp?.translationMode?.mode != null && translationOp?.translationMode?.mode != 0) {
                            // 先退出当前模式，回调中再进入目标模式
                            Log.d(tag, "first exitMode ,current mode ${translationOp?.translationMode?.mode}")
                            translationOp?.exitMode(ExitModeCallback(this, call))
                        } else {
                            // Missing arguments give mode 2, audioType 2 and strategy 0; the third
                            // and fourth constructor arguments are fixed at 1 and 16000.
                            translationOp?.enterMode(
                                TranslationMode(
                                    call.argument<Int?>("mode") ?: 2,
                                    call.argument<Int?>("audioType") ?: 2, 1, 16000
                                ).setRecordingStrategy(call.argument<Int?>("strategy") ?: 0), translationCallback
                            )
                        }

                        if (isResultSent.compareAndSet(false, true)) {
                            mainHandler?.post { result.success(0) }
                        }
                    }
                }

                "exitTranslateMode" -> {
                    workerHandler?.post {
                        val isResultSent = AtomicBoolean(false)
                        if (translationOp == null || !translationOp!!.isInit) {
                            if (isResultSent.compareAndSet(false, true)) {
                                mainHandler?.post { result.success(-1) }
                            }
                            return@post
                        }
                        // feed is cleared before any exit request, even when no mode is active.
                        feed = false
                        JL_Log.e(tag, "exitTranslateMode${translationOp?.translationMode?.mode}")
                        // With mode 0 no exit request is sent, yet Dart still receives 0; the
                        // outcome of a real exit reaches only ExitTranslateModeCallback, which
                        // logs it.
                        if (translationOp?.translationMode?.mode != 0) {
                            translationOp?.exitMode(ExitTranslateModeCallback(this))
                        }
                        JL_Log.e(tag, "exitTranslateMode退出走到了外面")
                        if (isResultSent.compareAndSet(false, true)) {
                            mainHandler?.post { result.success(0) }
                        }
                    }
                }

                else -> {
                    print("Unknown number")
                    // notImplemented is seen on the Dart side as a MissingPluginException.
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            // Only exceptions thrown directly in this method land here, such as a failing argument
            // read before anything is posted; Dart then receives -1 as a success value, not an
            // error. Exceptions inside posted blocks never reach this catch.
            e.printStackTrace()
            result.success(-1)
        }
    }

    /**
     * Sends onOTAStatus as {device: {name, address}, function, arg}; a null device gives an empty
     * device map. A failing invokeMethod is only printed.
     */
    internal fun sendOTAStatus(device: BluetoothDevice?, function: String, arg: Map<String, Any?>) {
        try {
            val map = HashMap<String?, Any?>()
            if (device != null) {
                map["name"] = device.name
            }
            if (device != null) {
                map["address"] = device.address
            }
            val root = HashMap<String, Any?>()
            root["device"] = map
            root["function"] = function
            root["arg"] = arg
            channel.invokeMethod("onOTAStatus", root)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Answers result once: only the first caller holding resultCalled replies, on the main thread.
     */
    internal fun postEvent(resultCalled: AtomicBoolean, result: MethodChannel.Result, map: Map<String, Any?>) {
        if (resultCalled.compareAndSet(false, true)) {
            mainHandler?.post { result.success(map) }
        }
    }

    /**
     * Builds onBondStatus as {device: {name, address}, bond_status}; a null name or address
     * becomes an empty string.
     */
    private fun sendBondState(device: BluetoothDevice, bondStatus: Int) {
        try {
            val deviceMap = HashMap<String?, Any?>()
            deviceMap["name"] = device.name ?: ""
            deviceMap["address"] = device.address ?: ""

            val map = HashMap<String?, Any?>()
            map["device"] = deviceMap
            map["bond_status"] = bondStatus
            channel.invokeMethod("onBondStatus", map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from btCallback.onConnection with the SDK status. Example: status 1 gives connected
     * true and connect_status 1; status 0 gives connected false and connect_status 0.
     */
    private fun sendConnectState(device: BluetoothDevice?, connectStatus: Int) {
        try {
            val deviceMap = HashMap<String?, Any?>()
            deviceMap["name"] = device?.name ?: ""
            deviceMap["address"] = device?.address ?: ""
            deviceMap["connected"] = connectStatus == 1 // 1: connected

            val map = HashMap<String?, Any?>()
            map["device"] = deviceMap
            map["connect_status"] = connectStatus
            println("connect_status=====>$connectStatus")
            channel.invokeMethod("onConnection", map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike sendConnectState, a null device leaves the name and address keys out instead of
     * sending empty strings; a null message becomes "".
     */
    internal fun sendTranslateError(device: BluetoothDevice?, errCode: Int, errMsg: String?) {
        try {
            val deviceMap = HashMap<String?, Any?>()
            if (device != null) {
                deviceMap["name"] = device.name
            }
            if (device != null) {
                deviceMap["address"] = device.address
            }
            val map = HashMap<String?, Any?>()
            map["device"] = deviceMap
            map["code"] = errCode
            map["message"] = errMsg ?: ""
            channel.invokeMethod("onTranslateError", map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sent for every discovery that reaches it, unnamed devices included; rssi is 0 when the SDK
     * gives no scan message, and connected comes from btManager.isConnectedBtDevice.
     */
    private fun sendDiscoveryDevices(device: BluetoothDevice, bleScanMessage: BleScanMessage?) {
        try {
            val deviceMap = HashMap<String?, Any?>()
            deviceMap["name"] = device.name ?: ""
            deviceMap["address"] = device.address ?: ""
            deviceMap["connected"] = isConnected(device)
            if (bleScanMessage != null) {
                deviceMap["rssi"] = bleScanMessage.rssi
            } else {
                deviceMap["rssi"] = 0
            }
            channel.invokeMethod("discoveryDevices", deviceMap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends onTranslateMode with the device's name and address plus the mode, audioType,
     * sampleRate and channel fields of the given mode.
     */
    internal fun sendTranslateMode(device: BluetoothDevice, mode: TranslationMode) {
        try {
            val deviceMap = HashMap<String?, Any?>()
            deviceMap["name"] = device.name
            deviceMap["address"] = device.address

            val map = HashMap<String?, Any?>()
            map["device"] = deviceMap
            map["mode"] = mode.mode
            map["audioType"] = mode.audioType
            map["sampleRate"] = mode.sampleRate
            map["channel"] = mode.channel
            channel.invokeMethod("onTranslateMode", map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * audioData is sent as a List of Byte, which the standard codec delivers as a list of signed
     * ints, so 0xFF arrives as -1. dataSource may be null.
     */
    fun sendTranslateData(device: BluetoothDevice, audioData: ByteArray, dataSource: Int? = null) {
        try {
            val deviceMap = HashMap<String?, Any?>()
            deviceMap["name"] = device.name
            deviceMap["address"] = device.address

            val map = HashMap<String?, Any?>()
            map["device"] = deviceMap
            map["audioData"] = audioData.toList()
            map["dataSource"] = dataSource
            channel.invokeMethod("onTranslateData", map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 进入翻译模式的结果回调，失败时退出模式
    internal val translationCallback = object : OnEnterModeCallback {
        // Used for every enter request, from "enterTranslateMode" and from ExitModeCallback. A
        // failed enter is followed by an exit request; a successful one is only logged.
        override fun onResult(mode: TranslationMode?, isEnter: Boolean) {
            Log.d(tag, "进入翻译模式  mode=${mode?.mode} audioType=${mode?.audioType} result: $isEnter")
            if (!isEnter) {
                translationOp?.exitMode(ExitTranslateModeCallback(this@BluetoothManager))
            }
        }
    }

    /**
     * Looks the address up in btManager's history first; an address not in history calls onResult
     * with -1. For a known address with a remote device, scanning is stopped and the SDK
     * reconnects with a 40000 ms timeout, the status reaching onResult through ReconnectCallback.
     */
    fun reconnectHistory(address: String?, onResult: ((Int) -> Void)?) {
        val historyDevice = getHistoryDevice(address)
        if (historyDevice != null) {
            if (BluetoothUtil.getRemoteDevice(address) != null) {
                stopScan()
                btOp.reconnectHistoryBluetoothDevice(historyDevice, 40000L, ReconnectCallback(onResult))
            }
            return
        }
        onResult?.invoke(-1)
    }

    /**
     * Registered with btManager in "init" and removed in onCleared; it turns connection and
     * discovery events into Dart events and starts the auto-reconnect to history devices.
     */
    private val btCallback: BluetoothCallbackImpl = object : BluetoothCallbackImpl() {
        override fun onAdapterStatus(bEnabled: Boolean, bHasBle: Boolean) {
        }

        // Bond changes are only logged, with the in-progress BOND_BONDING state filtered out;
        // nothing is sent to Dart.
        override fun onBondStatus(device: BluetoothDevice?, status: Int) {
            if (device != null && status != BluetoothDevice.BOND_BONDING) {
                Log.i(tag, "onBondStatus ${device.name},,${status}")
            }
        }

        override fun onConnection(device: BluetoothDevice?, status: Int) {
            super.onConnection(device, status)
            if (device == null) return
            // Updated for every status, so after a disconnect lastDevice still names that device.
            lastDevice = device
            sendConnectState(device, status)
            // Status 1 means connected, as in sendConnectState. Advertising info is then requested
            // unless an OTA runs, and the device info is read only to be logged.
            if (status == 1) {
                if (!otaInProgress.get()) {
                    rcspEventHandleTask.getAdvInfo(device)
                } else {
                    Log.d(tag, "onConnection: OTA in progress, skip getAdvInfo")
                }
                val deviceInfo = getDeviceInfo(device)
                Log.i(tag, ">>>>>>>>>>>>  deviceInfo${deviceInfo?.name},,${deviceInfo?.eqInfo}$deviceInfo")
            }
            Log.i(tag, "onConnection ${device.name},,${status}")
        }

        @SuppressLint("MissingPermission")
        override fun onDiscovery(device: BluetoothDevice?, bleScanMessage: BleScanMessage?) {
            // While btManager is reconnecting, discoveries are neither sent to Dart nor used for
            // auto-reconnect.
            if (device == null || btManager.isReconnecting) {
                return
            }
            // Dart sees the device before the name and scan-message checks below, so unnamed
            // devices and devices without a scan message are still reported.
            sendDiscoveryDevices(device, bleScanMessage)
            if (bleScanMessage == null) {
                return
            }
            val name = device.name
            if (name.isNullOrEmpty()) {
                return
            }
            val scanDevice = ScanDevice(device, bleScanMessage)
            // This state decides below whether auto-reconnect may start.
            scanDevice.connection = getDeviceConnection(device)
            if (otaInProgress.get()) {
                return
            }
            // Auto-reconnect needs four things: the device is in history, no device is in use,
            // nothing is connecting, and this device is neither connected nor connecting. Example:
            // a history device seen while another device is in use is only reported, not
            // connected.
            Log.d(tag, "find device name : " + device.name)
            // 发现未连接的历史设备时自动回连
            if (isHistoryDevice(device) && getUsingDevice() == null && !btOp.isConnecting && scanDevice.connection == 0) {
                val address = scanDevice.device.address
                Log.i(tag, ">>>>>>>>>> onDiscovery connectScanDevice(BLE only): address=$address")
                // Connects by address through connectScanDevice, the same path as the "reconnect"
                // call.
                connectScanDevice(address, 1)
            }

        }

        override fun onDiscoveryStatus(bBle: Boolean, bStart: Boolean) {
        }

    }

    /**
     * Reads mode (default 0), dynamic (default false), value as bytes and freqs as ints; count is
     * read with default 10. Any parse error is printed and null returned. Example: {"mode": 6,
     * "value": [-3, 300], "freqs": [31, 62]} gives mode 6, values -3 and 44, freqs 31 and 62.
     */
    private fun parseEqInfo(jsonStr: String): EqInfo? {
        return try {
            val json = JSONObject(jsonStr)
            val mode = json.optInt("mode", 0)
            val dynamic = json.optBoolean("dynamic", false)
            val count = json.optInt("count", 10)
            val value = parseJsonArrayToByteArray(json.optJSONArray("value"))
            val freq = parseJsonArrayToIntArray(json.optJSONArray("freqs"))
            val eqInfo = EqInfo(mode, value, freq)
            eqInfo.setDynamic(dynamic)
            eqInfo
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun parseJsonArrayToByteArray(jsonArray: JSONArray?): ByteArray {
        if (jsonArray == null) return ByteArray(0)
        // A missing array gives an empty array; each element keeps only its low 8 bits, so 300
        // becomes 44, and a non-number becomes 0.
        return ByteArray(jsonArray.length()) { jsonArray.optInt(it, 0).toByte() }
    }

    private fun parseJsonArrayToIntArray(jsonArray: JSONArray?): IntArray {
        if (jsonArray == null) return IntArray(0)
        // Same as the byte version but without truncation; non-numbers become 0.
        return IntArray(jsonArray.length()) { jsonArray.optInt(it, 0) }
    }

    /**
     * Each map yields a KeySettings with keyNum, action and function read as Int?; a missing key
     * gives null, and a value of another type throws ClassCastException, which the
     * "configureKeySetting" task turns into ASYNC_ERROR.
     */
    private fun parseKeySettingsList(keySettingsList: List<Map<String, Any?>>): List<ADVInfoResponse.KeySettings> {
        return keySettingsList.map { map ->
            ADVInfoResponse.KeySettings().apply {
                keyNum = map["keyNum"] as Int?
                action = map["action"] as Int?
                function = map["function"] as Int?
            }
        }
    }

    /**
     * Compares through btManager.isMatchDevice rather than plain string equality, unlike
     * getHistoryDevice; a null history list gives false.
     */
    private fun isHistoryDevice(device: BluetoothDevice): Boolean {
        btManager.historyBluetoothDeviceList?.forEach {
            if (btManager.isMatchDevice(it.address, device.address)) {
                return true
            }
        }
        return false
    }

    /**
     * Reads btManager, so it requires "init"; it removes btCallback and stops any scan.
     */
    fun onCleared() {
        btManager.removeEventListener(btCallback)
        stopScan()
    }

    /**
     * Scans for 10 * 1000 = 10000 ms; true only when the SDK returns 0.
     */
    fun startScan(): Boolean {
        scanTime++
        return btManager.scan(10 * 1000) == 0
    }

    fun stopScan(): Int {
        return btManager.stopScan()
    }

    fun disconnectDevice(mac: String) {
        val device = BluetoothUtil.getRemoteDevice(mac) ?: return
        btManager.disconnect(device)
    }

    fun isBleConnected(device: BluetoothDevice): Boolean {
        return btOp.isConnectedBLEDevice(device)
    }

    fun isConnected(device: BluetoothDevice): Boolean {
        return btManager.isConnectedBtDevice(device)
    }

    /**
     * A running history reconnect counts as scanning.
     */
    fun isScanning(): Boolean {
        return btOp.isScanning || btManager.isReconnecting
    }

    fun isConnecting(): Boolean {
        return btOp.isConnecting
    }

    fun getUsingDevice(): BluetoothDevice? {
        return btManager.connectedDevice
    }

    // 0: 未连接, 1: 已连接, 3: 连接中
    fun getDeviceConnection(device: BluetoothDevice?): Int {
        // Connected is checked before connecting, so a device matching both reports 1; a null
        // device is 0.
        if (device == null) {
            return 0
        }
        if (isConnected(device)) {
            return 1
        }
        if (BluetoothUtil.deviceEquals(device, btOp.connectingDevice)) {
            return 3
        }
        return 0
    }

    /**
     * With Bluetooth disabled the list is empty and history is not read. With loadConnectionStatus
     * false, getDeviceConnection is skipped for each entry.
     */
    fun getHistoryList(loadConnectionStatus: Boolean = true): List<HistoryDevice> {
        val historyDeviceList: MutableList<HistoryDevice> = ArrayList()
        if (!BluetoothUtil.isBluetoothEnable()) {
            return historyDeviceList
        }
        for (historyBluetoothDevice in btManager.historyBluetoothDeviceList) {
            val deviceStatus = HistoryDevice(historyBluetoothDevice)
            if (loadConnectionStatus) deviceStatus.connection = getDeviceConnection(deviceStatus.device)
            historyDeviceList.add(deviceStatus)
        }
        return historyDeviceList
    }

    /**
     * Exact, case-sensitive string match, unlike isHistoryDevice; entries with a null or empty
     * address never match, and a null address returns null.
     */
    fun getHistoryDevice(address: String?): HistoryBluetoothDevice? {
        for (device in btManager.historyBluetoothDeviceList) {
            if (!device.address.isNullOrEmpty() && device.address == address) {
                return device
            }
        }

        return null
    }
    /**
     * A null device gives null without calling the SDK.
     */
    fun getDeviceInfo(device: BluetoothDevice?): DeviceInfo? {
        if (device == null) return null
        return btManager.getDeviceInfo(device)
    }

    fun connectScanDevice(address: String, deviceType: Int? = null): Int {
        Log.d(tag, ">>>>>>>>>> connectScanDevice address: $address, deviceType: $deviceType")
        val device = BluetoothUtil.getRemoteDevice(address)
        // Returns 0 once the connect request is made with type 0, before the link exists; -1 only
        // when no remote device can be obtained for the address.
        if (device != null) {
            // deviceType 未使用
            btManager.connect(device, 0)
            return 0
        }
        Log.e(tag, ">>>>>>>>>> connectScanDevice: 无法获取设备，address: $address")
        return -1
    }

}

// 实现 OnExitModeCallback，弱引用 BluetoothManager
class ExitTranslateModeCallback(manager: BluetoothManager) :
    OnExitModeCallback {
    /**
     * Weak reference: once the plugin is collected, the exit result is dropped. The callback only
     * logs.
     */
    private val weakReference = WeakReference(manager)
    override fun onResult(mode: TranslationMode?, isExit: Boolean) {
        weakReference.get()?.let { manager ->
            Log.d(
                manager.tag,
                "TranslationMode: exitMode: $mode, isExit: $isExit"
            )
        }
    }
}

// 退出当前模式后按调用参数重新进入翻译模式，弱引用 BluetoothManager
// The call is held until the exit result arrives, so its mode, audioType and strategy are the
// ones entered; a missing one gives mode 2, audioType 2 or strategy 0.
class ExitModeCallback(manager: BluetoothManager, private val call: MethodCall) : OnExitModeCallback {
    private val weakReference = WeakReference(manager)

    override fun onResult(exitMode: TranslationMode?, isExit: Boolean) {
        // Re-entry happens whatever isExit says, and only while the plugin and its translationOp
        // still exist.
        weakReference.get()?.let { manager ->
            // Only call these if translationOp is not null
            manager.translationOp?.let { translationOp ->
                Log.d(manager.tag, "TranslationMode: exitMode: $exitMode, isExit: $isExit")
                // Uses the shared translationCallback, so a failed enter here is also followed by
                // an exit request.
                translationOp.enterMode(TranslationMode(
                    call.argument<Int>("mode") ?: 2,
                    call.argument<Int>("audioType") ?: 2, 1, 16000
                ).setRecordingStrategy(call.argument<Int>("strategy") ?: 0),
                    manager.translationCallback)
            }
        }
    }
}

// 回连历史设备的结果回调
class ReconnectCallback(onResult: ((Int) -> Void)?) : IConnectionStatusListener {
    /**
     * The listener lambda is held only weakly, so the status reaches it only while something else
     * still references that lambda.
     */
    internal val onResult: WeakReference<(Int) -> Void>? = if (onResult != null) WeakReference(onResult) else null

    override fun onConnectionInfo(device: BluetoothDevice?, status: Int) {
        Log.i("ReconnectCallback", "try reconnect onConnection ${device?.name},,${status}")
        onResult?.get()?.invoke(status)
    }

    /**
     * Nothing happens when the connection attempt starts; only onConnectionInfo forwards a status.
     */
    override fun onStartConnect() {
    }

}
