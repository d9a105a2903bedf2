/*
 * Helpers that read a timestamp and fixed-length text from frame buffers.
 */
package com.talririo.uwisbluetooth

import java.nio.ByteBuffer
import java.util.Date
import kotlin.text.Charsets

private const val MAX_ALIAS_LENGTH = 6

fun ByteBuffer.getDate(position: Int): Date {
    // A raw 0 gives 315964800000 ms. The raw int is signed, so negative values give earlier times.
    val linuxDate = getInt(position).toLong() + 315964800 // seconds from January 1st 1970 to January 6th 1980
    return Date(linuxDate * 1000) // to milliseconds
}

fun ByteBuffer.getName(position: Int): String {
    val byteAliasArray = ByteArray(MAX_ALIAS_LENGTH)

    // This moves the buffer's position as a side effect. All six bytes are decoded with no
    // trimming.
    this.position(position)
    this.get(byteAliasArray)
    return String(byteAliasArray, Charsets.UTF_8)
}

fun ByteBuffer.getDescription(position: Int): String{
    val byteDescripArray = ByteArray(20)

    this.position(position)
    this.get(byteDescripArray)
    return String(byteDescripArray, Charsets.UTF_8)
}
