package com.prirotia.recording.card.lib.protocol

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/**
 * Single-file HTTP server.
 *
 * Only a request for the exact file name is served; any other path gets a 404. The
 * response is streamed with an explicit Content-Length.
 */
class OtaSingleFileHttpServer(
    port: Int,
    private val file: File
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        // The leading slash is dropped before comparing. For example, "/fw.bin" matches a file
        // named "fw.bin".
        val requestedName = session.uri.removePrefix("/")
        if (requestedName != file.name) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.NOT_FOUND,
                "text/plain",
                "Not Found"
            )
        }

        val response = NanoHTTPD.newFixedLengthResponse(
            Response.Status.OK,
            "application/octet-stream",
            FileInputStream(file),
            file.length()
        )
        // The Content-Length header is set from the same file.length() that was passed as the
        // stream length.
        response.addHeader("Content-Length", file.length().toString())
        return response
    }
}
