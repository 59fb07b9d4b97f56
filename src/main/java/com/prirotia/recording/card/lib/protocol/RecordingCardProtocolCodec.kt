/*
 * Contract for turning commands into bytes and received bytes into responses.
 */
package com.prirotia.recording.card.lib.protocol

interface RecordingCardProtocolCodec {
    fun encode(command: RecordingCommand): ByteArray
    fun decode(payload: ByteArray, requestId: String? = null): RecordingResponse
}
