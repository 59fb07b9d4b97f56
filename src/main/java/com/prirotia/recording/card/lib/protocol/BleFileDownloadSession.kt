/*
 * Reassembles a file from BLE notification chunks and writes it into the output directory,
 * reporting progress and the outcome to the optional listener. Bytes arrive through onBleBytes and
 * pass through a small state machine: framing bytes collect in a buffer that parseBuffer consumes,
 * while body bytes go straight to the open file stream. Whatever parseBuffer cannot yet use stays
 * in the buffer for the next chunk. finish reports the result at most once, guarded by an atomic
 * flag, then clears the per-transfer state. After a finish, start must be called again before
 * later bytes are accepted.
 */
package com.prirotia.recording.card.lib.protocol

import com.prirotia.recording.card.lib.callback.FileTransferListener
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * Receives a file streamed over BLE.
 *
 * Protocol summary (default command bytes):
 * - Start frame: 0x04 + 0x01, followed by a 4-byte little-endian file size field.
 * - Data phase: raw file bytes until the file size is complete.
 * - End frame: 0x04 + 0x02 for success or 0x04 + 0x00 for failure.
 *
 * The size field is searched at up to seven offsets after the start frame; the first
 * value within the configured bounds is taken as the file size.
 */
class BleFileDownloadSession(
    private val outputDirectory: File,
    private val listener: FileTransferListener? = null,
    private val startCommand: Byte = 0x04,
    private val startSubCommand: Byte = 0x01,
    private val successSubCommand: Byte = 0x02,
    private val failSubCommand: Byte = 0x00,
    private val minExpectedBytes: Long = 1024L,
    private val maxExpectedBytes: Long = 200L * 1024L * 1024L
) {
    /**
     * Phases follow in declared order; WAIT_END is entered only once received equals expectedSize.
     */
    enum class State {
        SEARCH_START,
        READ_HEADER,
        READ_BODY,
        WAIT_END
    }

    /**
     * Holds bytes not yet consumed, such as a lone trailing 0x04 still waiting for its sub-command
     * byte in the next chunk.
     */
    private val buffer = ByteArrayOutputStream()
    /**
     * Set by finish and cleared only by start, so listener callbacks fire at most once per
     * transfer.
     */
    private val finished = AtomicBoolean(false)

    private var state: State = State.SEARCH_START
    private var expectedSize: Long = 0
    private var received: Long = 0
    private var out: FileOutputStream? = null
    private var outFile: File? = null
    private var fileName: String = "recording.bin"

    /**
     * nextIndex is the index just past the four size bytes, where the file body begins.
     */
    data class ParsedSize(val size: Long, val nextIndex: Int)

    fun start(fileName: String) {
        this.fileName = fileName
        // A transfer still receiving is dropped: its stream is closed and its partial file deleted.
        runCatching { out?.close() }
        outFile?.delete()
        reset()
        finished.set(false)
        listener?.onStarted(fileName)
    }

    /**
     * In READ_BODY a chunk skips the buffer and is written directly; other states append it and
     * re-parse from the buffer.
     */
    fun onBleBytes(chunk: ByteArray) {
        if (finished.get() || chunk.isEmpty()) return
        when (state) {
            State.READ_BODY -> writeBody(chunk)
            else -> {
                buffer.write(chunk)
                parseBuffer()
            }
        }
    }

    fun cancel() {
        finish(success = false, error = IllegalStateException("Transfer cancelled"))
    }

    /**
     * The buffer is drained into a local array and reset first, because writeBody may append to it
     * and re-enter this method.
     */
    private fun parseBuffer() {
        val data = buffer.toByteArray()
        buffer.reset()
        var offset = 0

        while (offset < data.size && !finished.get()) {
            when (state) {
                State.SEARCH_START -> {
                    val next = offset + 1
                    // A frame needs two bytes, so a single trailing byte is kept for the next
                    // call.
                    if (next >= data.size) break
                    if (data[offset] == startCommand && data[next] == startSubCommand) {
                        state = State.READ_HEADER
                        offset += 2
                    } else {
                        offset++
                    }
                }

                State.READ_HEADER -> {
                    // Parsing waits until at least four bytes follow the start frame.
                    if (offset + 4 > data.size) break
                    val parsed = findExpectedSize(data, offset)
                    if (parsed == null) {
                        finish(false, IllegalStateException("Unable to parse BLE download header"))
                        return
                    }
                    expectedSize = parsed.size
                    offset = parsed.nextIndex
                    openFile()
                    received = 0
                    state = State.READ_BODY
                    listener?.onProgress(0, expectedSize)
                }

                State.READ_BODY -> {
                    // writeBody may push any bytes past the file end back into the buffer and
                    // parse them recursively. Setting offset to the end keeps them from being
                    // saved twice.
                    val body = data.copyOfRange(offset, data.size)
                    writeBody(body)
                    offset = data.size
                }

                State.WAIT_END -> {
                    val next = offset + 1
                    if (next >= data.size) break
                    // Bytes that cannot open an end frame are skipped one at a time.
                    if (data[offset] != startCommand) {
                        offset++
                        continue
                    }
                    when (data[next]) {
                        successSubCommand -> {
                            finish(true, null)
                            offset += 2
                        }
                        failSubCommand -> {
                            finish(false, null)
                            offset += 2
                        }
                        else -> offset++
                    }
                }
            }
        }

        if (offset < data.size) {
            buffer.write(data, offset, data.size - offset)
        }
    }

    private fun findExpectedSize(data: ByteArray, startIndex: Int): ParsedSize? {
        // With startIndex 2 and bytes 2..5 reading 5 (below the default minimum of 1024), the
        // window moves to 3..6 and so on, up to seven tries.
        for (offset in 0 until 7) {
            val at = startIndex + offset
            if (at + 4 > data.size) break
            val candidate = readLE(data, at)
            if (candidate in minExpectedBytes..maxExpectedBytes) {
                return ParsedSize(candidate, at + 4)
            }
        }
        return null
    }

    /**
     * Example: bytes 00 10 00 00 give 0x1000, which is 4096.
     */
    private fun readLE(bytes: ByteArray, offset: Int): Long {
        return (bytes[offset].toLong() and 0xFF) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 3].toLong() and 0xFF) shl 24)
    }

    private fun writeBody(chunk: ByteArray) {
        // Example: expectedSize 5000, received 4900 and a 300-byte chunk give needed 100. The
        // other 200 bytes are treated as possible end-frame bytes.
        val needed = min(expectedSize - received, chunk.size.toLong()).toInt()
        out?.write(chunk, 0, needed)
        received += needed
        listener?.onProgress(received, expectedSize)

        if (received == expectedSize) {
            state = State.WAIT_END
            if (needed < chunk.size) {
                buffer.write(chunk, needed, chunk.size - needed)
                parseBuffer()
            }
        }
    }

    /**
     * Any existing file with the same name is replaced.
     */
    private fun openFile() {
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs()
        }
        val file = File(outputDirectory, fileName)
        outFile = file
        if (file.exists()) file.delete()
        out = FileOutputStream(file)
    }

    private fun finish(success: Boolean, error: Throwable?) {
        if (!finished.compareAndSet(false, true)) return

        try {
            out?.flush()
            out?.close()
        } catch (_: Exception) {
        }

        val file = outFile
        // A success end frame is accepted only when the full expected size was written. Otherwise
        // the partial file is deleted, and a null error is replaced by a message with the counts.
        val valid = success && received == expectedSize && expectedSize > 0 && file != null
        if (valid) {
            listener?.onSuccess(file)
        } else {
            file?.delete()
            listener?.onFailure(
                error ?: IllegalStateException(
                    "BLE transfer failed. received=$received expected=$expectedSize success=$success"
                )
            )
        }
        // finished stays set until the next start(), so a later cancel() or chunk finishes nothing.
        reset()
    }

    /**
     * reset does not close the stream or clear finished; finish and start close the stream
     * themselves before calling it.
     */
    private fun reset() {
        buffer.reset()
        state = State.SEARCH_START
        expectedSize = 0
        received = 0
        out = null
        outFile = null
    }
}
