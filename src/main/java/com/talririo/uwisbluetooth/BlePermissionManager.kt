package com.talririo.uwisbluetooth

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Manages runtime permissions required for Bluetooth (BLE scanning and RFCOMM sockets).
 *
 * Results of a permission request are delivered through [onResult].
 */
class BlePermissionManager(
    private val activity: ComponentActivity,
    private val onResult: (granted: Boolean) -> Unit
) {
    /**
     * Must be created before the activity reaches STARTED, which is when AndroidX permits
     * registerForActivityResult, so build this during activity setup.
     */
    private val requestLauncher =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants: Map<String, Boolean> ->
            val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31+: CONNECT + SCAN, plus fine location
                val hasConnect = grants[Manifest.permission.BLUETOOTH_CONNECT] == true
                val hasScan = grants[Manifest.permission.BLUETOOTH_SCAN] == true
                // Fine location, as hasBlePermissions requires; approximate location alone counts as
                // denied.
                val hasLocation = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
                // A cancelled request gives an empty map; every lookup is then null, and "== true"
                // treats that as denied.
                hasConnect && hasScan && hasLocation
            } else {
                // API ≤30: location (fine or coarse) is enough
                val hasFine = grants[Manifest.permission.ACCESS_FINE_LOCATION] == true
                val hasCoarse = grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                hasFine || hasCoarse
            }
            onResult(ok)
        }

    /**
     * On API 31+ this check needs fine location specifically, not coarse.
     */
    fun hasBlePermissions(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+: runtime perms + fine location
            has(Manifest.permission.BLUETOOTH_CONNECT) &&
                    has(Manifest.permission.BLUETOOTH_SCAN) &&
                    has(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            // API ≤30: location needed for scanning
            has(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    has(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    fun requestBlePermissions() {
        // Already granted: onResult(true) fires synchronously and no dialog is shown.
        if (hasBlePermissions()) {
            onResult(true); return
        }

        // Both location permissions are listed so the user can choose approximate location.
        val perms = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Modern perms on API 31+ for connect/scan
                add(Manifest.permission.BLUETOOTH_CONNECT)
                add(Manifest.permission.BLUETOOTH_SCAN)
            }
            // Location permissions are requested on every API level
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }.toTypedArray()

        requestLauncher.launch(perms)
    }

    private fun has(p: String): Boolean =
        ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED
}
