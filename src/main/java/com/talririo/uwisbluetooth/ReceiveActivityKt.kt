@file:JvmName("ReceiveActivityKt")

package com.talririo.uwisbluetooth

import android.view.View
import android.widget.TextView

// Sets the text and makes the row holding this view visible.
fun TextView.set(t: String) {
    // Throws if the view has no parent or its parent is not a View.
    this.text = t
    (this.parent as View).visibility = View.VISIBLE
}
