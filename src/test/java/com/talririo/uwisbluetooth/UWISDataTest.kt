/*
 * Tests UWISData.fromData on frames built with TestHost.frame. The command byte picks the type,
 * and a diving-data frame yields scaled values, NaN for missing ones, and validity from the end
 * marker.
 */
package com.talririo.uwisbluetooth

import com.talririo.uwisbluetooth.TestHost.frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UWISDataTest {
    @Test
    fun theCommandByteChoosesTheFrame() {
        mapOf(0x02 to UWISDivingData::class, 0x03 to UWISAlarm::class, 0x40 to UWISAlarmACK::class,
            0x41 to UWISAlarmACK::class, 0x48 to UWISStartBL::class, 0x49 to UWISProcNum::class,
            0x7F to UWISUnknown::class, 0xA1 to UWISAlarmDescription::class, 0xA2 to UWISListReady::class)
            .forEach { (command, type) -> assertEquals(type, UWISData.fromData(frame(command, 34) {})!!::class) }
        // Command 0xA0 maps to no type and gives null.
        assertNull(UWISData.fromData(frame(0xA0, 34) {}))
    }

    @Test
    fun markersScaledValuesAndMissingValues() {
        val data = UWISData.fromData(frame(0x02, 34) {
            // The date is 1000 s plus 315964800 s; -335000000 / 1e7 = -33.5; Int.MIN_VALUE and
            // -32768 mean missing; 1250 / 100 = 12.5 m depth; 1834 / 100 = 18.34.
            putInt(4, 1000).putInt(8, -335000000).putInt(12, Int.MIN_VALUE).putShort(16, 1250).putShort(18, (-32768).toShort())
                .putShort(20, 1834).position(22)
            put("Ann\u0000\u0000\u0000".toByteArray()).put(0)
        }) as UWISDivingData
        assertTrue(data.isValid)
        assertEquals(Date((1000 + 315964800) * 1000L), data.date)
        assertEquals(-33.5, data.latitude, 1e-9)
        assertTrue(data.longitude.isNaN())
        assertFalse(data.hasLocation)
        assertEquals(12.5, data.depth, 1e-9)
        assertTrue(data.canisterPressure.isNaN())
        assertEquals(18.34, data.temperature, 1e-9)
        assertEquals("Ann\u0000\u0000\u0000", data.name)
        assertTrue(data.isSelf)
        // Altitude is the depth negated.
        assertEquals(-12.5, data.getLocation().altitude, 1e-9)
        assertFalse(data.getIntent().hasExtra("latitude"))

        // Byte 33 is the last byte of the CA FE end marker; zeroing it makes the frame invalid.
        val broken = frame(0x02, 34) {}.also { it[33] = 0 }
        assertFalse(UWISData.fromData(broken)!!.isValid)
    }
}
