/*
 * Collects alarm descriptions into a list and turns the whole list into a JSON string inside an
 * intent.
 */
package com.talririo.uwisbluetooth

import android.content.Intent
import com.google.gson.Gson

class UWISAlarmList() {
    var newListRequested = false
    val gson = Gson()
    var messageList = mutableListOf<UWISAlarmDescription>()

    fun addAlarmToList(alarm: UWISAlarmDescription) {
        // When a caller has set the flag, the next alarm replaces the old contents and the flag is
        // cleared.
        if (newListRequested) {
            messageList.clear()
            messageList.add(alarm)
            newListRequested = false
        }else {
            messageList.add(alarm)
        }
    }

    fun getList(): Intent {
        val json = gson.toJson(messageList)
        val intent = Intent()
        intent.setAction("com.valtamer.uwis.LIST_READY")
        intent.putExtra("json", json);
        return intent;
    }
}
