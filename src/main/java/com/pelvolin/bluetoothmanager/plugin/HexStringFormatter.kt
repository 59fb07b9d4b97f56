/*
 * Formats a byte as two uppercase hex digits; masking turns -1 into "FF".
 */
package com.pelvolin.bluetoothmanager.plugin

/**
 * 将字节格式化为两位十六进制字符串
 */
internal object HexStringFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        return String.format("%02X", (b.toInt() and 0xFF))
    }
}
