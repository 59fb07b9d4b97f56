/*
 * Registers a Flutter plugin that opens the "native_handler" method channel when attached to an
 * engine and sends its calls to a NativeHandlerMethodHandler built from the application context
 * and the channel itself.
 */
package com.melleria.plugin.native_handler

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class NativeHandlerPlugin : FlutterPlugin {

    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "native_handler").apply {
                // Inside apply, this is the new channel, so the handler is given the same channel
                // it serves.
                setMethodCallHandler(
                    NativeHandlerMethodHandler(
                        flutterPluginBinding.applicationContext,
                        this
                    )
                )
            }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the field keeps the old channel until the next attach
        // replaces it.
        channel.setMethodCallHandler(null)
    }
}
