/*
 * Robolectric tests of how the serial Bluetooth link is kept up. The service is started through
 * TestHost, NMEA lines are fed into shadow sockets, and ACL-disconnect broadcasts stand for a lost
 * link. The tests check the status text, the notification and the toasts. They also check that
 * only the connected device's loss leads to a reconnect, that a failure is retried only once a
 * connection has existed, that a null restart intent reconnects, and that a newer connect() wins
 * over an older attempt. Each replacement socket must be made with nextSocket before the code
 * under test asks for one.
 */
package com.talririo.uwisbluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.widget.TextView
import com.talririo.uwisbluetooth.TestHost.app
import com.talririo.uwisbluetooth.TestHost.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ConnectionUpkeepTest {
    private val device = TestHost.device("00:11:22:33:44:55", "GPS-1")

    @Before
    fun grant() = TestHost.grantAll()

    /** The serial link that the device offers next. */
    private fun nextSocket(): BluetoothSocket {
        // Clears the socket the shadow device hands out, so the one created next is the one the
        // following connect receives.
        ShadowBluetoothDevice.reset()
        return TestHost.socketOf(device)
    }

    /**
     * Lines end in CRLF; the default GLL line gives latitude 4916.45 N, that is 49 + 16.45 / 60 =
     * 49.274167.
     */
    private fun feed(socket: BluetoothSocket, line: String = "\$GPGLL,4916.45,N,12311.12,W,225444,A,A*5C") =
        shadowOf(socket).inputStreamFeeder.write("$line\r\n".toByteArray())

    private fun aclDisconnect(of: BluetoothDevice) =
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, of))

    @Test
    fun aLostLinkIsReconnectedAndStoppingEndsIt() {
        val socket = nextSocket()
        // Holds connect() so the Connecting status and notification can be seen before it
        // completes.
        shadowOf(socket).blockConnect()
        val (activity, service) = TestHost.receive(device)
        val status = activity.findViewById<TextView>(R.id.status)
        waitFor { status.text == "Connecting to GPS-1…" }
        assertEquals("Connecting to GPS-1…|null", TestHost.notification())
        shadowOf(socket).unblockConnect()
        waitFor { status.text == "Connected to GPS-1" }
        assertEquals("Connected to GPS-1|null", TestHost.notification())
        feed(socket)
        waitFor { activity.findViewById<TextView>(R.id.latitude).text == "49.274167" }

        // A disconnect of another device must leave the link alone; waitFor { true } only idles
        // the main looper once.
        aclDisconnect(TestHost.device("00:11:22:33:44:99", "Other"))
        waitFor { true }
        assertTrue(socket.isConnected)

        // Prepared before the disconnect so the reconnect finds a fresh socket.
        val next = nextSocket()
        aclDisconnect(device)
        waitFor { next.isConnected && status.text == "Connected to GPS-1" }
        assertFalse(socket.isConnected)
        assertTrue(ShadowToast.showedToast("Connection to GPS-1 lost"))
        assertEquals("Reconnected to GPS-1", ShadowToast.getTextOfLatestToast())
        feed(next, "\$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48")
        waitFor { activity.findViewById<TextView>(R.id.speed).text == "10.2 km/h" }

        activity.findViewById<TextView>(R.id.disconnect_button).performClick()
        assertEquals(BluetoothLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The test destroys the service itself, after stopService was recorded, to check that the
        // socket and the notification are cleared.
        service.destroy()
        assertFalse(next.isConnected)
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isEmpty())
    }

    /** Starts a service with [intent], and the statuses and readings that it reports from then on. */
    private fun start(intent: Intent?): Pair<BluetoothLocationService, List<Any>> {
        val controller = TestHost.serviceFor(intent)
        // Synchronized because the listener may be called from the connection's threads while the
        // test reads the list.
        val statuses = Collections.synchronizedList(mutableListOf<Any>())
        controller.get().listener = object : BluetoothLocationService.Listener {
            override fun onNmeaReceived(msg: NMEAMessage) {
                statuses.add(msg)
            }
            override fun onUwisReceived(data: UWISData) {}
            override fun onStatusChanged(status: String) {
                statuses.add(status)
            }
        }
        return controller.startCommand(0, 1).get() to statuses
    }

    @Test
    fun failuresAreRetriedOnlyAfterAConnectionAndAStickyRestartReconnects() {
        // A closed socket makes the first connect fail before any connection has existed.
        nextSocket().close()
        val (_, firstStatuses) = start(Intent().putExtra("device", device))
        Thread.sleep(100)
        waitFor { true }
        // After 100 ms there is no error status and no retry: a failure before any connection is
        // not retried.
        assertEquals(listOf("Connecting to GPS-1…"), firstStatuses)

        val socket = nextSocket()
        val (service, statuses) = start(Intent().putExtra("device", device))
        feed(socket)
        waitFor { statuses.last() is GLLMessage }
        aclDisconnect(device)
        // Without a new socket the reconnect fails; because a connection existed, the service
        // retries, and the socket made next lets it connect.
        waitFor { "Error connecting to GPS-1" in statuses }
        val next = nextSocket()
        waitFor { next.isConnected && service.lastStatus == "Connected to GPS-1" }

        nextSocket()
        // A null intent, as Android passes on a sticky restart, still reconnects to the last
        // device; the status names it by address, not GPS-1.
        val (restarted, _) = start(null)
        waitFor { restarted.lastStatus == "Connected to 00:11:22:33:44:55" }
    }

    /** A second connect() while the first attempt's worker starts, then while it waits in connect(). */
    @Test
    fun aNewerConnectKeepsItsOwnSocket() {
        val other = TestHost.device("00:11:22:33:44:66", "GPS-2")
        for (firstWaits in listOf(false, true)) {
            shadowOf(nextSocket()).blockConnect()
            val events = Collections.synchronizedSet(mutableSetOf<String>())
            val connection = BluetoothSocketConnection(object : BluetoothConnection.ConnectionListener {
                override fun onConnecting(device: BluetoothDevice) { events.add("connecting ${device.name}") }
                override fun onConnected(device: BluetoothDevice) { events.add("connected ${device.name}") }
                override fun onDisconnected(device: BluetoothDevice) { events.add("disconnected ${device.name}") }
                override fun onConnectionFailed(device: BluetoothDevice) { events.add("failed ${device.name}") }
            }, app)
            connection.connect(device)
            if (firstWaits) Thread.sleep(50)
            // A fresh, unblocked socket for GPS-2, while GPS-1's stays blocked.
            ShadowBluetoothDevice.reset()
            val second = TestHost.socketOf(other)
            connection.connect(other)
            waitFor { events.size == 4 }
            // Compared as a set, so order is not checked: the older attempt ends as failed, and
            // the newer one keeps its socket and device.
            assertEquals(setOf("connecting GPS-1", "connecting GPS-2", "failed GPS-1", "connected GPS-2"), events)
            assertTrue(second.isConnected)
            assertEquals(other, connection.device)
        }
    }
}
