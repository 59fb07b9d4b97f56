/*
 * Removes the AC CA header from a packet, keeping the opcode and the declared payload.
 */
package com.prirotia.recording.card.lib.util

object PacketUtils {

    /**
     * 解封装标准层：如果发现 AC CA 头部，返回命令字节加上按长度字段截取的 Payload。
     * 若不是这种结构，则原样返回。
     */
    fun unwrapFrame(raw: ByteArray): ByteArray {
        if (raw.size >= 4) {
            val b0 = raw[0].toInt() and 0xFF
            val b1 = raw[1].toInt() and 0xFF
            if (b0 == 0xAC && b1 == 0xCA) {
                val cmdOpcode = raw[2]
                val len = raw[3].toInt() and 0xFF
                // Clamping to raw.size tolerates short frames: with header AC CA 05 0A followed by
                // only 2 bytes, the result is 05 plus those 2 bytes.
                val safeEndPos = (4 + len).coerceAtMost(raw.size)
                return byteArrayOf(cmdOpcode) + (if (safeEndPos > 4) raw.copyOfRange(4, safeEndPos) else ByteArray(0))
            }
        }
        return raw
    }
}
