/*
 * Feeds positions into Android's GPS provider through a test provider, so apps reading GPS get
 * these fixes. The shared enabled flag gates every update: start sets it only when registration
 * succeeds, and stop or any failure clears it. NMEA messages enter through
 * setLocationFromNMEAMessage, which builds a Location and passes it to setLocation.
 */
package com.talririo.uwisbluetooth

import android.app.AppOpsManager
import android.content.Context
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Process
import android.os.SystemClock

class LocationMocker(private val context: Context) {
    private var enabled: Boolean = false
    private val lm: LocationManager = context.getSystemService(LocationManager::class.java)
    private val provider: String = LocationManager.GPS_PROVIDER

    private fun mockLocationsAllowed(): Boolean {
        return try {
            val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // MODE_ALLOWED means this app is the one selected for mock locations; any other mode
            // makes start leave the mocker disabled.
            val mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.packageName)
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: SecurityException) {
            false
        }
    }

    fun start() {
        if (!mockLocationsAllowed()) {
            enabled = false
            return
        }

        try {
            // Removing a leftover provider first lets addTestProvider succeed on a repeated start;
            // failures are ignored since no provider may exist yet.
            runCatching { lm.setTestProviderEnabled(provider, false) }
            runCatching { lm.removeTestProvider(provider) }

            lm.addTestProvider(
                    provider,
                    false, // requiresNetwork
                    false, // requiresSatellite
                    false, // requiresCell
                    false, // hasMonetaryCost
                    true,  // supportsAltitude
                    true,  // supportsSpeed
                    true,  // supportsBearing
                    powerUsageLow(),
                    accuracyFine()
            )

            // Explicitly enable the mock provider
            lm.setTestProviderEnabled(provider, true)

            enabled = true
        } catch (_: Throwable) {
            enabled = false
        }
    }

    fun stop() {
        try {
            if (enabled) {
                lm.setTestProviderEnabled(provider, false)
            }
            // Removal runs even when not enabled, clearing a provider left by a half-finished
            // start; errors are swallowed and the flag resets regardless.
            lm.removeTestProvider(provider)
        } catch (_: Throwable) {
        } finally {
            enabled = false
        }
    }

    fun setLocation(loc: Location) {
        if (!enabled) return

        // setTestProviderLocation needs a complete fix, so the copy gets the current time, a
        // realtime stamp if unset, this provider's name and 2.5 m accuracy when none is set.
        val mock = Location(loc).apply {
            time = System.currentTimeMillis()
            if (elapsedRealtimeNanos == 0L) elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            this.provider = this@LocationMocker.provider
            if (!hasAccuracy()) accuracy = 2.5f
        }

        try {
            lm.setTestProviderLocation(provider, mock)
        } catch (_: Throwable) {
        }
    }

    fun setLocationFromNMEAMessage(msg: NMEAMessage) {
        // Only GGA messages update the location; other types, and GGA fixes lacking latitude or
        // longitude, are ignored.
        if (msg is GGAMessage) {
            val lat = msg.latitude ?: return
            val lon = msg.longitude ?: return

            val loc = Location(provider).apply {
                latitude = lat
                longitude = lon
                msg.altitude?.let { altitude = it }
                // HDOP is used as accuracy in metres, floored at 1: an HDOP of 0.8 gives 1.0, and
                // 1.6 stays 1.6.
                msg.hdop?.let { accuracy = it.toFloat().coerceAtLeast(1f) }
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }

            setLocation(loc)
        }
    }
}

private fun powerUsageLow(): Int = Criteria.POWER_LOW
private fun accuracyFine(): Int = Criteria.ACCURACY_FINE
