/*
 * Shows a set of Bluetooth devices as list rows, each with the device name (or its address when no
 * name can be read), its address and a pairing label. Rows are ordered by address, and getView
 * reuses row views through a Holder kept in the view tag. Name and bond state are read only when
 * BLUETOOTH_CONNECT is granted on API 31 and up; otherwise the name falls back to the address and
 * the pairing label is hidden.
 */
package com.talririo.uwisbluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat

class DeviceListAdapter(private val devices: Set<BluetoothDevice>) : BaseAdapter() {

    /**
     * Sorted again on every access, so each getItem, getItemId or getView call sorts the whole
     * set; positions stay consistent only while the set is unchanged.
     */
    private val deviceList: List<BluetoothDevice>
        // Stable order: sort by address
        get() = devices.sortedBy { it.address }

    override fun getCount(): Int = devices.size
    override fun getItem(position: Int): BluetoothDevice = deviceList[position]
    /**
     * Built from the address, so a device keeps its id however its position shifts, matching
     * hasStableIds.
     */
    override fun getItemId(position: Int): Long = deviceList[position].address.hashCode().toLong()
    override fun hasStableIds(): Boolean = true

    private data class Holder(
        val name: TextView,
        val address: TextView,
        val bond: TextView
    )

    /**
     * Below API 31 there is no runtime grant to check, so true is returned.
     */
    private fun hasBtConnect(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 31) {
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        } else true

    private fun safeName(device: BluetoothDevice, ctx: Context): String? =
        try { if (hasBtConnect(ctx)) device.name else null } catch (_: SecurityException) { null }

    private fun safeBondState(device: BluetoothDevice, ctx: Context): Int? =
        try { if (hasBtConnect(ctx)) device.bondState else null } catch (_: SecurityException) { null }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val ctx = parent.context
        val (view, holder) = if (convertView == null) {
            val v = LayoutInflater.from(ctx).inflate(R.layout.device_list_item, parent, false)
            val h = Holder(
                name = v.findViewById(R.id.device_name),
                address = v.findViewById(R.id.device_address),
                bond = v.findViewById(R.id.bond_state)
            )
            v.tag = h
            v to h
        } else {
            val v = convertView
            val h = (v.tag as? Holder) ?: Holder(
                name = v.findViewById(R.id.device_name),
                address = v.findViewById(R.id.device_address),
                bond = v.findViewById(R.id.bond_state)
            ).also { v.tag = it }
            v to h
        }

        val device = deviceList[position]

        val name = safeName(device, ctx)
        holder.name.text = name ?: device.address
        holder.address.text = device.address ?: ""

        val bond = safeBondState(device, ctx)
        // A null state, from a missing grant or a SecurityException, is treated like BOND_NONE.
        if (bond == null || bond == BluetoothDevice.BOND_NONE) {
            holder.bond.visibility = View.GONE
        } else {
            holder.bond.setText(
                when (bond) {
                    BluetoothDevice.BOND_BONDING -> R.string.pairing
                    BluetoothDevice.BOND_BONDED -> R.string.paired
                    else -> R.string.invalid_pairing_state
                }
            )
            // Set explicitly because a recycled row may have been hidden.
            holder.bond.visibility = View.VISIBLE
        }
        return view
    }
}
