/*
 * Reports a failed record control, keeping the action, a RecordState and the raw payload; it
 * extends IllegalStateException.
 */
package com.prirotia.recording.card.lib.exception

import com.prirotia.recording.card.lib.model.RecordControlAction
import com.prirotia.recording.card.lib.model.RecordState

public class RecordControlFailedException(
    message: String,
    public val action: RecordControlAction,
    public val state: RecordState,
    public val rawPayload: ByteArray,
) : IllegalStateException(message)
