/*
 * Builds and shows platform AlertDialogs from string resource IDs. The button helpers wrap
 * setPositiveButton and its siblings so each handler receives only the DialogInterface and not the
 * clicked-button index. alert() sets the title, message and cancelable flag, runs the caller's
 * init block on the builder, then creates, shows and returns the dialog.
 */
package com.talririo.uwisbluetooth

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

fun AlertDialog.Builder.okButton(handler: (DialogInterface) -> Unit) = positiveButton(R.string.ok, handler)

fun AlertDialog.Builder.positiveButton(buttonTextResource: Int, handler: (DialogInterface) -> Unit) {
    setPositiveButton(buttonTextResource) { dialog, _ -> handler(dialog) }
}

fun AlertDialog.Builder.negativeButton(buttonTextResource: Int, handler: (DialogInterface) -> Unit) {
    setNegativeButton(buttonTextResource) { dialog, _ -> handler(dialog) }
}

fun AlertDialog.Builder.neutralButton(buttonTextResource: Int, handler: (DialogInterface) -> Unit) {
    setNeutralButton(buttonTextResource) { dialog, _ -> handler(dialog) }
}

fun Context.alert(
    messageResource: Int,
    titleResource: Int? = null,
    cancelable: Boolean = false,
    init: (AlertDialog.Builder.() -> Unit)? = null
) =
    AlertDialog.Builder(this)
        .run {
            if (titleResource != null)
                setTitle(titleResource)
            setMessage(messageResource)
            setCancelable(cancelable)
            // init runs after the defaults, so it can override them or add buttons.
            init?.invoke(this)
            create()
        }.show()
