/*
 * Carries GATT lookup preferences: an optional service UUID, plus write and notify characteristic
 * UUID lists defaulting to Bluetooth base UUIDs for short IDs ffe1 to ffe5, with ffe1 and ffe3 in
 * both lists.
 */
package com.prirotia.recording.card.lib.model

data class BleConnectorOptions(
    val preferredServiceUuid: String? = null,
    val preferredWriteCharacteristicUuids: List<String> = listOf(
        "0000ffe3-0000-1000-8000-00805f9b34fb",
        "0000ffe1-0000-1000-8000-00805f9b34fb"
    ),
    val preferredNotifyCharacteristicUuids: List<String> = listOf(
        "0000ffe3-0000-1000-8000-00805f9b34fb",
        "0000ffe2-0000-1000-8000-00805f9b34fb",
        "0000ffe4-0000-1000-8000-00805f9b34fb",
        "0000ffe5-0000-1000-8000-00805f9b34fb",
        "0000ffe1-0000-1000-8000-00805f9b34fb"
    )
)
