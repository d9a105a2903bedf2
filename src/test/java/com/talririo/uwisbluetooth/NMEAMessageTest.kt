/*
 * Tests NMEAMessage.parse: which sentences it accepts, and how GGA, GLL and VTG fields become
 * numbers, units and enums. nmea() builds each sentence with a correct checksum, so a case fails
 * only for the reason it tests.
 */
package com.talririo.uwisbluetooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NMEAMessageTest {
    /** A sentence with its checksum. */
    private fun nmea(payload: String) = "$$payload*%02X".format(payload.fold(0) { sum, c -> sum xor c.code })

    @Test
    fun checksumTalkerTypeAndFieldCount() {
        assertTrue(NMEAMessage.parse(nmea("GNGLL,4916.45,N,12311.12,W,225444,A,A")) is GLLMessage)
        assertTrue(NMEAMessage.parse(nmea("GPGLL,4916.45,N,12311.12,W,225444,A")) is GLLMessage)
        // The same sentence with *5C is the valid one fed in the other tests, so only the checksum
        // differs.
        assertNull(NMEAMessage.parse("\$GPGLL,4916.45,N,12311.12,W,225444,A,A*5D"))
        assertNull(NMEAMessage.parse(nmea("GPGLL,4916.45,N,12311.12,W,225444")))
        assertNull(NMEAMessage.parse(nmea("GPGSV,1,1,00")))
        assertNull(NMEAMessage.parse("GPGLL,4916.45,N,12311.12,W,225444,A,A"))
    }

    @Test
    fun ggaFieldsUnitsHemispheresAndIntegrity() {
        val gga = NMEAMessage.parse(nmea("GPGGA,123519,4807.038,S,01131.000,W,1,08,0.9,100,f,46.9,M,,")) as GGAMessage
        // 4807.038 S is -(48 + 7.038 / 60) = -48.1173; an altitude of 100 in unit f is 100 ×
        // 0.3048 = 30.48 m.
        assertEquals(-48.1173, gga.latitude!!, 1e-9)
        assertEquals(-11.516667, gga.longitude!!, 1e-6)
        assertEquals(30.48, gga.altitude!!, 1e-9)
        assertEquals(GPSQuality.GPS_FIX, gga.gpsQuality)
        assertEquals(8, gga.numSatellites)
        assertNull(gga.dgpsAge)
        assertNull(gga.integrity)
        // Empty fields give nulls; the trailing E sets the integrity.
        val noFix = NMEAMessage.parse(nmea("GPGGA,123519,,,,,0,00,,,M,,M,,,E")) as GGAMessage
        assertEquals(GPSQuality.NO_FIX, noFix.gpsQuality)
        assertNull(noFix.latitude)
        assertEquals(Integrity.ESTIMATED, noFix.integrity)
        assertNull((NMEAMessage.parse(nmea("GPGGA,123519,4807.038,X,01131.000,E,1,08,0.9,100,M,46.9,M,,")) as GGAMessage).latitude)
        // An integrity of N rejects the whole sentence, as it does for GLL and VTG below.
        assertNull(NMEAMessage.parse(nmea("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,100,M,46.9,M,,,N")))
    }

    @Test
    fun gllStatusAndVtgFields() {
        val gll = NMEAMessage.parse(nmea("GPGLL,4916.45,N,12311.12,W,225444,A,D")) as GLLMessage
        assertEquals(Status.VALID, gll.status)
        assertEquals(Integrity.DIFFERENTIAL, gll.integrity)
        assertNull(NMEAMessage.parse(nmea("GPGLL,4916.45,N,12311.12,W,225444,V,A")))
        assertNull(NMEAMessage.parse(nmea("GPGLL,4916.45,N,12311.12,W,225444,A,N")))
        assertEquals(VTGMessage(54.7, null, 5.5, 10.2, Integrity.AUTONOMOUS),
            NMEAMessage.parse(nmea("GPVTG,054.7,T,,M,005.5,N,010.2,K,A")))
        assertNull(NMEAMessage.parse(nmea("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K,N")))
    }
}
