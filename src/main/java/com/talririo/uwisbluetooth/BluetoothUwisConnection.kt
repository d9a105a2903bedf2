/*
 * Runs a serial-style Bluetooth LE link to one peripheral. connect() opens a GATT client, the
 * callback discovers services and turns on TX notifications, and each notification is parsed into
 * UWISData and put on a queue for consumers. sendFrame, sendSimpleFrame and sendSimpleAck build
 * command frames and write them to the RX characteristic. The top-level helpers choose between two
 * sets of service and characteristic UUIDs by whether the device name starts with "UWIS", and
 * store the choice in shared top-level vars that every call rewrites before its lookup. A Timer
 * gives each connect attempt a five-second limit.
 */
package com.talririo.uwisbluetooth

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.experimental.xor

/**
 * These are defaults until enableTxNotification or writeRxCharacteristic overwrite them. Being
 * mutable top-level vars, they are shared by every connection in the process.
 */
var RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
var RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
var TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
/**
 * CCCD is the standard Client Characteristic Configuration descriptor, and both branches below
 * assign it the same value.
 */
var CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

/**
 * Reads the name with no permission precheck. A SecurityException or a null name yields false.
 */
@SuppressLint("MissingPermission")
private fun BluetoothGatt.isUwisSafe(): Boolean {
   return try {
      device.name?.startsWith("UWIS") == true
   } catch (e: SecurityException) {
      false
   }
}

/**
 * Below API 31 there is no BLUETOOTH_CONNECT runtime permission, so the check passes; from 31 on
 * it must be granted.
 */
private fun hasBtConnect(ctx: Context): Boolean =
   Build.VERSION.SDK_INT < 31 ||
      ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.BLUETOOTH_CONNECT) ==
      PackageManager.PERMISSION_GRANTED

/**
 * Returns null both when the permission is missing and when the read throws, so an unreadable name
 * counts as a non-UWIS device.
 */
@SuppressLint("MissingPermission")
private fun BluetoothDevice.safeName(ctx: Context): String? {
   return try {
      if (hasBtConnect(ctx)) name else null
   } catch (e: SecurityException) {
      null
   }
}

/**
 * Only a name beginning with "UWIS" selects the first UUID set; a null or any other name selects
 * the second.
 */
private fun BluetoothGatt.isUwisSafe(ctx: Context): Boolean =
   device.safeName(ctx)?.startsWith("UWIS") == true

// Picks the UART service UUIDs for the connected device type, then enables TX notifications
@SuppressLint("MissingPermission")
fun BluetoothGatt.enableTxNotification(ctx: Context) {
   if (!hasBtConnect(ctx)) return
   // The shared vars are reassigned on every call, so UUIDs chosen for a device of the other type
   // are not reused.
   if (isUwisSafe(ctx)) {
      RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
      RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
      TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
      CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
   } else {
      RX_SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455")
      RX_CHAR_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3")
      TX_CHAR_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616")
      CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
   }
   val rxService: BluetoothGattService? = try {
      getService(RX_SERVICE_UUID)
   } catch (e: SecurityException) {
      null
   }
   // A missing service, characteristic or descriptor ends the call quietly, and no error reaches
   // the caller.
   if (rxService == null) return
   val txChar: BluetoothGattCharacteristic? = try {
      rxService.getCharacteristic(TX_CHAR_UUID)
   } catch (e: SecurityException) {
      null
   }
   if (txChar == null) return
   // setCharacteristicNotification only routes notifications locally to onCharacteristicChanged.
   // The CCCD write below is what asks the peripheral to send them.
   try {
      setCharacteristicNotification(txChar, true)
   } catch (e: SecurityException) {
      return
   }
   try {
      val cccdDescriptor = txChar.getDescriptor(CCCD) ?: return
      cccdDescriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
      writeDescriptor(cccdDescriptor)
   } catch (e: SecurityException) {
   }
}

// Picks the UART service UUIDs for the connected device type, then writes the bytes to RX
@SuppressLint("MissingPermission")
fun BluetoothGatt.writeRxCharacteristic(ctx: Context, bytes: ByteArray) {
   if (!hasBtConnect(ctx)) return
   if (isUwisSafe(ctx)) {
      RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
      RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
      TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
      CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
   } else {
      RX_SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455")
      RX_CHAR_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3")
      TX_CHAR_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616")
      CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
   }
   val rxService: BluetoothGattService? = try {
      getService(RX_SERVICE_UUID)
   } catch (e: SecurityException) {
      null
   }
   if (rxService == null) return
   val rxChar: BluetoothGattCharacteristic? = try {
      rxService.getCharacteristic(RX_CHAR_UUID)
   } catch (e: SecurityException) {
      null
   }
   if (rxChar == null) return
   try {
      // writeCharacteristic only starts the write, and its boolean result is not inspected here.
      rxChar.value = bytes
      writeCharacteristic(rxChar)
   } catch (e: SecurityException) {
   }
}

