/*
 * Signals a timed-out recording file list request as an IllegalStateException.
 */
package com.prirotia.recording.card.lib.exception

public class RecordingFileListTimeoutException(message: String) : IllegalStateException(message)
