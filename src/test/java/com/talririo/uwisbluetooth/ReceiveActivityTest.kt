/*
 * Robolectric tests of ReceiveActivity together with the location service. Readings from a serial
 * GPS reach the screen, the notification and the mock location provider, and a refused location
 * permission starts no service. The disconnect, navigator and back controls act as their asserts
 * state. RecordingLocationManager keeps the last test-provider fix. TestHost.serviceFor must run
 * before the activity binds, so that the bind finds the service.
 */
package com.talririo.uwisbluetooth

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import com.talririo.uwisbluetooth.TestHost.app
import com.talririo.uwisbluetooth.TestHost.grantAll
import com.talririo.uwisbluetooth.TestHost.serviceFor
import com.talririo.uwisbluetooth.TestHost.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLocationManager::class])
class ReceiveActivityTest {
    private val device = TestHost.device("00:11:22:33:44:55", "GPS-1")

    /**
     * Only builds the activity; unlike TestHost.receive, it starts no service.
     */
    private fun open() = Robolectric.buildActivity(ReceiveActivity::class.java,
        Intent(app, ReceiveActivity::class.java).putExtra("device", device)).setup().get()

    @Test
    fun showsTheNmeaReadingsOfASerialGpsReceiver() {
        grantAll()
        val (activity, _) = TestHost.receive(device)
        // Asked for after the service took its socket; writes to it reach the service, as the
        // readings below show.
        val socket = TestHost.socketOf(device)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        waitFor { text(R.id.status) == "Connected to GPS-1" }

        // GGA gives altitude 545.4 m, separation 46.9 m, quality 2, 8 satellites, DGPS age 3.5 s
        // and station 0012, shown as 12; GLL then sets latitude and longitude, and VTG sets speed
        // and tracks.
        shadowOf(socket).inputStreamFeeder.write(("\$GPGGA,123519,4807.038,N,01131.000,E,2,08,0.9,545.4,M,46.9,M,3.5,0012*6F\r\n" +
            "\$GPGLL,4916.45,N,12311.12,W,225444,A,A*5C\r\n" +
            "\$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48\r\n").toByteArray())
        // Speed comes from the last line, so waiting on it and on the GLL latitude means all three
        // lines were handled.
        waitFor { text(R.id.speed).isNotEmpty() && text(R.id.latitude) == "49.274167" }
        assertEquals("-123.185333", text(R.id.longitude))
        assertEquals("545.4 m", text(R.id.altitude))
        assertEquals("46.9 m", text(R.id.geoidalSeparation))
        assertEquals("DGPS fix", text(R.id.gpsQuality))
        assertEquals("8", text(R.id.numSatellites))
        assertEquals("3.5 s", text(R.id.dgpsAge))
        assertEquals("12", text(R.id.dgpsStation))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dgpsAgeField).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dgpsStationField).visibility)
        assertEquals("10.2 km/h", text(R.id.speed))
        assertEquals("54.7°", text(R.id.trackTrue))
        assertEquals("34.4°", text(R.id.trackMagnetic))
        // The notification and the recorded fix carry GGA's position, 48.1173 N 11.516667 E, while
        // the latitude view shows GLL's later 49.274167.
        assertEquals("Receiving location from GPS-1|48.117300, 11.516667", TestHost.notification())
        assertEquals(48.1173, RecordingLocationManager.last!!.latitude, 1e-6)
        assertEquals(545.4, RecordingLocationManager.last!!.altitude, 1e-6)
    }

    @Test
    fun refusedPermissionIsToldAndStartsNoService() {
        // There is no grantAll here, so the activity asks for location access and the test refuses
        // it.
        val activity = open()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.location_access_not_granted), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun grantedInTheDialogTheServiceStartsAndTheButtonsWork() {
        // Prepares the bind target; the grant below starts the service, which is checked by its
        // intent.
        serviceFor()
        val activity = open()
        val request = shadowOf(activity).lastRequestedPermission
        // Granted in the shadow before the result is sent, so the activity's later checks see it.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(BluetoothLocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.launch_navigator_button).visibility)
        activity.findViewById<View>(R.id.disconnect_button).performClick()
        assertEquals(BluetoothLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun navigatorButtonShowsOnlyWithANavigatorAndASecondBackStopsTheService() {
        grantAll()
        serviceFor()
        assertEquals(View.GONE, open().findViewById<View>(R.id.launch_navigator_button).visibility)
        // A launcher activity in the package ReceiveActivity.milProId is what makes the button
        // appear.
        val navigator = ComponentName(ReceiveActivity.milProId, "Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(navigator)
        shadowOf(app.packageManager).addIntentFilterForActivity(navigator,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val activity = open()
        val button = activity.findViewById<View>(R.id.launch_navigator_button)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals(navigator, shadowOf(activity).nextStartedActivity.component)

        // The first back press only shows the confirm toast; the second stops the service.
        activity.onBackPressed()
        assertEquals(app.getString(R.string.confirm_back), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStoppedService)
        activity.onBackPressed()
        assertEquals(BluetoothLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
