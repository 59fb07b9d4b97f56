package com.prirotia.recording.card.lib.protocol

import unnamed.ox0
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
) : ox0(port) {

    override fun serve(session: k): m {
        // The leading slash is dropped before comparing. For example, "/fw.bin" matches a file
        // named "fw.bin".
        val requestedName = session.c().removePrefix("/")
        if (requestedName != file.name) {
            return ox0.newFixedLengthResponse(
                ox0.m.d.NOT_FOUND,
                "text/plain",
                "Not Found"
            )
        }

        val response = ox0.newFixedLengthResponse(
            m.d.OK,
            "application/octet-stream",
            FileInputStream(file),
            file.length()
        )
        // The Content-Length header is set from the same file.length() that was passed as the
        // stream length.
        response.b("Content-Length", file.length().toString())
        return response
    }
}
