package com.talririo.uwisbluetooth

/**
 * A Track made good and Ground speed message.
 */
data class VTGMessage(
        /**
         * Track made good, in degrees relative to due true north.
         * Null if the track is invalid or not present.
         */
        val trackTrue: Double?,

        /**
         * Track made good, in degrees relative to due magnetic north.
         * Null if the track is invalid or not present.
         */
        val trackMagnetic: Double?,

        /**
         * Ground speed in knots.
         * Null if the speed is invalid or not present.
         */
        val speedKnots: Double?,

        /**
         * Ground speed in km/hr.
         * Null if the speed is invalid or not present.
         */
        val speedKmh: Double?,

        /**
         * Integrity.
         * Null if the integrity is not present.
         */
        val integrity: Integrity?
) : NMEAMessage() {
    companion object {
        /**
         * Names are positional: each one labels the field in the same slot, with unit markers
         * between the values.
         */
        private val FIELDS = listOf(
                "id", "trackTrue", "true", "trackMagnetic", "magnetic", "speedKnots", "knots",
                "speedKmh", "kmh", "integrity")

        /**
         * Parses message from fields.
         * @return info or null if invalid.
         */
        fun parse(fields: List<String>): NMEAMessage? {
            val map = nmeaFieldMap(FIELDS, fields) ?: return null
            // Empty or non-numeric text gives null; the !! throws if the key is absent from the
            // map.
            val trackTrue: Double? = map["trackTrue"]!!.toDoubleOrNull()
            val trackMagnetic: Double? = map["trackMagnetic"]!!.toDoubleOrNull()
            val speedKnots: Double? = map["speedKnots"]!!.toDoubleOrNull()
            val speedKmh: Double? = map["speedKmh"]!!.toDoubleOrNull()
            val integrity = Integrity.parse(map["integrity"])

            val info = VTGMessage(trackTrue, trackMagnetic,
                    speedKnots, speedKmh, integrity)
            // Only NOT_VALID drops the message; a missing integrity is still accepted.
            if (info.integrity == Integrity.NOT_VALID) {
                // Invalid integrity, do not trust other fields.
                return null
            }
            return info
        }
    }
}