/**
 * Implements BluetoothConnection for one GATT link at a time. The given Service also serves as the
 * Context for permission checks and for connectGatt.
 */
class BluetoothUwisConnection(
   private val listener: BluetoothConnection.ConnectionListener,
   private val service: Service
) : BluetoothConnection {

   companion object {
      private const val TAG: String = "VMERCON/BGC"
      /**
       * Milliseconds before a connect attempt that has not reached STATE_CONNECTED is abandoned.
       */
      private const val CONNECTION_TIMEOUT = 5000L
   }

   /**
    * connect() reassigns this on each call. The timeout task and the disconnect branch compare
    * against it to tell the current attempt from a replaced one.
    */
   private lateinit var gatt: BluetoothGatt
   private var connected = false
   /**
    * connectionSucceeded is reset per attempt and read only by the timeout task. connected gates
    * close() and device.
    */
   private var connectionSucceeded = false
   /**
    * Sequence byte for UWIS frames. Byte increment wraps from 127 to -128 (0x7F to 0x80), so it
    * cycles through all 256 values.
    */
   private var counter:Byte=0

   private val gattCallback = object : BluetoothGattCallback() {
       override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
           if (newState == BluetoothProfile.STATE_CONNECTED) {
               // Listener calls are posted to the main looper because GATT callbacks arrive on a
               // binder thread. The flags are set first, so device is readable when onConnected runs.
               connected = true
               connectionSucceeded=true
               Handler(Looper.getMainLooper()).post { listener.onConnected(device) }
               // Without the permission, discovery is skipped and notifications are never enabled,
               // even though onConnected has already been posted.
               if (Build.VERSION.SDK_INT >= 31 &&
                   ContextCompat.checkSelfPermission(service, android.Manifest.permission.BLUETOOTH_CONNECT)
                   != PackageManager.PERMISSION_GRANTED) {
                   return
               }
               try {
                   gatt.discoverServices()
               } catch (e: SecurityException) {
                   // Thrown without the Bluetooth permission; discovery is then skipped
               }
           } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == this@BluetoothUwisConnection.gatt) {
               // The peripheral dropped the link: close() releases the GATT and tells the listener.
               Handler(Looper.getMainLooper()).post { close() }
           }
       }

       // status is not checked. enableTxNotification returns quietly if the expected service is
       // absent.
       override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
           gatt.enableTxNotification(service)
       }

       override fun onCharacteristicChanged(
           gatt: BluetoothGatt,
           characteristic: BluetoothGattCharacteristic
       ) {
           // value holds the bytes of this notification, which handleUwisData parses.
           val data = characteristic.value
           handleUwisData(data!!)
       }
   }

   // Received UWISData sent from the connected device
   val queue = LinkedBlockingQueue<UWISData>()

   /**
    * Frames for which UWISData.fromData returns null are dropped. The queue is unbounded, so add
    * never blocks.
    */
   private fun handleUwisData(txValue: ByteArray) {
       val data = UWISData.fromData(txValue)
       if (data != null) {
           queue.add(data)
       }
   }

   /**
    * Keeps the low 8 bits. For example, 300 (0x12C) becomes 0x2C, and 200 becomes the byte -56
    * (0xC8).
    */
   private fun u8(v: Int) = (v and 0xFF).toByte()

   /**
    * Uses the same name test as the top-level helpers, on the current gatt. The send methods use
    * it to pick the frame layout, while writeRxCharacteristic makes its own test to pick the
    * UUIDs.
    */
   @SuppressLint("MissingPermission")
   private fun isUwis(): Boolean {
       return try {
           gatt.device.name?.startsWith("UWIS") == true
       } catch (e: SecurityException) {
           false
       }
   }

   @SuppressLint("MissingPermission")
   override fun connect(device: BluetoothDevice) {
       // If a connection is active, close it first
       close()
       listener.onConnecting(device)
       if (Build.VERSION.SDK_INT >= 31 &&
           ContextCompat.checkSelfPermission(service, android.Manifest.permission.BLUETOOTH_CONNECT)
           != PackageManager.PERMISSION_GRANTED) {
           Handler(Looper.getMainLooper()).post { listener.onConnectionFailed(device) }
           return
       }
       // Reset here so that this attempt's timeout sees only a connection reported after this
       // point.
       connectionSucceeded = false
       try {
           gatt = device.connectGatt(service, false, gattCallback)
       } catch (e: SecurityException) {
           Handler(Looper.getMainLooper()).post { listener.onConnectionFailed(device) }
           return
       }
       // Monitor connection. If connection is not established in a reasonable amount of time,
       // announce the connectionFailed() event via the listener. An attempt that a newer connect()
       // has replaced only has its own GATT closed. Cancelling the timer ends its thread.
       val attempt = gatt
       // The 1000 ms period never takes effect, because the task cancels its timer on its first
       // run, so it runs once after CONNECTION_TIMEOUT.
       val timer = Timer()
       timer.schedule(object : TimerTask() {
           override fun run() {
               timer.cancel()
               // This is a reference comparison. If a later connect() replaced gatt within the
               // window, this attempt's GATT is closed without telling the listener.
               if (attempt !== gatt) {
                   attempt.close()
               } else if (!connectionSucceeded) {
                   // The current attempt did not reach STATE_CONNECTED in time, so its GATT is
                   // released and the failure is reported.
                   gatt.close()
                   Handler(Looper.getMainLooper()).post { listener.onConnectionFailed(device) }
               }
           }
       },CONNECTION_TIMEOUT, 1000)
   }

   override fun close() {
       // This does nothing unless a connection was reported. The GATT is closed before the
       // listener hears onDisconnected, since the listener may connect anew.
       if (isConnected) {
           connected = false
           safeCloseGatt()
           listener.onDisconnected(gatt.device)
       }
   }

   @SuppressLint("MissingPermission")
   private fun safeCloseGatt() {
       try {
           // Without the permission, the GATT is left open, and exceptions are ignored.
           if (Build.VERSION.SDK_INT < 31 ||
               ContextCompat.checkSelfPermission(service, android.Manifest.permission.BLUETOOTH_CONNECT)
               == PackageManager.PERMISSION_GRANTED) {
               gatt.close()
           }
       } catch (e: SecurityException) {
           // ignore
       }
   }

   override val isConnected: Boolean get() = connected

   /**
    * Throws when not connected, so callers check isConnected first. connected becomes true before
    * onConnected is posted.
    */
   override val device: BluetoothDevice get() {
       if (isConnected) {
           return gatt.device
       } else {
           throw IllegalStateException("Connection not active")
       }
   }

   // Sends a command frame: UWIS frame for UWIS devices, otherwise [5E, C, P, XOR, 5F]
   fun sendFrame(command: Int, payload: Int) {
       // Example: command 0x12 and payload 0x34 give checksum 0x26 and the non-UWIS frame 5E 12 34
       // 26 5F.
       val C = u8(command)
       val P = u8(payload)
       val checksum=xorSum(C, P)
       // Decided per call. If the name cannot be read, the non-UWIS layout is used.
       val uwis = isUwis()

       if (uwis) {
           // UWIS/BLE frame: [BE, BA, CNT, C, P, 2A, CA, FE]
           gatt.writeRxCharacteristic( service, byteArrayOf(
               0xBE.toByte(), 0xBA.toByte(), counter++,
               C, P, 0x2A,
               0xCA.toByte(), 0xFE.toByte()
           ))
       } else {
           gatt.writeRxCharacteristic(service, byteArrayOf(0x5E, C, P, checksum, 0x5F))
       }
   }

   /**
    * The non-UWIS form has four bytes, with the command byte sent twice in place of payload and
    * checksum. The UWIS form uses payload 0.
    */
   fun sendSimpleFrame(command: Int) {
      val C = u8(command)
      val uwis = isUwis()

      if (uwis) {
         // UWIS/BLE frame: [BE, BA, CNT, C, 00, 2A, CA, FE]
         gatt.writeRxCharacteristic( service, byteArrayOf(
            0xBE.toByte(), 0xBA.toByte(), counter++,
            C, 0.toByte(), 0x2A,
            0xCA.toByte(), 0xFE.toByte()
         ))
      } else {
         gatt.writeRxCharacteristic(service, byteArrayOf(0x5E, C, C, 0x5F))
      }
   }

   /**
    * The payload is fixed at 1. For example, command 0x12 gives checksum 0x13 and the frame 5E 12
    * 01 13 5F.
    */
   fun sendSimpleAck(command: Int) {
      val C = u8(command)
      val checksum=xorSum(C, 1)
      val uwis = isUwis()

      if (uwis) {
         // UWIS/BLE frame: [BE, BA, CNT, C, 01, 2A, CA, FE]
         gatt.writeRxCharacteristic( service, byteArrayOf(
            0xBE.toByte(), 0xBA.toByte(), counter++,
            C, 1, 0x2A,
            0xCA.toByte(), 0xFE.toByte()
         ))
      } else {
         gatt.writeRxCharacteristic(service, byteArrayOf(0x5E, C, 1, checksum, 0x5F))
      }
   }

   /**
    * A byte-wise XOR, so operand order does not matter and XOR with 0 leaves the other byte
    * unchanged.
    */
   fun xorSum(A:Byte,B:Byte):Byte
   {
      return (A xor B)
   }
}
