/*
 * Keeps one Bluetooth device connected in a foreground service and reads location data from it.
 * That data drives a LocationMocker, the status notification, broadcasts and an optional bound
 * Listener. The first onStartCommand goes foreground and takes the device from the intent or the
 * stored address. It then picks a UWIS or plain RFCOMM connection by the device's name. Once a
 * first connection succeeds, the receiving flag stays set, so every drop or failure reconnects and
 * every success starts a new reader thread. onDestroy clears that flag before closing.
 */
package com.talririo.uwisbluetooth

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlin.concurrent.thread

/**
 * Returns the device's name where it may be read and is non-null, otherwise its MAC address. A
 * SecurityException while reading the name also falls back to the address.
 */
private fun nameOrAddressSafe(context: Context, d: BluetoothDevice): String {
    // On 12+, reading the name requires BLUETOOTH_CONNECT
    val canReadName = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) ||
            (ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED)
    return if (canReadName) {
        try {
            d.name ?: d.address
        } catch (_: SecurityException) {
            d.address
        }
    } else d.address
}

class BluetoothLocationService : Service() {

    /**
     * Created in onCreate, started on each connect and stopped on each disconnect. The reader
     * threads feed it every location they decode.
     */
    private lateinit var mocker: LocationMocker

    /**
     * Channels exist only from API 26. This runs before every notification is built; creating a
     * channel whose ID already exists does not add a second one.
     */
    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW // no sound/badge ever
            ).apply { description = "Bluetooth foreground service"; setShowBadge(false) }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(ch)
        }
    }

    /**
     * Used only for the first startForeground call, before contentIntent exists, so it has no tap
     * action. Later updates replace it under the same ID.
     */
    private fun dummyNotification(): Notification {
        ensureNotificationChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_disconnected)
            .setContentTitle(getString(R.string.placeholder))
            .setOngoing(true)
            .build()
    }

    private val notificationManager by lazy {
        NotificationManagerCompat.from(this)
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; below that, posting needs no
     * grant.
     */
    private fun canPostNotifications(): Boolean {
        return if (Build.VERSION.SDK_INT < 33) true else
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Without the permission, or if notify throws SecurityException, the update is simply not
     * shown and the caller carries on.
     */
    private fun notifySafe( id: Int, n: Notification) {
        if (!canPostNotifications()) {
            return
        }
        try {
            notificationManager.notify(id, n)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Set in onStartCommand before the first connect, so every status and fix notification built
     * after that opens ReceiveActivity when tapped.
     */
    private lateinit var contentIntent: PendingIntent

    private var currentToast: Toast? = null

    /**
     * Cancels the previous toast first, so a reconnected message replaces a connection-lost one
     * instead of queueing behind it.
     */
    private fun showToast(msg: String, length: Int = Toast.LENGTH_SHORT) {
        if (currentToast != null) {
            currentToast?.cancel()
        }

        val toast = Toast.makeText(this, msg, length)
        toast.show()

        currentToast = toast
    }

    /**
     * Not ongoing by default; of the status updates, only the connecting and reconnecting ones set
     * the ongoing flag.
     */
    private fun statusNotification(status: String, icon: Int, ongoing: Boolean = false): Notification {
        ensureNotificationChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(status)
            .setOngoing(ongoing)
            .setContentIntent(contentIntent)
            .setAutoCancel(false)
            .build()
    }

    /**
     * The title names the connected device, or shows the disconnected text when no connection is
     * up. The caller supplies the body.
     */
    private fun buildFixNotification(body: String): Notification {
        val deviceName: String = if (btConnection.isConnected) {
            nameOrAddressSafe(this, btConnection.device)
        } else {
            getString(R.string.disconnected_device)
        }
        ensureNotificationChannel()
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_receiving)
            .setContentTitle(getString(R.string.receiving_location, deviceName))
            .setContentText(body)
            .setOngoing(true)
            .setContentIntent(contentIntent)
            .build()
    }

    /**
     * Both coordinates must be present; a sentence with only one of them shows the waiting text.
     */
    private fun fixNotification(msg: GGAMessage): Notification {
        val body = if (msg.latitude != null && msg.longitude != null)
            getString(R.string.location_format, msg.latitude, msg.longitude)
        else
            getString(R.string.waiting_for_location_fix)
        return buildFixNotification(body)
    }

    private fun fixNotification(msg: UWISDivingData): Notification {
        val body = if (msg.hasLocation)
            getString(R.string.location_format, msg.latitude, msg.longitude)
        else
            getString(R.string.waiting_for_location_fix)
        return buildFixNotification(body)
    }

    private var reader: Thread? = null
    /**
     * False until the first onConnected, then true until onDestroy. While it is true, lost or
     * failed connections are retried and the reader loops continue. onConnecting also uses it to
     * tell a reconnect from a first attempt.
     */
    private var receiving = false

    /**
     * Initialized to a placeholder in onCreate, so bound clients can read it before any connection
     * event.
     */
    lateinit var lastStatus: String
        private set

    /**
     * Set by bound clients through LocalBinder. Its message callbacks run on the reader thread,
     * not the main thread.
     */
    var listener: Listener? = null

    /**
     * Every change reaches lastStatus and the listener. With notify = false, the current
     * notification is left as it is.
     */
    private fun setStatus(status: String, icon: Int, ongoing: Boolean = false, notify: Boolean = true) {
        lastStatus = status
        listener?.onStatusChanged(status)
        if (notify) {
            // The foreground notification also uses NOTIFICATION_ID, so every status or fix update
            // replaces it.
            notifySafe(NOTIFICATION_ID, statusNotification(status, icon, ongoing))
        }
    }

    private val connectionListener = object :
        BluetoothConnection.ConnectionListener {

        // receiving is still true after a drop, so this reports either a first attempt or a
        // reconnect; only a reconnect gets the connection-lost toast.
        override fun onConnecting(device: BluetoothDevice) {
            val msgId =
                if (receiving) R.string.reconnecting_to_device else R.string.connecting_to_device
            if (receiving) {
                showToast(getString(R.string.connection_lost, nameOrAddressSafe(this@BluetoothLocationService, device)))
            }
            setStatus(getString(msgId, nameOrAddressSafe(this@BluetoothLocationService, device)), R.drawable.ic_disconnected, ongoing = true)
        }

        // For each successful connection this starts a fresh reader thread and, for UWIS links,
        // registers the alarm command receiver. Mock locations resume last.
        override fun onConnected(device: BluetoothDevice) {
            setStatus(getString(R.string.connected_to_device, nameOrAddressSafe(this@BluetoothLocationService, device)), R.drawable.ic_connected)
            if (receiving) {
                showToast(getString(R.string.reconnected, nameOrAddressSafe(this@BluetoothLocationService, device)))
            }
            // Set before the reader starts, because the reader loop exits at once while receiving
            // is false.
            receiving = true

            reader = createReader().also { it.start() }

            if (btConnection is BluetoothUwisConnection) {
                val alarmFilter = IntentFilter().apply {
                    addAction("com.valtamer.uwis.ALARM_ACK")
                    addAction("com.valtamer.uwis.ALARM_REQUEST")
                    addAction("com.valtamer.uwis.ALARM_LIST")
                    addAction("com.valtamer.uwis.PREVIOUS_ALARM_LIST")
                    addAction("com.valtamer.uwis.ALARM_DESCRIPTION")
                }

                registerReceiverCompat(uwisAlarmReceiver, alarmFilter)
            }

            mocker.start()
        }

        // Reconnects to the same device while receiving. onDestroy clears receiving before
        // closing, so a shutdown close does not reconnect.
        override fun onDisconnected(device: BluetoothDevice) {
            setStatus(getString(R.string.disconnected_from_device, nameOrAddressSafe(this@BluetoothLocationService, device)), R.drawable.ic_disconnected, notify = false)

            if (receiving) {
                btConnection.connect(device)
            }

            mocker.stop()
        }

        // A failure before the first successful connection is ignored, so a first attempt is made
        // only once. After that, each failure retries at once with no delay.
        override fun onConnectionFailed(device: BluetoothDevice) {
            if (!receiving) {
                return
            }
            setStatus(getString(R.string.error_connecting, nameOrAddressSafe(this@BluetoothLocationService, device)), R.drawable.ic_disconnected)

            btConnection.connect(device)
        }
    }

    /**
     * Define the callbacks for application events.
     */
    interface Listener {
        /**
         * Called on the reader thread for each line that NMEAMessage.parse accepts.
         */
        fun onNmeaReceived(msg: NMEAMessage)
        /**
         * Called on the reader thread for every message taken from the UWIS queue, after the
         * service has handled it.
         */
        fun onUwisReceived(data: UWISData)
        fun onStatusChanged(status: String)
    }

    /**
     * Lets listen for Bluetooth devices being disconnected
     */
    private val deviceStateReceiver = object : BroadcastReceiver() {
        // Closes only when the dropped ACL link belongs to the connected device. For
        // BluetoothSocketConnection, close then reports onDisconnected, which reconnects while
        // receiving.
        override fun onReceive(ctx: Context, intent: Intent) {

            val device = getParcelableExtraCompat(
                intent,
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java
            )

            when (intent.action) {
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    if (btConnection.isConnected && device != null) {
                        if (device == btConnection.device) {
                            btConnection.close()
                        }
                    }
                }
            }
        }
    }

    /**
     * Filled by the UWIS reader thread from description messages and read by the alarm receiver,
     * so both threads share it.
     */
    private val alarmList = UWISAlarmList()

    /**
     * Turns in-app broadcasts into frames for the UWIS device. With an alarmId extra, ALARM_ACK
     * and ALARM_REQUEST send their own command, and any other action sends a description command
     * for that ID. For example, ALARM_ACK with alarmId 7 sends the ACK code with 7. Without an ID,
     * only ALARM_LIST acts: it requests the device's list, marks a new list as requested and
     * broadcasts the list held so far.
     */
    private val uwisAlarmReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.valtamer.uwis.ALARM_ACK", "com.valtamer.uwis.ALARM_REQUEST", "com.valtamer.uwis.PREVIOUS_ALARM_LIST", "com.valtamer.uwis.ALARM_LIST", "com.valtamer.uwis.ALARM_DESCRIPTION" -> {
                    // -1 marks a missing extra, so an alarm ID of -1 is never sent.
                    val id = intent.getIntExtra("alarmId", -1)
                    if (id != -1) {
                        // frame command codes sent to the device
                        val msgType = when (intent.action) {
                            "com.valtamer.uwis.ALARM_ACK" -> UWISData.ALLECO_ALARM_ACK.toInt()
                            "com.valtamer.uwis.ALARM_REQUEST" -> UWISData.ALLECO_ALARM_REQUEST.toInt()
                            else -> UWISData.ALLECO_ALARM_DESCRIPTION.toInt()
                        }

                        (btConnection as? BluetoothUwisConnection)?.sendFrame(msgType, id)
                    } else {
                        when(intent.action) {
                            "com.valtamer.uwis.ALARM_LIST" -> {
                                (btConnection as? BluetoothUwisConnection)?.sendSimpleFrame(UWISData.ALLECO_ALARM_LIST_REQUEST.toInt())
                                alarmList.newListRequested = true
                                sendBroadcast(alarmList.getList())

                            }
                        }
                    }
                }
                else -> return
            }

        }
    }

    /**
     * From API 33 the receiver is registered as not exported, so other apps cannot reach it; older
     * versions use the plain overload.
     */
    private fun registerReceiverCompat(r: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(r, filter)
        }
    }

    /**
     * Swallows the exception unregisterReceiver throws for a receiver that was never registered,
     * for example the alarm receiver on a non-UWIS connection.
     */
    private fun unregisterReceiverSafe(r: BroadcastReceiver) {
        runCatching { unregisterReceiver(r) }
    }

    /**
     * Builds an unstarted thread that matches the connection type; onConnected starts it.
     * receiving is tested only between messages, so after onDestroy a loop ends once its current
     * take or read returns.
     */
    private fun createReader() = when (val conn = btConnection) {
        is BluetoothUwisConnection -> thread(start = false, name = "UWISReader") {
            while (receiving) {
                val msg = conn.queue.take()
                when (msg) {
                    is UWISDivingData -> {
                        // Only records with isSelf set move the mock location and update the
                        // notification. Every diving record is broadcast.
                        if (msg.isSelf) {
                            mocker.setLocation(msg.getLocation())
                            notifySafe(NOTIFICATION_ID, fixNotification(msg))
                        }
                        sendBroadcast(msg.getIntent())
                    }
                    is UWISAlarm -> {
                        sendBroadcast(msg.getIntent())
                    }
                    is UWISAlarmDescription -> {
                        // Each description is stored, then answered with a description frame and its
                        // alarm ID.
                        alarmList.addAlarmToList(msg)
                        conn.sendFrame(
                            UWISData.ALLECO_ALARM_DESCRIPTION.toInt(),
                            msg.alarmId
                        )
                    }
                    is UWISListReady -> {
                        sendBroadcast(alarmList.getList())
                    }
                }
                listener?.onUwisReceived(msg)
            }
        }

        is BluetoothSocketConnection -> thread(start = false, name = "NMEAReader") {
            // getInputStream throws IllegalStateException if the connection has closed by the time
            // this thread runs.
            val reader = BufferedReader(InputStreamReader(conn.getInputStream()))

            while (receiving) {
                // stop on a read error or at the end of the stream
                val s = try {
                    reader.readLine()
                } catch (_: Throwable) {
                    break
                } ?: break

                // Lines that parse rejects are skipped. Each parsed sentence goes to the mocker,
                // and only GGA sentences update the notification.
                NMEAMessage.parse(s)?.also {
                    mocker.setLocationFromNMEAMessage(it)
                    if (it is GGAMessage) {
                        notifySafe(NOTIFICATION_ID, fixNotification(it))
                    }
                    listener?.onNmeaReceived(it)
                }
            }
        }

        else -> thread (start =  false) {  }
    }

    /**
     * A tap opens ReceiveActivity for this device above its declared parent activities. With
     * request code 0 and FLAG_UPDATE_CURRENT, a later call replaces the device extra in the same
     * PendingIntent.
     */
    private fun createBackStack(device: BluetoothDevice): PendingIntent {
        val resultIntent = Intent(this, ReceiveActivity::class.java)
            .putExtra("device", device)

        val stackBuilder = TaskStackBuilder.create(this)
            .addParentStack(ReceiveActivity::class.java)
            .addNextIntent(resultIntent)

        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return stackBuilder.getPendingIntent(
            /* requestCode = */ 0,
            /* flags = */ flags
        )!!
    }

    /**
     * Interact with the actual Bluetooth connection
     */
    private lateinit var btConnection: BluetoothConnection

    /**
     * preferences to get connected device from
     */
    private val preferences: SharedPreferences by lazy {
        getSharedPreferences(
            getString(R.string.preferences_name),
            Context.MODE_PRIVATE
        )
    }

    /**
     * Null on hardware without a Bluetooth adapter; lastDevice then returns null.
     */
    private val btAdapter: BluetoothAdapter? by lazy {
        (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    private fun setPreference(key: String, value: String) {
        preferences.edit {
            putString(key, value)
        }
    }

    private fun getPreference(key: String) : String? {
        return preferences.getString(key, null)
    }

    /**
     * Rebuilds the device from the MAC saved by onStartCommand. Returns null when none is saved,
     * there is no adapter, or the saved string is not a valid address.
     */
    private fun lastDevice(): BluetoothDevice? {
        val mac = getPreference("device") ?: return null
        val adapter = btAdapter ?: return null
        return try {
            adapter.getRemoteDevice(mac)
        } catch (_: IllegalArgumentException) { null }
    }

    /**
     * Once set, later start requests, even with another device, are ignored for the life of this
     * instance.
     */
    private var started = false

    /**
     * Clients use the returned binder to reach the service and set listener.
     */
    override fun onBind(intent: Intent?): IBinder {
        return LocalBinder()
    }

    /**
     * Returns START_STICKY, so a restart arrives with a null intent and reconnects through the
     * stored address.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!started) {
            started = true

            // Goes foreground with the placeholder before resolving the device, which is the step
            // that can throw.
            val notif = dummyNotification()
            // API 34 and up declare the connected-device and location types, API 29 to 33 only
            // location. Older versions use the overload without a type, which is all that exists
            // there.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(
                    NOTIFICATION_ID,
                    notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else if (Build.VERSION.SDK_INT >= 29) {
                startForeground(
                    NOTIFICATION_ID, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                )
            } else {
                startForeground(NOTIFICATION_ID, notif)
            }

            // A device in the intent wins over the stored one. With neither, this throws
            // IllegalStateException.
            val device = if (intent != null) {
                getParcelableExtraCompat(intent, "device", BluetoothDevice::class.java) ?: lastDevice() ?: throw IllegalStateException("Trying to start without intent or stored device")
            } else {
                lastDevice() ?: throw IllegalStateException("Trying to start without intent or stored device")
            }

            // Saving the address here lets a later sticky restart find the same device.
            setPreference("device", device.address)
            contentIntent = createBackStack(device)
            // The device name picks the protocol: UWIS for the matching prefixes, plain RFCOMM for
            // any other or unreadable name.
            btConnection = if (device.isUwisDevice) BluetoothUwisConnection(connectionListener, this) else BluetoothSocketConnection(connectionListener, this)

            btConnection.connect(device)
        }

        return START_STICKY
    }

    /**
     * lastStatus and the mocker exist before any start command or bind reaches the service.
     */
    override fun onCreate() {
        super.onCreate()
        lastStatus = getString(R.string.placeholder)
        mocker = LocationMocker(this)

        registerReceiverCompat(
            deviceStateReceiver,
            IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        )
    }

    /**
     * receiving is cleared before close, so an onDisconnected raised by close does not reconnect,
     * and the reader loops stop. close runs in runCatching because btConnection is unset if no
     * start command was handled.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiverSafe(uwisAlarmReceiver)
        receiving = false
        unregisterReceiverSafe(deviceStateReceiver)
        runCatching { btConnection.close() }

        notificationManager.cancelAll()

        // Stop giving updates to the notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION") stopForeground(true)
        }
    }

    /**
     * Clients in this process cast the binder and read service directly.
     */
    inner class LocalBinder : Binder() {
        val service: BluetoothLocationService
            get() = this@BluetoothLocationService
    }

    companion object {
        private const val TAG = "VMERCON/BLS"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "ble_foreground"
    }

    /**
     * Names starting with either prefix select the UWIS protocol. Without a readable name, the
     * result is false.
     */
    private val BluetoothDevice.isUwisDevice: Boolean
        get() {
            val deviceName: String? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this@BluetoothLocationService, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                try { this.name } catch (_: SecurityException) { null }
            } else {
                null
            }

            return deviceName?.startsWith("UWIS") == true || deviceName?.startsWith("RN4870") == true
        }

    /**
     * API 33 added the typed getter; older versions use the deprecated untyped one followed by a
     * cast.
     */
    private fun <T : Parcelable> getParcelableExtraCompat(intent: Intent, key: String, clazz: Class<T>): T? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(key, clazz)
        } else {
            @Suppress("DEPRECATION", "UNCHECKED_CAST")
            (intent.getParcelableExtra<Parcelable?>(key) as? T)
        }
    }

}
