/*
 * Maps the numeric fix-quality code of a sentence to an enum; codes other than 0, 1 and 2 yield
 * null.
 */
package com.talririo.uwisbluetooth

enum class GPSQuality {
    NO_FIX,
    GPS_FIX,
    DGPS_FIX;

    companion object {
        fun parse(s: String): GPSQuality? {
            return when(s) {
                "0" -> NO_FIX
                "1" -> GPS_FIX
                "2" -> DGPS_FIX
                else -> null
            }
        }
    }
}
