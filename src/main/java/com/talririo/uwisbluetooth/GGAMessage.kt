package com.talririo.uwisbluetooth

import java.util.Date

data class GGAMessage(
    val time: Date?,
    val latitude: Double?,
    val longitude: Double?,
    val gpsQuality: GPSQuality?,
    val numSatellites: Int?,
    val hdop: Double?,
    val altitude: Double?,
    val geoidalSeparation: Double?,
    val dgpsAge: Double?,
    val dgpsStation: Int?,
    val integrity: Integrity?,
) : NMEAMessage() {
    companion object {
        /**
         * Order must match the comma-separated positions in the sentence; only the last one,
         * integrity, may be absent.
         */
        private val FIELDS = listOf(
            "id",  // $--GGA
            "time",  // UTC time of fix (hhmmss.ss format)
            "latitude",  // Latitude
            "latitudeNS",  // N (north) / S (south)
            "longitude",  // Longitude
            "longitudeEW",  // E (east) / W (west)
            "gpsQuality",  // GPS quality indicator (0: invalid, 1: GPS fix, 2: Diff. GPS fix)
            "numSatellites",  // Number of satellites in use [not those in view]
            "hdop",  // Horizontal dilution of position
            "altitude",  // Antenna altitude above/below mean sea level (geoid)
            "altitudeUnit",  // M (meters) (the only available unit)
            "geoidalSeparation",  // Geoidal separation: the difference between the WGS-84 earth
            // ellipsoid and mean sea level (geoid), - = geoid is below WGS-84 ellipsoid
            "geoidalSeparationUnit",  // meters
            "dgpsAge",  // Age in seconds since the last update from the differential reference station
            "dgpsStation",  // Differential reference station ID (0000-1023)
            "integrity",  // Integrity status, may be absent
        )

        /**
         * Returns null when nmeaFieldMap rejects the fields or integrity is NOT_VALID. Numeric
         * fields that fail to parse become null rather than failing the message, e.g. "" -> null,
         * "08" -> 8.
         */
        fun parse(fields: List<String>): NMEAMessage? {
            val fieldMap = nmeaFieldMap(FIELDS, fields) ?: return null

            // Every key but integrity is read with !!, so nmeaFieldMap must supply each of them;
            // integrity is passed on even when absent.
            return GGAMessage(
                time = parseTime(fieldMap["time"]!!),
                latitude = parseLatitude(fieldMap["latitude"]!!, fieldMap["latitudeNS"]!!),
                longitude = parseLongitude(fieldMap["longitude"]!!, fieldMap["longitudeEW"]!!),
                gpsQuality = GPSQuality.parse(fieldMap["gpsQuality"]!!),
                numSatellites = fieldMap["numSatellites"]!!.toIntOrNull(),
                hdop = fieldMap["hdop"]!!.toDoubleOrNull(),
                altitude = parseDistance(fieldMap["altitude"]!!, fieldMap["altitudeUnit"]!!),
                geoidalSeparation = parseDistance(fieldMap["geoidalSeparation"]!!, fieldMap["geoidalSeparationUnit"]!!),
                dgpsAge = fieldMap["dgpsAge"]!!.toDoubleOrNull(),
                dgpsStation = fieldMap["dgpsStation"]!!.toIntOrNull(),
                integrity = Integrity.parse(fieldMap["integrity"]),
            ).let {
                // if integrity is not valid, drop whole $GGA message
                when (it.integrity) {
                    Integrity.NOT_VALID -> null
                    else -> it
                }
            }
        }
    }
}
