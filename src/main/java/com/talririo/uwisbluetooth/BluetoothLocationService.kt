package com.talririo.uwisbluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Falls back to the MAC address if the name is null, the permission is missing, or reading it
 * throws.
 */
private fun Context.nameOrAddressSafe(d: BluetoothDevice): String {
    // On 12+, reading the name requires BLUETOOTH_CONNECT
    val canReadName = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ||
            (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED)
    return if (canReadName) {
        try {
            d.name ?: d.address
        } catch (_: SecurityException) {
            d.address
        }
    } else d.address
}
