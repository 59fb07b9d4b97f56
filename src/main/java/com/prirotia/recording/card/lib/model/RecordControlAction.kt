/*
 * Maps record actions to protocol integers; START_NEW, CONTINUE and START all send 1, so the value
 * alone cannot tell them apart.
 */
package com.prirotia.recording.card.lib.model

enum class RecordControlAction(val protocolValue: Int) {
    START_NEW(1),
    STOP(0),
    CONTINUE(1),
    START(1),
    PAUSE(2)
}
