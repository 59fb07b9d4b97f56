/*
 * Adds four plugins to the engine's plugin registry in a fixed order: recording card SDK, log
 * collector, Bluetooth manager and native handler. Each add sits in its own try block. A plugin
 * whose constructor or registration throws is logged with its name and class, and the plugins
 * after it are still added.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine; FlutterActivity calls it from configureFlutterEngine.
 */
public final class GeneratedPluginRegistrant {
  /**
   * Tag for the Android log entries written when a plugin fails to register.
   */
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.prirotia.recording_card_sdk.RecordingCardSdkPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin recording_card_sdk, com.prirotia.recording_card_sdk.RecordingCardSdkPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.log_collector.LogCollectorPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin log_collector, com.example.log_collector.LogCollectorPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.pelvolin.bluetoothmanager.plugin.BluetoothManager());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin bluetooth_manager, com.pelvolin.bluetoothmanager.plugin.BluetoothManager", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.melleria.plugin.native_handler.NativeHandlerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin native_handler, com.melleria.plugin.native_handler.NativeHandlerPlugin", e);
    }
  }
}
