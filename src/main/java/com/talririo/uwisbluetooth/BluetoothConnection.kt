package com.talririo.uwisbluetooth

import android.bluetooth.BluetoothDevice

/**
 * Abstraction for a Bluetooth RFCOMM client connection.
 */
interface BluetoothConnection {

    /**
     * Establishes an outbound RFCOMM connection to [device] and returns immediately.
     * Progress and state changes are delivered via the registered listener callbacks.
     */
    fun connect(device: BluetoothDevice)

    /** Closes the current connection if one exists. */
    fun close()

    /** Indicates whether the socket is currently connected. */
    val isConnected: Boolean

    /**
     * The peer [BluetoothDevice] for the current connection.
     * @throws IllegalStateException if no active connection exists.
     */
    val device: BluetoothDevice

    /**
     * Receives connection progress and error notifications.
     */
    interface ConnectionListener {
        /** A connection attempt has started for [device]. */
        fun onConnecting(device: BluetoothDevice)

        /** A connection to [device] has been established. */
        fun onConnected(device: BluetoothDevice)

        /** Connection attempt to [device] failed. */
        fun onConnectionFailed(device: BluetoothDevice)

        /** An established connection to [device] was closed. */
        fun onDisconnected(device: BluetoothDevice)
    }
}
