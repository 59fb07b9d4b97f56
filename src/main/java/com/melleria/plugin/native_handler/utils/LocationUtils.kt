package com.melleria.plugin.native_handler.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import kotlin.jvm.JvmStatic

/**
 * Reads the GPS provider's state and its last fix; no location updates are requested.
 */
object LocationUtils {
    private fun locationManager(context: Context): LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @JvmStatic
    fun isProviderEnabled(context: Context): Boolean {
        return locationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * The GPS provider's last fix, or null when it has none.
     */
    @SuppressLint("MissingPermission")
    @JvmStatic
    fun getLastKnownLocation(context: Context): Location? {
        return locationManager(context).getLastKnownLocation(LocationManager.GPS_PROVIDER)
    }
}
