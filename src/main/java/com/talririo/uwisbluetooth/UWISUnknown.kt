/*
 * Reads a payload byte at offset 4 next to the inherited result at offset 5, with no further
 * interpretation.
 */
package com.talririo.uwisbluetooth

class UWISUnknown(data: ByteArray) : UWISResult(data){
    val payload = buf.get(4);

    override fun toString(): String{
        return """{
  isValid: $isValid,
  counter: $counter,
  command: $command,
  payload: $payload,
  result: $result
}"""}
}
