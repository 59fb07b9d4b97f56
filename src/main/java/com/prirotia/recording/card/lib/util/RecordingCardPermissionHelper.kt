/*
 * Builds the permission list suggested for this library, choosing the Bluetooth permissions by
 * Android API level.
 */
package com.prirotia.recording.card.lib.util

import android.Manifest
import android.os.Build

object RecordingCardPermissionHelper {
    fun getRecommendedPermissions(): List<String> {
        val permissions = mutableListOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // On API 31 and above, the scan and connect permissions replace the legacy BLUETOOTH and
        // BLUETOOTH_ADMIN pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions += Manifest.permission.BLUETOOTH_SCAN
            permissions += Manifest.permission.BLUETOOTH_CONNECT
        } else {
            permissions += Manifest.permission.BLUETOOTH
            permissions += Manifest.permission.BLUETOOTH_ADMIN
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissions += Manifest.permission.FOREGROUND_SERVICE
        }

        // distinct drops duplicates and keeps first-seen order.
        return permissions.distinct()
    }
}
