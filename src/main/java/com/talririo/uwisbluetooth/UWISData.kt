/*
 * Base for each frame type. It wraps the raw bytes in a little-endian buffer and reads the shared
 * header (counter at offset 2, command at 3) and the two-byte markers at both ends. fromData picks
 * the subclass from the command byte. Subclass properties read their own offsets after this base
 * constructor has run.
 */
package com.talririo.uwisbluetooth

import java.nio.ByteBuffer
import java.nio.ByteOrder

abstract class UWISData(data: ByteArray) {
    companion object {
        // Message types:
        const val ALLECO_UNKNOWN_COMMAND_CODE: Byte = 0x7f
        const val ALLECO_START_BOOTLOADER: Byte = 0x48
        const val ALLECO_ASK_PROCESS_NUMBER: Byte = 0x49
        const val UWIS_POSITION_DATA: Byte = 0x02;
        const val UWIS_ALARM_DATA: Byte = 0x03;
        const val ALLECO_ALARM_REQUEST: Byte = 0x41;
        const val ALLECO_ALARM_ACK: Byte = 0x40;
        const val ALLECO_ALARM_LIST_REQUEST: Byte = 0xa0.toByte();
        const val ALLECO_ALARM_DESCRIPTION: Byte = 0xa1.toByte();
        const val ALLECO_LIST_READY: Byte = 0xa2.toByte();

        // Function to automatically find type
        fun fromData(data: ByteArray): UWISData? {
            // The array needs at least 4 bytes. Codes that are not matched, including the list
            // request code, give null.
            val type = data[3];
            return when (type) {
                UWIS_POSITION_DATA -> UWISDivingData(data);
                UWIS_ALARM_DATA ->  UWISAlarm(data);
                ALLECO_ALARM_REQUEST,
                ALLECO_ALARM_ACK -> UWISAlarmACK(data);
                ALLECO_ASK_PROCESS_NUMBER -> UWISProcNum(data)
                ALLECO_START_BOOTLOADER -> UWISStartBL(data)
                ALLECO_UNKNOWN_COMMAND_CODE -> UWISUnknown(data)
                ALLECO_ALARM_DESCRIPTION -> UWISAlarmDescription(data);
                ALLECO_LIST_READY -> UWISListReady(data);
                else -> null
            }
        }
    }

    val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    // Anatomy of the message:
    private val startMarker: Int = buf.getChar(0).code
    private val endMarker: Int = buf.getChar(buf.limit() - 2).code
    val counter: Byte = buf.get(2);
    val command: Byte = buf.get(3);

    /**
     * Construction does not depend on this check, so a frame with wrong markers still gets all its
     * fields. Callers must test it themselves.
     */
    val isValid: Boolean = startMarker == 0xBABE && endMarker == 0xFECA
}
