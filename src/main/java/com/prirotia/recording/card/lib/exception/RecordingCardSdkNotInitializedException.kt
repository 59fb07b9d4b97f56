package com.prirotia.recording.card.lib.exception

/**
 * Thrown when the SDK is used before initialize(context, config) is called.
 */
public class RecordingCardSdkNotInitializedException(
    message: String,
) : IllegalStateException(message)
