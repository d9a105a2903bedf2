/*
 * Maps the one-letter mode indicator to an enum, returning null for any other letter or a missing
 * field.
 */
package com.talririo.uwisbluetooth

enum class Integrity {
    AUTONOMOUS,
    DIFFERENTIAL,
    ESTIMATED,
    NOT_VALID,
    SIMULATOR;

    companion object {
        fun parse(s: String?) = when(s) {
            "A" -> AUTONOMOUS
            "D" -> DIFFERENTIAL
            "E" -> ESTIMATED
            "N" -> NOT_VALID
            "S" -> SIMULATOR
            else -> null
        }
    }
}
