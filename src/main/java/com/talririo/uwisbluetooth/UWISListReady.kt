/*
 * Carries only the header and the result byte, and emits an intent with the same action as the
 * alarm list's intent but no json extra.
 */
package com.talririo.uwisbluetooth

import android.content.Intent

class UWISListReady(data: ByteArray) : UWISResult(data) {
    override fun toString(): String{
        return """{
  isValid: $isValid,
  counter: $counter,
  command: $command,
  result: $result
}"""}

    fun getIntent(): Intent {
        val intent = Intent()
        intent.setAction("com.valtamer.uwis.LIST_READY")
        return intent
    }
}
