package com.talririo.uwisbluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * RFCOMM-based implementation of [BluetoothConnection].
 *
 * Socket operations are skipped when `BLUETOOTH_CONNECT` is missing on Android 12+ (API 31).
 * Uses the Serial Port Profile UUID via `createRfcommSocketToServiceRecord(SPP_UUID)`.
 */
class BluetoothSocketConnection(
    private val listener: BluetoothConnection.ConnectionListener,
    private val context: Context
) : BluetoothConnection {

    companion object {
        // Bluetooth SPP (Serial Port Profile) UUID — standard for RFCOMM serial-style links.
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    private var socket: BluetoothSocket? = null

    override var isConnected: Boolean = false
        private set

    override fun connect(device: BluetoothDevice) {
        // A live previous connection reports onDisconnected before onConnecting for the new
        // device.
        close()
        // Called synchronously on the caller's thread; the other callbacks are posted to the main
        // looper.
        listener.onConnecting(device)

        if (!hasBtConnect()) {
            // Posted, so the failure always arrives after onConnecting, on the main thread.
            Handler(Looper.getMainLooper()).post { listener.onConnectionFailed(device) }
            return
        }

        // Create the RFCOMM socket now; blocking connect happens on a worker thread
        val created = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID)
        } catch (_: SecurityException) {
            Handler(Looper.getMainLooper()).post { listener.onConnectionFailed(device) }
            return
        } catch (_: IOException) {
            Handler(Looper.getMainLooper()).post { listener.onConnectionFailed(device) }
            return
        }
        socket = created

        // BluetoothSocket.connect() blocks, so it must not run on the main thread.
        thread(name = "RFCOMM-Connect") {
            // Re-read here because close() or a newer connect() may have replaced this attempt's
            // socket before this thread started.
            val sock = created.takeIf { it === socket } ?: run {
                Handler(Looper.getMainLooper()).post { listener.onConnectionFailed(device) }
                return@thread
            }
            try {
                sock.connect()
            } catch (_: SecurityException) {
                // Clearing the socket first means device throws once the failure is delivered. A
                // newer connect() may hold the field by now, so only this attempt's socket is cleared.
                if (socket === sock) safeCloseSocket()
                Handler(Looper.getMainLooper()).post { listener.onConnectionFailed(device) }
                return@thread
            } catch (_: IOException) {
                if (socket === sock) safeCloseSocket()
                Handler(Looper.getMainLooper()).post { listener.onConnectionFailed(device) }
                return@thread
            }

            // Set on the worker thread before onConnected is posted. A close() that took the socket as
            // connect() returned counts as the failure it would have caused a moment earlier.
            if (socket !== sock) {
                Handler(Looper.getMainLooper()).post { listener.onConnectionFailed(device) }
                return@thread
            }
            isConnected = true
            Handler(Looper.getMainLooper()).post { listener.onConnected(device) }
        }
    }

    override fun close() {
        val remote = safeRemoteDevice()
        // Runs even when not connected; closing the socket aborts a blocking connect() on the
        // worker thread. It runs first, since the listener may connect anew.
        safeCloseSocket()
        // Only a connection that had succeeded reports onDisconnected; an attempt still in
        // progress does not.
        if (isConnected) {
            isConnected = false
            // If connection was live, let UI know we’re disconnected
            remote?.let { dev -> runCatching { listener.onDisconnected(dev) } }
                ?: run { runCatching { listener.onDisconnected(BluetoothAdapterShim.nullDevice()) } }
        }
    }

    override val device: BluetoothDevice
        get() {
            // Readable while the connection is still being set up, because the socket exists
            // before connect() finishes.
            val s = socket ?: throw IllegalStateException("Connection not active")
            if (!hasBtConnect()) throw IllegalStateException("Missing BLUETOOTH_CONNECT permission")
            return try {
                s.remoteDevice
            } catch (e: SecurityException) {
                throw IllegalStateException("Missing BLUETOOTH_CONNECT permission", e)
            }
        }

    // Returns the connected socket's input stream
    fun getInputStream(): InputStream {
        if (!isConnected) throw IllegalStateException("Connection not active")
        // Guarded by isConnected instead of by checking the socket.
        return socket!!.inputStream
    }

    // Returns the connected socket's output stream
    @Throws(IOException::class)
    fun getOutputStream(): OutputStream {
        if (!isConnected) throw IllegalStateException("Connection not active")
        return socket!!.outputStream
    }


    // -------- Helpers --------

    private fun hasBtConnect(): Boolean {
        // BLUETOOTH_CONNECT is required on Android 12+ for socket/connect/disconnect.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * Safely close the current socket, tolerating missing permissions and IO/permission exceptions.
     */
    private fun safeCloseSocket() {
        val s = socket ?: return
        // Cleared before closing, so a second call returns at once.
        socket = null
        try {
            // Close errors are ignored because the reference has already been dropped.
            if (hasBtConnect()) s.close()
        } catch (_: SecurityException) {
        } catch (_: IOException) {
        }
    }

    /**
     * Returns null instead of throwing, so close() can call it without handling errors.
     */
    private fun safeRemoteDevice(): BluetoothDevice? {
        val s = socket ?: return null
        if (!hasBtConnect()) return null
        return try {
            s.remoteDevice
        } catch (_: SecurityException) {
            null
        }
    }
}
