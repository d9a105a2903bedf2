/*
 * Reads the process number at offset 4 as a raw Byte, next to the inherited result at offset 5.
 */
package com.talririo.uwisbluetooth

class UWISProcNum(data: ByteArray) : UWISResult(data){
    val procNum = buf.get(4);

    override fun toString(): String{
        return """{
  isValid: $isValid,
  counter: $counter,
  command: $command,
  procNum: $procNum,
  result: $result
}"""}
}
