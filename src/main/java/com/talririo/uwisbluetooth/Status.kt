package com.talririo.uwisbluetooth

/**
 * A status field, either valid or invalid.
 * If a field has an invalid status it should not be relied upon.
 */
enum class Status {
    /** Data is valid. */
    VALID,
    /** Data is invalid. */
    INVALID;

    companion object {
        /**
         * "A" maps to VALID and "V" to INVALID; any other string, including null, gives null.
         */
        fun parse(s: String?): Status? =
                when (s) {
                    "A" -> VALID
                    "V" -> INVALID
                    else -> null
                }
    }
}
