/*
 * Adds the result byte at offset 5, which its subclasses share.
 */
package com.talririo.uwisbluetooth

abstract class UWISResult(data: ByteArray) : UWISData(data){
    val result = buf.get(5)
}
