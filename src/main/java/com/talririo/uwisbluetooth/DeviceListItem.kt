/*
 * Row layout for one device that looks up its name, address and pairing-state TextViews by id on
 * every property read, returning null when the child is absent.
 */
package com.talririo.uwisbluetooth

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

class DeviceListItem : LinearLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    val name: TextView?
        get() = findViewById(R.id.device_name)

    val address: TextView?
        get() = findViewById(R.id.device_address)

    val bondState: TextView?
        get() = findViewById(R.id.bond_state)
}
