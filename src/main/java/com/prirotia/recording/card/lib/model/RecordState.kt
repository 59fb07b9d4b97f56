/*
 * Maps recording states to their integer protocol codes.
 */
package com.prirotia.recording.card.lib.model

enum class RecordState(val protocolValue: Int) {
    NONE(0x00),
    RECORDING(0x01),
    PAUSED(0x02);

    companion object {
        /**
         * Codes outside 0x00 to 0x02 return null.
         */
        fun fromProtocolValue(value: Int): RecordState? = entries.firstOrNull { it.protocolValue == value }
    }
}
