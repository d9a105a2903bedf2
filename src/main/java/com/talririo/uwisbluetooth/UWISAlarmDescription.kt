/*
 * Decodes an alarm description frame, with the id at offset 4, a six-byte name at 5 and a
 * twenty-byte description at 11, and copies these into an intent.
 */
package com.talririo.uwisbluetooth

import android.content.Intent

class UWISAlarmDescription(data: ByteArray) : UWISData(data){
    val alarmId = buf.get(4).toInt()
    /**
     * Both readers move the shared buffer's position as a side effect and decode every byte with
     * no trimming.
     */
    val name = buf.getName(5)
    val description = buf.getDescription(11)

    override fun toString(): String{
        return """{
  isValid: $isValid,
  counter: $counter,
  command: $command,
  alarmId: $alarmId,
  name: '$name',
  description: $description
}"""}

    fun getIntent(): Intent {
        val intent = Intent()
        intent.setAction("com.valtamer.uwis.ALARM_DESCRIPTION")
        intent.putExtra("alarmId", alarmId)
        intent.putExtra("name", name)
        intent.putExtra("description", description)
        return intent
    }
}
