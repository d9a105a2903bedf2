/*
 * Builds a position message from the comma-separated fields of a GLL sentence. The fields are
 * keyed by name, and shared parser helpers convert each coordinate, the time and the flags. The
 * message is dropped when the receiver marks it invalid.
 */
package com.talririo.uwisbluetooth

import java.util.Date

data class GLLMessage(
        val latitude: Double?,
        val longitude: Double?,
        val time: Date?,
        val status: Status?,
        val integrity: Integrity?
) : NMEAMessage() {
    companion object {
        private val FIELDS = listOf(
                "id", "latitude", "latitudeNS", "longitude", "longitudeEW", "time", "status", "integrity"
        )

        fun parse(fields: List<String>): NMEAMessage? {
            // One missing trailing field is accepted, so only integrity can be absent from the
            // map, which is why it alone is read without !!.
            val fieldMap = nmeaFieldMap(FIELDS, fields) ?: return null

            val latitude = parseLatitude(fieldMap["latitude"]!!, fieldMap["latitudeNS"]!!)
            val longitude = parseLongitude(fieldMap["longitude"]!!, fieldMap["longitudeEW"]!!)
            val time = parseTime(fieldMap["time"]!!)
            val status = Status.parse(fieldMap["status"]!!)
            val integrity = Integrity.parse(fieldMap["integrity"])

            val message = GLLMessage(latitude, longitude, time, status, integrity)
            // Only an explicit INVALID status or NOT_VALID integrity rejects the message; an
            // unrecognised or absent integrity letter becomes null and still passes.
            if (message.status == Status.INVALID || message.integrity == Integrity.NOT_VALID) {
                return null
            }
            return message
        }
    }
}
