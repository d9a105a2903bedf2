/*
 * Turns one raw sentence into a typed message: it tokenizes the sentence, rejects a bad checksum,
 * then dispatches on the id's last three letters, so any talker prefix is accepted.
 */
package com.talririo.uwisbluetooth

import kotlin.text.endsWith

abstract class NMEAMessage {
    companion object {
        fun parse(msg: String): NMEAMessage? {
            val parts = NMEAParts.tokenize(msg) ?: return null
            if (!parts.isValid()) return null

            return when {
                parts.id.endsWith("GGA") -> GGAMessage.parse(parts.fields)
                parts.id.endsWith("GLL") -> GLLMessage.parse(parts.fields)
                parts.id.endsWith("VTG") -> VTGMessage.parse(parts.fields)
                else -> null
            }
        }
    }
}
