/*
 * Decodes a position frame into a date, coordinates, depth, canister pressure, temperature, a name
 * and four single-byte attributes. Each raw sentinel becomes NaN, and the result can be exposed as
 * an Android Location or as a broadcast intent.
 */
package com.talririo.uwisbluetooth

import android.content.Intent
import android.location.Location
import android.os.SystemClock

class UWISDivingData(data: ByteArray) : UWISData(data) {
    /**
     * Bytes are signed, so a raw value above 127 becomes negative here; for example, 0xFF gives
     * -1.
     */
    val type = buf.get(28).toInt()
    val id = buf.get(29).toInt()
    val group = buf.get(30).toInt()
    val visibility = buf.get(31).toInt()
    val date = buf.getDate(4)
    val name = buf.getName(22)

    // The minimum value of each raw field marks a missing value.

    private val _canisterPressure = buf.getShort(18)
    val canisterPressure = if(_canisterPressure == Short.MIN_VALUE) {
        Double.NaN
    } else{
        // Two decimal places are implied: a raw 1234 becomes 12.34.
        _canisterPressure.toDouble() / 100
    };

    private val _depth = buf.getShort(16)
    val depth = if(_depth == Short.MIN_VALUE) {
        Double.NaN
    } else{
        _depth.toDouble() / 100
    };

    private val _temperature = buf.getShort(20)
    val temperature = if(_temperature == Short.MIN_VALUE) {
        Double.NaN
    } else{
        _temperature.toDouble() / 100
    };

    private val _latitude = buf.getInt(8)
    val latitude = if(_latitude == Int.MIN_VALUE) {
        Double.NaN
    } else{
        // Seven decimal places are implied: a raw 123456789 becomes 12.3456789.
        _latitude / 10000000.0
    };
    private val _longitude = buf.getInt(12)
    val longitude = if(_longitude == Int.MIN_VALUE) {
        Double.NaN
    } else{
        _longitude / 10000000.0
    };

    val isSelf = type == 0 || type == 1
    /**
     * Depth, pressure and temperature may still be NaN when this is true.
     */
    val hasLocation = !latitude.isNaN() && !longitude.isNaN();

    override fun toString(): String{
        return """{
  isValid: $isValid,
  counter: $counter,
  command: $command,
  date: '$date',
  latitude: $latitude,
  longitude: $longitude,
  depth: $depth,
  canisterPressure: $canisterPressure,
  temperature: $temperature,
  name: '$name',
  type: $type,
  id: $id,
  group: $group,
  visibility: $visibility
}"""}

    fun getLocation(): Location {
        val location = Location("?")
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Altitude is the negated depth, so it is NaN when depth is missing. Accuracy is fixed,
        // and both timestamps come from the device clock at call time, not from the frame's date.
        location.setAltitude(-depth);
        location.setAccuracy(2.5f);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setTime(System.currentTimeMillis());
        return location
    }

    fun getIntent(): Intent {
        val intent = Intent()
        intent.setAction("com.valtamer.uwis.DIVING_DATA")
        intent.putExtra("date", date)
        // Missing coordinates are left out, while the other doubles are put in even when they are
        // NaN.
        if (hasLocation) {
            intent.putExtra("latitude", latitude)
            intent.putExtra("longitude", longitude)
        }
        intent.putExtra("depth", depth)
        intent.putExtra("canisterPressure", canisterPressure)
        intent.putExtra("temperature", temperature)
        intent.putExtra("name", name)
        intent.putExtra("type", type)
        intent.putExtra("id", id)
        intent.putExtra("group", group)
        intent.putExtra("visibility", visibility)
        return intent
    }
}
