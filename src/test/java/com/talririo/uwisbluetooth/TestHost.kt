package com.talririo.uwisbluetooth

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.util.ReflectionHelpers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** What the phone and its user do in the tests: permissions, devices, the service's start and bind. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The user grants the permissions and picks the app as the mock location app. */
    fun grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    }

    fun device(mac: String, name: String): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(mac).also { shadowOf(it).setName(name) }

    /** Android's part in starting and binding: created, handed to bindService, started with [intent]. */
    fun serviceFor(intent: Intent? = null): ServiceController<BluetoothLocationService> {
        val controller = Robolectric.buildService(BluetoothLocationService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothLocationService::class.java), controller.get().onBind(intent))
        return controller
    }

    /** The user opens the receive screen for [device]; Android starts the service it asks for. */
    fun receive(device: BluetoothDevice): Pair<ReceiveActivity, ServiceController<BluetoothLocationService>> {
        val service = serviceFor()
        val activity = Robolectric.buildActivity(ReceiveActivity::class.java,
            Intent(app, ReceiveActivity::class.java).putExtra("device", device)).setup().get()
        return activity to service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    }

    /** The serial link that [device] offers, with its remote device set as a real link has it. */
    fun socketOf(device: BluetoothDevice): BluetoothSocket =
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
            .also { ReflectionHelpers.setField(it, "mDevice", device) }

    /** Idles the main looper until [done] holds; the reader threads need a moment. */
    fun waitFor(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    fun notification(): String {
        val n = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(1)
        return "${n.extras.getCharSequence("android.title")}|${n.extras.getCharSequence("android.text")}"
    }

    /** A UWIS frame: BE BA, counter, [command], [body] from byte 4, CA FE. */
    fun frame(command: Int, size: Int, body: ByteBuffer.() -> Unit): ByteArray {
        val buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(0xBABE.toShort()).put(7).put(command.toByte())
        buf.body()
        buf.putShort(size - 2, 0xFECA.toShort())
        return buf.array()
    }
}

/** ShadowLocationManager records no test provider's fix; this one keeps the last. */
@Implements(LocationManager::class)
class RecordingLocationManager : ShadowLocationManager() {
    @Implementation
    fun setTestProviderLocation(provider: String, location: Location) {
        last = location
    }

    companion object {
        var last: Location? = null
    }
}
