package com.prirotia.recording.card.lib

import com.prirotia.recording.card.lib.callback.SyncTimeCallback
import com.prirotia.recording.card.lib.callback.UdiskModeCallback
import com.prirotia.recording.card.lib.callback.WifiControlCallback
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingQueue

// Nested holder types carrying the state and callbacks of one in-flight request each.
class RecordingCardSdk {

    /**
     * openInfo starts null and, being a var, can be set after creation. Each instance gets a fresh
     * empty observedPayloads list.
     */
    data class PendingWifiControl(
        val requestedEnable: Boolean,
        val callback: WifiControlCallback,
        val timeoutRunnable: Runnable,
        var openInfo: WifiControlParseResult? = null,
        val observedPayloads: MutableList<String> = mutableListOf()
    )

    /**
     * requestedMode is nullable, so null is a third state apart from true and false.
     */
    data class PendingUdiskMode(
        val callback: UdiskModeCallback,
        val timeoutRunnable: Runnable,
        val requestedMode: Boolean?,
        val observedPayloads: MutableList<String> = mutableListOf()
    )

    data class PendingSyncTime(
        val callback: SyncTimeCallback,
        val timeoutRunnable: Runnable,
        val observedPayloads: MutableList<String> = mutableListOf()
    )

    data class PendingStreamingCapture(
        val outputFile: File,
        val outputStream: FileOutputStream,
        val queue: LinkedBlockingQueue<ByteArray> = LinkedBlockingQueue(),
        @Volatile var writerThread: Thread? = null,
        @Volatile var stopping: Boolean = false,
        @Volatile var writerError: Throwable? = null,
        @Volatile var bytesWritten: Long = 0L,
        @Volatile var droppedFrames: Int = 0,
        @Volatile var droppedBytes: Long = 0L
    )

}
