/*
 * End-to-end Robolectric tests of the diving-unit path over Bluetooth LE. connect() starts the
 * service through TestHost, gives the shadow GATT a service with a notifying TX characteristic and
 * a writable RX characteristic, and reports the link as up. notify() then feeds frames as unit
 * notifications. The tests check the mock location, notification, screen and the broadcasts a
 * listening receiver gets, and the frames written back for descriptions and command broadcasts.
 * They also cover the shorter frames of a second unit kind and the reconnection of a lost link.
 * connect() must run before notify() and written().
 */
package com.talririo.uwisbluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import com.talririo.uwisbluetooth.TestHost.app
import com.talririo.uwisbluetooth.TestHost.frame
import com.talririo.uwisbluetooth.TestHost.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLocationManager::class])
class UwisTest {
    private lateinit var gatt: BluetoothGatt
    private lateinit var tx: BluetoothGattCharacteristic

    /**
     * Filled on the main looper by the receiver from setUp, so broadcasts appear only after the
     * looper idles.
     */
    private val received = mutableListOf<Intent>()

    /** The user's grants, and another app that listens for the unit's broadcasts. */
    @Before
    fun setUp() {
        TestHost.grantAll()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter().apply { listOf("DIVING_DATA", "ALARM", "LIST_READY").forEach { addAction("com.valtamer.uwis.$it") } },
            Context.RECEIVER_EXPORTED)
    }

    /** Starts the service for a unit whose GATT server has the given UART service, and connects it. */
    private fun connect(device: BluetoothDevice, service: String, rx: String, tx: String): ReceiveActivity {
        val (activity, _) = TestHost.receive(device)
        // single(): by now the service has opened exactly one GATT for the unit.
        gatt = shadowOf(device).bluetoothGatts.single()
        // The descriptor is the one the service writes to turn notifications on, as the
        // first-write asserts show.
        this.tx = BluetoothGattCharacteristic(UUID.fromString(tx), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(this@UwisTest.tx)
            addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(rx), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        })
        // Reporting the link as up lets the service discover the service added above.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitFor { activity.findViewById<TextView>(R.id.status).text.startsWith("Connected") }
        return activity
    }

    private val uwis = TestHost.device("00:11:22:33:44:66", "UWIS-7")

    private fun connectUwis() = connect(uwis, "6e400001-b5a3-f393-e0a9-e50e24dcca9e",
        "6e400002-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e")

    /** The unit notifies [bytes] on its TX characteristic. */
    private fun notify(bytes: ByteArray) = shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, tx.apply { value = bytes }, bytes)

    private fun broadcasts(action: String) = received.filter { it.action == action }

    /**
     * Time 1000, latitude 600000000 / 1e7 = 60.0, longitude 25.0, depth 1550 / 100 = 15.5 m,
     * temperature missing, name DIVER1 from byte 22, then the type byte.
     */
    private fun position(type: Int) = frame(0x02, 34) {
        putInt(4, 1000).putInt(8, 600000000).putInt(12, 250000000).putShort(16, 1550).putShort(18, 2000.toShort())
            .putShort(20, (-32768).toShort()).position(22)
        put("DIVER1".toByteArray()).put(type.toByte()).put(3)
    }

    /**
     * Alarm id at byte 4, and text from byte 11 padded to 20 characters, ending at byte 31, where
     * the CA FE marker of a 33-byte frame starts.
     */
    private fun description(id: Int, text: String) = frame(0xA1, 33) {
        put(4, id.toByte()).position(11)
        put(text.padEnd(20).toByteArray())
    }

    /**
     * Unsigned, so 0xBE compares as 190, not -66.
     */
    private fun written() = shadowOf(gatt).latestWrittenBytes.map { it.toInt() and 0xFF }

    @Test
    fun divingUnitDataIsMockedShownAndBroadcast() {
        val activity = connectUwis()
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)

        notify(position(type = 1))
        waitFor { broadcasts("com.valtamer.uwis.DIVING_DATA").isNotEmpty() }
        val data = broadcasts("com.valtamer.uwis.DIVING_DATA").single()
        assertEquals(60.0, data.getDoubleExtra("latitude", 0.0), 1e-9)
        assertEquals(15.5, data.getDoubleExtra("depth", 0.0), 1e-9)
        assertEquals(60.0, RecordingLocationManager.last!!.latitude, 1e-9)
        assertEquals(-15.5, RecordingLocationManager.last!!.altitude, 1e-9)
        assertEquals("Receiving location from UWIS-7|60.000000, 25.000000", TestHost.notification())
        waitFor { activity.findViewById<TextView>(R.id.depth).text == "15.5 m" }

        RecordingLocationManager.last = null
        // A type 2 position is broadcast but sets no mock location.
        notify(position(type = 2))
        waitFor { broadcasts("com.valtamer.uwis.DIVING_DATA").size == 2 }
        assertNull(RecordingLocationManager.last)

        notify(frame(0x03, 22) { put(8, 4).put(11, 1) })
        waitFor { broadcasts("com.valtamer.uwis.ALARM").isNotEmpty() }
        assertTrue(broadcasts("com.valtamer.uwis.ALARM").single().getBooleanExtra("ackRequested", false))

        notify(description(5, "Low air"))
        waitFor { written().getOrNull(3) == 0xA1 }
        // The reply to a description: BE BA, counter 0, command A1, alarm id 5, 0x2A, CA FE.
        assertEquals(listOf(0xBE, 0xBA, 0, 0xA1, 5, 0x2A, 0xCA, 0xFE), written())
        // An empty A2 frame ends the list and broadcasts it as JSON.
        notify(frame(0xA2, 8) {})
        waitFor { broadcasts("com.valtamer.uwis.LIST_READY").isNotEmpty() }
        val json = broadcasts("com.valtamer.uwis.LIST_READY").single().getStringExtra("json")!!
        assertTrue(json, json.contains("\"alarmId\":5") && json.contains("Low air"))
    }

    private fun command(action: String, alarmId: Int? = null) {
        // Idling delivers the broadcast to the service before the write is checked.
        app.sendBroadcast(Intent("com.valtamer.uwis.$action").apply { alarmId?.let { putExtra("alarmId", it) } })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun uwisFrame(counter: Int, command: Int, payload: Int) = listOf(0xBE, 0xBA, counter, command, payload, 0x2A, 0xCA, 0xFE)

    @Test
    fun alarmCommandsSendTheirFramesToTheUnit() {
        connectUwis()
        command("ALARM_ACK", 9)
        assertEquals(uwisFrame(0, 0x40, 9), written())
        command("ALARM_REQUEST", 9)
        assertEquals(uwisFrame(1, 0x41, 9), written())
        command("ALARM_DESCRIPTION", 9)
        assertEquals(uwisFrame(2, 0xA1, 9), written())
        command("PREVIOUS_ALARM_LIST", 9)
        assertEquals(uwisFrame(3, 0xA1, 9), written())
        command("ALARM_REQUEST")
        // Without alarmId nothing is written and the counter does not advance, so ALARM_LIST below
        // uses 4.
        assertEquals(uwisFrame(3, 0xA1, 9), written())
        command("ALARM_LIST")
        assertEquals(uwisFrame(4, 0xA0, 0), written())
        // ALARM_LIST broadcasts the list held so far at once, which is empty here.
        assertEquals("[]", broadcasts("com.valtamer.uwis.LIST_READY").single().getStringExtra("json"))
    }

    @Test
    fun rn4870UnitGetsTheShortFrames() {
        // A unit with other service UUIDs gets frames bounded by 5E and 5F, with no BE BA header,
        // counter or CA FE end.
        connect(TestHost.device("00:11:22:33:44:77", "RN4870-AB"), "49535343-FE7D-4AE5-8FA9-9FAFD205E455",
            "49535343-8841-43F4-A8D4-ECBE34729BB3", "49535343-1E4D-4BD9-BA61-23C647249616")
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        command("ALARM_ACK", 0x12)
        assertEquals(listOf(0x5E, 0x40, 0x12, 0x52, 0x5F), written())
        command("ALARM_LIST")
        assertEquals(listOf(0x5E, 0xA0, 0xA0, 0x5F), written())
    }

    @Test
    fun anAlarmListRequestStartsANewList() {
        connectUwis()
        notify(description(1, "Old alarm"))
        // Waits for the reply carrying id 1, so the description is stored before the list request.
        waitFor { written().getOrNull(4) == 1 }
        command("ALARM_LIST")
        assertTrue(broadcasts("com.valtamer.uwis.LIST_READY").last().getStringExtra("json")!!.contains("Old alarm"))
        notify(description(2, "New alarm"))
        notify(frame(0xA2, 8) {})
        waitFor { broadcasts("com.valtamer.uwis.LIST_READY").size == 2 }
        val json = broadcasts("com.valtamer.uwis.LIST_READY").last().getStringExtra("json")!!
        // The request broadcast the old list and started a new one, so only the alarm received
        // after it remains.
        assertTrue(json, json.contains("New alarm") && !json.contains("Old alarm"))
    }

    @Test
    fun aLostUnitIsConnectedAnew() {
        val status = connectUwis().findViewById<TextView>(R.id.status)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, uwis))
        shadowOf(Looper.getMainLooper()).idle()
        // Checked after a single idle: the lost GATT is already closed and a new one opened before
        // any reply.
        assertEquals("Reconnecting to UWIS-7…", status.text)
        val (lost, next) = shadowOf(uwis).bluetoothGatts
        assertTrue(shadowOf(lost).isClosed)
        assertFalse(shadowOf(next).isClosed)
        shadowOf(uwis).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitFor { status.text == "Connected to UWIS-7" }
    }

    @Test
    fun aUnitThatDropsTheLinkIsConnectedAnewAndTheFirstTimeoutLeavesTheNewAttempt() {
        val status = connectUwis().findViewById<TextView>(R.id.status)
        val connected = System.currentTimeMillis()
        Thread.sleep(1000)
        // A drop reported through the GATT callback rather than an ACL broadcast.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Reconnecting to UWIS-7…", status.text)
        val (lost, next) = shadowOf(uwis).bluetoothGatts
        assertTrue(shadowOf(lost).isClosed)
        // The first attempt's five seconds are up; the new attempt's are not.
        Thread.sleep(maxOf(0, connected + 5500 - System.currentTimeMillis()))
        shadowOf(Looper.getMainLooper()).idle()
        // The first timer was due by connected + 5000 ms and the second not before connected +
        // 6000 ms, so at + 5500 only the stale one has fired, and it must not close the new GATT.
        assertFalse(shadowOf(next).isClosed)
        shadowOf(next).gattCallback.onConnectionStateChange(next, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        waitFor { status.text == "Connected to UWIS-7" }
    }
}
