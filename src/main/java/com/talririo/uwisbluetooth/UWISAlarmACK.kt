/*
 * Reads the alarm id at offset 4 as a raw Byte, next to the inherited result byte at offset 5.
 */
package com.talririo.uwisbluetooth

class UWISAlarmACK(data: ByteArray) : UWISResult(data) {
    val alarmId = buf.get(4)

    override fun toString(): String{
        return """{
  isValid: $isValid,
  counter: $counter,
  command: $command,
  alarmId: $alarmId,
  result: $result
}"""}
}
