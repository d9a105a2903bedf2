/*
 * Lists Bluetooth devices and opens ReceiveActivity for the tapped one. onCreate checks that an
 * adapter exists and is on, then asks BlePermissionManager for the Bluetooth permissions. Only a
 * grant leads to showDevices, which registers the discovery receiver, adds the paired devices to
 * the shared set and starts discovery. The receiver adds each found device to that set and
 * refreshes the list, and the end of discovery sets the status text. btAdapter is assigned only on
 * the path that requests permissions, so showDevices and discover must not run before it.
 */
package com.talririo.uwisbluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * The start: lists the paired devices and those that discovery finds, and opens ReceiveActivity
 * for the device tapped.
 */
class DeviceListActivity : AppCompatActivity() {
    /**
     * A set, so a device reported twice, or found while already paired, gets one row; mutableSetOf
     * keeps insertion order, so paired devices come first.
     */
    private val devices = mutableSetOf<BluetoothDevice>()
    private val deviceListAdapter = DeviceListAdapter(devices)
    private lateinit var btAdapter: BluetoothAdapter
    private lateinit var permissionManager: BlePermissionManager

    /** Refused, the service goes on without notification updates. */
    private val notificationRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    /**
     * Looked up on each read, so it works only after setContentView in onCreate.
     */
    private val discoveryState: TextView
        get() = findViewById(R.id.discovery_state)

    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.let {
                        devices.add(it)
                        deviceListAdapter.notifyDataSetChanged()
                    }
                }
                // Judged on the whole set, paired devices included: with one paired device and
                // none found, the text still says devices were discovered.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> discoveryState.setText(
                    if (devices.isEmpty()) R.string.no_supported_devices_discovered
                    else R.string.supported_devices_discovered
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        permissionManager = BlePermissionManager(this) { granted ->
            if (granted) showDevices() else alert(R.string.bluetooth_permission_required) { okButton { finish() } }
            // POST_NOTIFICATIONS is a runtime permission only from Android 13, and it is asked
            // only after the Bluetooth permissions are granted.
            if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                notificationRequest.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        when {
            adapter == null -> alert(R.string.bluetooth_not_supported) { okButton { finish() } }
            !adapter.isEnabled -> alert(R.string.bluetooth_disabled) { okButton { finish() } }
            else -> {
                btAdapter = adapter
                permissionManager.requestBlePermissions()
            }
        }
    }

    private fun showDevices() {
        registerReceiver(discoveryReceiver, IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        })
        devices.addAll(btAdapter.bondedDevices)
        findViewById<ListView>(R.id.device_list).apply {
            adapter = deviceListAdapter
            setOnItemClickListener { _, _, position, _ ->
                btAdapter.cancelDiscovery()
                startActivity(
                    Intent(this@DeviceListActivity, ReceiveActivity::class.java)
                        .putExtra("device", deviceListAdapter.getItem(position))
                )
            }
        }
        findViewById<Button>(R.id.discover_button).setOnClickListener { discover() }
        discover()
    }

    private fun discover() {
        btAdapter.startDiscovery()
        discoveryState.setText(R.string.discovering_supported_devices)
    }

    override fun onDestroy() {
        super.onDestroy()
        // When Bluetooth is missing, off or refused, showDevices never runs, and unregistering a
        // receiver that was never registered throws; runCatching absorbs that.
        runCatching { unregisterReceiver(discoveryReceiver) }
    }
}
