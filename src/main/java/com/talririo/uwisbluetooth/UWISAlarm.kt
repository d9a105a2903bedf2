/*
 * Decodes an alarm frame from fixed byte offsets into typed fields and repackages them as an
 * Android broadcast intent. All fields are read once, in the constructor, from the buffer that
 * UWISData sets up.
 */
package com.talririo.uwisbluetooth

import android.content.Intent

class UWISAlarm(data: ByteArray) : UWISData(data){
    val type = buf.get(9).toInt()
    val diverId = buf.get(18).toInt()
    /**
     * Only a byte exactly equal to 1 counts as requested; 0, 2 or any other value gives false.
     */
    val ackRequested = buf.get(11).toInt() == 1
    val priority = buf.get(10).toInt()
    val alarmId = buf.get(8).toInt()
    val date = buf.getDate(4)
    val name = buf.getName(12)

    override fun toString(): String{
        return """{
  isValid: $isValid,
  counter: $counter,
  command: $command,
  date: '$date',
  alarmId: $alarmId,
  type: $type,
  priority: $priority,
  ackRequested: $ackRequested,
  name: '$name',
  diverId: $diverId
}"""}

    fun getIntent(): Intent {
        val intent = Intent()
        intent.setAction("com.valtamer.uwis.ALARM")
        intent.putExtra("date", date)
        intent.putExtra("alarmId", alarmId)
        intent.putExtra("type", type)
        intent.putExtra("priority", priority)
        intent.putExtra("ackRequested", ackRequested)
        intent.putExtra("name", name)
        intent.putExtra("diverId", diverId)
        return intent
    }
}
