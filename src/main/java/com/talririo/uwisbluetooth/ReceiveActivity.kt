/*
 * Shows live position and dive readings that BluetoothLocationService receives from a Bluetooth
 * device. On creation it checks the runtime permissions Bluetooth needs and requests any that are
 * missing. Once they are granted, it starts the service in the foreground, passes on the "device"
 * extra and binds to it. When the binding connects, the activity registers itself as the service's
 * listener. Status text, NMEA messages and UWIS diving data then arrive through the Listener
 * callbacks. Each reading fills a TextView through set(), which also reveals the row holding it.
 * The disconnect button, or a second back press, stops the service.
 */
package com.talririo.uwisbluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class ReceiveActivity : AppCompatActivity(), BluetoothLocationService.Listener {
    private var service: BluetoothLocationService? = null
    /**
     * The first back press only sets this, so the next press leaves the screen.
     */
    private var backAlreadyPressed = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast expects the service's LocalBinder, which only works for a service running
            // in this same process.
            service = (binder as BluetoothLocationService.LocalBinder).service
            service?.let {
                it.listener = this@ReceiveActivity
                // Replays the service's last status, so the status line shows a state that was
                // reached before this binding existed.
                onStatusChanged(it.lastStatus)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    /**
     * Each of these getters calls findViewById on every access rather than caching the view, so
     * they only work after setContentView has run in onCreate.
     */
    private val status: TextView
        get() = findViewById(R.id.status)

    private val disconnectButton: Button
        get() = findViewById(R.id.disconnect_button)


    private val launchNavigatorButton: Button
        get() = findViewById(R.id.launch_navigator_button)


    /**
     * These rows wrap the DGPS age and station views; GGA quality handling shows or hides them as
     * a pair.
     */
    private val dgpsAgeField
        get() = findViewById<LinearLayout>(R.id.dgpsAgeField)

    private val dgpsStationField
        get() = findViewById<LinearLayout>(R.id.dgpsStationField)

    private val altitude: TextView
        get() = findViewById(R.id.altitude)

    private val dgpsAge: TextView
        get() = findViewById(R.id.dgpsAge)

    private val dgpsStation: TextView
        get() = findViewById(R.id.dgpsStation)

    private val geoidalSeparation: TextView
        get() = findViewById(R.id.geoidalSeparation)

    private val gpsQuality: TextView
        get() = findViewById(R.id.gpsQuality)

    private val hdop: TextView
        get() = findViewById(R.id.hdop)

    private val latitude: TextView
        get() = findViewById(R.id.latitude)

    private val longitude: TextView
        get() = findViewById(R.id.longitude)

    private val numSatellites: TextView
        get() = findViewById(R.id.numSatellites)

    private val speed: TextView
        get() = findViewById(R.id.speed)

    private val time: TextView
        get() = findViewById(R.id.time)

    private val trackMagnetic: TextView
        get() = findViewById(R.id.trackMagnetic)

    private val trackTrue: TextView
        get() = findViewById(R.id.trackTrue)


    private val depth: TextView
        get() = findViewById(R.id.depth)


    private val canisterPressure: TextView
        get() = findViewById(R.id.canisterPressure)

    private val temperature: TextView
        get() = findViewById(R.id.temperature)

    private val name: TextView
        get() = findViewById(R.id.name)

    /**
     * Probes the three navigator package ids in the order uwisId, milProId, techRecId and returns
     * the first launch intent found, or null when none of them is installed.
     */
    private fun getNavigatorLaunchIntent(): Intent? {
        var i =
            packageManager.getLaunchIntentForPackage(uwisId)
        if (i == null)
            i = packageManager.getLaunchIntentForPackage(milProId)
        if (i == null)
            i = packageManager.getLaunchIntentForPackage(techRecId)
        return i
    }

    /**
     * Android 12 (S) and later need BLUETOOTH_CONNECT. Older versions need location permission
     * instead for Bluetooth access.
     */
    private fun requiredPerms(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

    private fun hasAll(perms: Array<String>): Boolean =
        perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * Returns true only when every permission is already held. Otherwise it fires the request and
     * returns false, and starting the service is left to onRequestPermissionsResult.
     */
    private fun ensureBlePermissions(): Boolean {
        val req = requiredPerms()
        if (!hasAll(req)) {
            requestPermissions(req, REQ_BLE_PERMS)
            return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive)
        if (ensureBlePermissions()) {
            startAndBindServiceWithDevice()
        }

        disconnectButton.setOnClickListener {
            disconnect()
            finish()
        }
        launchNavigatorButton.setOnClickListener {
            // The intent is resolved again at click time, so a navigator removed since onCreate
            // leaves the click doing nothing.
            getNavigatorLaunchIntent()?.let(::startActivity)
        }

        // Visibility is decided once, at creation; a navigator installed later is not noticed
        // until the activity is recreated.
        launchNavigatorButton.visibility = if (getNavigatorLaunchIntent() != null)
            View.VISIBLE
        else
            View.GONE
    }

    private fun startAndBindServiceWithDevice() {
        // The device can be null when the extra is absent, and it is forwarded to the service as
        // it is.
        val device = intent.getParcelableExtraCompat("device", BluetoothDevice::class.java)

        val i = Intent(this, BluetoothLocationService::class.java)
            .putExtra("device", device)

        // Starting the service, not only binding it, keeps it running after onDestroy unbinds,
        // until disconnect() stops it.
        ContextCompat.startForegroundService(this, i)
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detaches the listener so the service stops calling into this destroyed activity.
        service?.listener = null
        // unbindService throws if the activity never bound, for example when permissions were
        // denied; that error is swallowed here.
        try {
            unbindService(serviceConnection)
        } catch (t: Throwable) {
        }
    }

    /**
     * Sets the text directly, without posting to the UI thread as the other callbacks do.
     */
    override fun onStatusChanged(status: String) {
        this.status.text = status
    }

    override fun onNmeaReceived(msg: NMEAMessage) {
        // Listener callbacks may arrive off the main thread, so view updates are posted to it.
        runOnUiThread {
            update(msg)
        }
    }

    override fun onUwisReceived(data: UWISData) {
        // Only diving data flagged isSelf is shown; other UWIS data is dropped.
        if (data is UWISDivingData && data.isSelf) {
            runOnUiThread {
                update(data)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_BLE_PERMS) {
            // An empty result array, such as a cancelled request, counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (granted) {
                startAndBindServiceWithDevice()
            } else {
                Toast.makeText(this, R.string.location_access_not_granted, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A NaN value means the reading is missing. The field then keeps its previous text, or stays
     * hidden if it was never set. Time and name are always written.
     */
    private fun update(data: UWISDivingData) {
        time.set(data.date.toString())

        if (!data.latitude.isNaN())
            latitude.set(getString(R.string.coord_format, data.latitude))
        if (!data.longitude.isNaN())
            longitude.set(getString(R.string.coord_format, data.longitude))
        if (!data.depth.isNaN())
            depth.set(getString(R.string.unit_value, data.depth, "m"))
        if (!data.canisterPressure.isNaN())
            canisterPressure.set(getString(R.string.unit_value, data.canisterPressure, "bar"))
        if (!data.temperature.isNaN())
            temperature.set(getString(R.string.unit_value_no_space, data.temperature, "°C"))

        name.set(data.name)
    }

    private fun update(msg: NMEAMessage) {
        // Only GGA, GLL and VTG messages update the screen; other NMEA types fall through
        // untouched.
        when (msg) {
            is GGAMessage -> {
                msg.altitude?.let {
                    altitude.set(getString(R.string.unit_value, it, "m"))
                }
                msg.dgpsAge?.let {
                    dgpsAge.set(getString(R.string.unit_value, it, "s"))
                }
                msg.dgpsStation?.let {
                    dgpsStation.set(it.toString())
                }
                msg.geoidalSeparation?.let {
                    geoidalSeparation.set(getString(R.string.unit_value, it, "m"))
                }
                msg.hdop?.let {
                    hdop.set(it.toString())
                }
                msg.latitude?.let {
                    latitude.set(getString(R.string.coord_format, it))
                }
                msg.longitude?.let {
                    longitude.set(getString(R.string.coord_format, it))
                }
                msg.numSatellites?.let {
                    numSatellites.set(it.toString())
                }
                msg.time?.let {
                    time.set(it.toString())
                }
                msg.gpsQuality?.let {
                    // The when covers all three GPSQuality values, so it needs no else branch.
                    gpsQuality.text = when (it) {
                        GPSQuality.NO_FIX -> getString(R.string.no_fix)
                        GPSQuality.GPS_FIX -> getString(R.string.gps_fix)
                        GPSQuality.DGPS_FIX -> getString(R.string.dgps_fix)
                    }
                    // The DGPS rows appear only with a DGPS fix. When hidden, they keep the last
                    // values they were given.
                    val dgpsVisibility = if (it == GPSQuality.DGPS_FIX)
                        View.VISIBLE
                    else
                        View.GONE
                    dgpsAgeField.visibility = dgpsVisibility
                    dgpsStationField.visibility = dgpsVisibility
                }

            }

            is GLLMessage -> {
                msg.latitude?.let {
                    latitude.set(getString(R.string.coord_format, it))
                }
                msg.longitude?.let {
                    longitude.set(getString(R.string.coord_format, it))
                }
                msg.time?.let {
                    time.set(it.toString())
                }
            }

            is VTGMessage -> {
                msg.speedKmh?.let {
                    speed.set(getString(R.string.unit_value, it, "km/h"))
                }
                msg.trackMagnetic?.let {
                    trackMagnetic.set(getString(R.string.unit_value_no_space, it, "°"))
                }
                msg.trackTrue?.let {
                    trackTrue.set(getString(R.string.unit_value_no_space, it, "°"))
                }

            }
        }
    }

    /**
     * The first press only shows a confirmation toast. The second press finishes the activity
     * through super and then stops the service.
     */
    override fun onBackPressed() {
        if (backAlreadyPressed) {
            super.onBackPressed()
            disconnect()
        } else {
            Toast.makeText(this, getString(R.string.confirm_back), Toast.LENGTH_SHORT).show()
            backAlreadyPressed = true
        }
    }

    /**
     * Ends the service's started state, so the binding is all that still holds it.
     */
    private fun disconnect() {
        stopService(Intent(this, BluetoothLocationService::class.java))
    }

    /**
     * API 33 adds the class-typed getParcelableExtra; older versions fall back to the deprecated
     * untyped overload.
     */
    private inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(
        key: String,
        clazz: Class<T>
    ): T? {
        return if (Build.VERSION.SDK_INT >= 33) {
            getParcelableExtra(key, clazz)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(key)
        }
    }

    companion object {
        private const val TAG = "VMERCON/RA"
        /**
         * The request code that lets onRequestPermissionsResult recognise the answer to
         * ensureBlePermissions.
         */
        private const val REQ_BLE_PERMS = 1002
        /**
         * Package ids that getNavigatorLaunchIntent probes, in this order.
         */
        const val uwisId = "com.valtamer.navigator.uwis"
        const val milProId = "com.valtamer.navigator.milPro"
        const val techRecId = "com.valtamer.navigator.techRec"
    }
}
