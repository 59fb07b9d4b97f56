/*
 * Codec that sends a command's payload bytes unchanged and wraps any received bytes in a
 * successful response with code 0, echoing the given request id.
 */
package com.prirotia.recording.card.lib.protocol

class PassthroughProtocolCodec : RecordingCardProtocolCodec {
    override fun encode(command: RecordingCommand): ByteArray = command.payload

    override fun decode(payload: ByteArray, requestId: String?): RecordingResponse {
        return RecordingResponse(
            requestId = requestId,
            success = true,
            code = 0,
            message = "Decoded by PassthroughProtocolCodec",
            payload = payload
        )
    }
}
