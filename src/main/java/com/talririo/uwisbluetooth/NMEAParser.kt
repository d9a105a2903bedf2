/*
 * Shared helpers convert NMEA text fields into values: UTC time of day, signed decimal degrees,
 * metres, and a name-to-field map. Each returns null for input it cannot read.
 */
package com.talririo.uwisbluetooth

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

internal fun parseTime(s: String): Date? {
    val timePattern = "^(\\d{2})(\\d{2})(\\d{2})(\\.(\\d+))?$".toRegex()
    val parts = timePattern.find(s)?.groupValues ?: return null

    val time = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    val co = time.clone() as Calendar
    return try {
        co.apply {
            set(Calendar.HOUR_OF_DAY, parts[1].toInt())
            set(Calendar.MINUTE, parts[2].toInt())
            set(Calendar.SECOND, parts[3].toInt())
            // The time takes today's UTC date; if that lands more than 12 seconds after now, it is
            // moved to yesterday, e.g. 235959 read just after midnight.
            if ((timeInMillis - time.timeInMillis) / 1000 > 12) add(Calendar.HOUR, -24)
        }
        co.time
    } catch (_: Exception) {
        return null
    }
}

private fun parseCoord(s: String, d: String, p: Regex, neg: String, pos: String): Double? {
    val parts = p.find(s)?.groupValues ?: return null
    val h = when (d) {
        pos -> 1
        neg -> -1
        else -> return null
    }
    val deg = parts[1].toDouble()
    val min = parts[2].toDouble()

    // ddmm.mmmm becomes degrees plus minutes/60, signed by hemisphere: 4807.038 with S gives -(48
    // + 7.038/60) ≈ -48.1173.
    return h * (deg + min / 60)
}

internal fun parseLatitude(s: String, d: String): Double? {
    val latitudePattern = "^(\\d{2})(\\d{2}.\\d+)?$".toRegex()
    return parseCoord(s, d, latitudePattern, neg = "S", pos = "N")
}

internal fun parseLongitude(s: String, d: String): Double? {
    val longitudePattern = "^(\\d{3})(\\d{2}.\\d+)?$".toRegex()
    return parseCoord(s, d, longitudePattern, neg = "W", pos = "E")
}

internal fun parseDistance(s: String, u: String): Double? {
    val m = when (u) {
        "M" -> 1.0
        "f" -> 0.3048
        else -> return null
    }
    // Feet are scaled by 0.3048, so 10 with unit f gives 3.048 metres; a non-numeric value gives
    // null.
    return s.toDoubleOrNull()?.let { m * it }
}

internal fun nmeaFieldMap(titles: Collection<String>, values: Collection<String>): Map<String, String>? {
    // One trailing field may be missing; zip then drops the last title, so callers must treat that
    // key as optional.
    if (values.size != titles.size && values.size != titles.size - 1) {
        return null
    }
    return titles.zip(values).toMap()
}
