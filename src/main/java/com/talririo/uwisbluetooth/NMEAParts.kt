/*
 * Splits a sentence into payload, id and checksum with one regex, and verifies the checksum as the
 * XOR of every payload character.
 */
package com.talririo.uwisbluetooth

class NMEAParts(private val parts: List<String>) {
    companion object {
        private val PATTERN = "^[$!]((P[A-Z]{3}|[A-Z]{5}).+)\\*([0-9A-F][0-9A-F])$".toRegex()
        private val numParts = 4

        fun tokenize(msg: String): NMEAParts? {
            val parts = PATTERN.find(msg)?.groupValues
            if (parts == null || parts.count() != numParts)
                return null

            return NMEAParts(parts)
        }
    }

    val payload: String
        get() = this.parts[1]
    val fields: List<String>
        get() = this.payload.split(",")
    val id: String
        get() = this.parts[2]
    val crc: String
        get() = this.parts[3]

    fun isValid(): Boolean {
        // The XOR covers the text between the start mark and the asterisk, and is compared with
        // the two hex digits after it.
        return payload.map { it.code }.reduce { acc, c -> acc xor c }.and(0xff) == crc.toInt(16)
    }
}
