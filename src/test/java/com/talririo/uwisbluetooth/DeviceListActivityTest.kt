/*
 * Robolectric tests of the device list. With Bluetooth on and one paired device, the launcher asks
 * for the Bluetooth and location permissions, then for the notification permission. It lists the
 * paired and found devices and opens ReceiveActivity with the tapped one. A second test starts the
 * launcher under each failing condition and reads the alert it shows. Permission dialogs are
 * answered by calling onRequestPermissionsResult directly.
 */
package com.talririo.uwisbluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class DeviceListActivityTest {
    private val app = TestHost.app
    /**
     * The same adapter the activity gets; its shadow state must be set before the activity is
     * built.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter

    @Test
    fun listsPairedAndFoundDevicesAndOpensTheTappedOne() {
        val paired = TestHost.device("00:11:22:33:44:01", "GPS-1")
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(paired))
        shadowOf(adapter).setEnabled(true)

        val activity = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        // Granting the first dialog runs showDevices and then opens the notification dialog, which
        // the next line answers.
        assertEquals(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), allow(activity))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), allow(activity))
        assertEquals(app.getString(R.string.discovering_supported_devices), activity.findViewById<TextView>(R.id.discovery_state).text)
        // No name is set, so its row shows the address in the name field, as asserted below.
        val found = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02")
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        // Delivers both broadcasts to the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<ListView>(R.id.device_list)
        // The paired device plus the found one; the set keeps insertion order, so the paired
        // device is row 0.
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(0, null, list) as DeviceListItem
        assertEquals("GPS-1", row.name!!.text)
        assertEquals("00:11:22:33:44:01", row.address!!.text)
        assertEquals(app.getString(R.string.paired), row.bondState!!.text)
        assertEquals("00:11:22:33:44:02", (list.adapter.getView(1, null, list) as DeviceListItem).name!!.text)
        assertEquals(app.getString(R.string.supported_devices_discovered), activity.findViewById<TextView>(R.id.discovery_state).text)

        // Row 1 is the found device, which the intent must carry under the extra key device.
        list.performItemClick(null, 1, 0)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ReceiveActivity::class.java.name, next.component!!.className)
        assertEquals(found, next.getParcelableExtra("device", BluetoothDevice::class.java))
    }

    /** Taps Allow on the last permission dialog: the system grants what it asked for and answers. */
    private fun allow(activity: Activity): List<String> {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Grants in the shadow first so later permission checks pass, then sends the result the
        // activity waits for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return request.requestedPermissions.toList()
    }

    /** Starts the launcher, answers its permission dialog with [allowed], and gives the alert shown. */
    private fun alertOnStart(allowed: (String) -> Boolean = { false }): CharSequence {
        // Cleared so that the alert read below comes from this start only.
        ShadowAlertDialog.reset()
        val activity = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        // Null when the activity asked for nothing, as when Bluetooth is off or missing.
        if (request != null) activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map { if (allowed(it!!)) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message
    }

    @Test
    fun noBluetoothBluetoothOffAndRefusedPermissionsShowTheirAlerts() {
        // No enable call has been made yet, so the adapter is off and the launcher asks for no
        // permission.
        assertEquals(app.getString(R.string.bluetooth_disabled), alertOnStart())
        shadowOf(adapter).setEnabled(true)
        assertEquals(app.getString(R.string.bluetooth_permission_required), alertOnStart())
        // Approximate location chosen in the dialog: scanning needs fine location.
        assertEquals(app.getString(R.string.bluetooth_permission_required), alertOnStart { it != Manifest.permission.ACCESS_FINE_LOCATION })
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // No Bluetooth support gives a null adapter, which is checked before isEnabled.
        assertEquals(app.getString(R.string.bluetooth_not_supported), alertOnStart())
    }
}
