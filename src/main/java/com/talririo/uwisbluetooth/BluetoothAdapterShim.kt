/*
 * Its single function never returns a device; every call throws UnsupportedOperationException.
 */
package com.talririo.uwisbluetooth

import android.bluetooth.BluetoothDevice

internal object BluetoothAdapterShim {
    fun nullDevice(): BluetoothDevice =
        throw UnsupportedOperationException("No device info available without BLUETOOTH_CONNECT permission")
}
