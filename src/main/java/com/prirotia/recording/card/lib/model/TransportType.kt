/*
 * Enumerates the three transport kinds: BLE, WIFI and HYBRID.
 */
package com.prirotia.recording.card.lib.model

enum class TransportType {
  BLE,
  WIFI,
  HYBRID
}
