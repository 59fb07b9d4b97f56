/*
 * Pairs each recording mode with its protocol value for lookup.
 */
package com.prirotia.recording.card.lib.model

/**
 * 录音模式查询/切换相关的公共模型。
 */
enum class RecordingMode(val protocolValue: Int) {
  LOCAL(0x01),
  STREAMING(0x10);

  companion object {
    /**
     * Scans entries in order; any value other than 0x01 or 0x10 yields null.
     */
    fun fromProtocolValue(value: Int): RecordingMode? {
      return entries.firstOrNull { it.protocolValue == value }
    }
  }
}
