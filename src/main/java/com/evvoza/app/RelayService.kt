/*
 * The foreground service that connects one server to the consoles on the phone's network. Each
 * start replaces what ran before: a NetherNetServer polls the server, and with the LAN switch on a
 * Relay (RakNet, with TransferJoin in transfer mode) and a NetherNetRelay each run on a thread of
 * their own; XboxShare runs when the Xbox switch is on and an account is signed in. Every part
 * writes its own fields of RelayStatus, and only while its server is still the one shown, so a
 * late report from a stopped part changes nothing.
 */
package com.evvoza.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.net.BindException
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlin.concurrent.thread

class RelayService : Service() {

    private var running: Running? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val host = intent?.getStringExtra(EXTRA_HOST)
        if (host == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val server = Server(intent.getStringExtra(EXTRA_NAME).orEmpty(), host, intent.getIntExtra(EXTRA_PORT, Relay.LAN_PORT))
        startForeground(NOTIFICATION_ID, notification(server))
        running?.stop()
        running = Running(server).also { it.start() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running?.stop()
        running = null
        RelayStatus.update { RelayState() }
        super.onDestroy()
    }

    private fun notification(server: Server): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW),
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.sloth_thumbs_up)
            .setContentTitle(getString(R.string.notification_title, server.label))
            .setContentText(server.address)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    /** Everything that relays one server, from start to stop. */
    private inner class Running(private val server: Server) {
        private val settings = AppSettings(this@RelayService)
        private val name = server.name.takeIf { it.isNotBlank() }
        private val netherNet = NetherNetServer(server.host, server.port) { info -> report { copy(netherNetInfo = info) } }
        private var relay: Relay? = null
        private var netherNetRelay: NetherNetRelay? = null
        private var xbox: XboxShare? = null
        private val threads = ArrayList<Thread>()

        // Transfers and NetherNet joins both count as joins.
        @Volatile private var transfers = 0
        @Volatile private var netherNetJoins = 0

        fun start() {
            val lan = settings.lan
            val transfer = settings.transfer
            val fresh = RelayState(server = server, lan = lan, transfer = transfer, phoneAddress = phoneAddress())
            RelayStatus.update { fresh }
            EventLog.add("Connecting to ${server.address}")
            netherNet.start()
            if (lan) {
                val relay = Relay(
                    server.host,
                    server.port,
                    name,
                    fallbackAllowed = { !netherNet.serverUp },
                    netherNetStatus = { netherNet.status?.takeIf { netherNet.serverUp } },
                    transferListener = if (!transfer) null else { consoles, transferred, activity ->
                        transfers = transferred
                        report { copy(consoles = consoles, joins = transfers + netherNetJoins, activity = activity) }
                    },
                ) { info, sessions, pings ->
                    report { copy(raknetInfo = info, consoles = if (transfer) consoles else sessions, raknetPings = pings) }
                }
                // The Relay's own listing stands in for the NetherNet side's, and in transfer mode it
                // lists a NetherNet-only server itself, so neither is listed twice.
                val netherNetRelay = NetherNetRelay(netherNet, name, advertiseAllowed = { relay.serverUp || !transfer }) { requests, accepted, activity ->
                    netherNetJoins = accepted
                    report { copy(netherNetRequests = requests, joins = transfers + netherNetJoins, activity = activity) }
                }
                this.relay = relay
                this.netherNetRelay = netherNetRelay
                threads += thread(name = "relay") { runPart("RakNet relay", relay::run) }
                threads += thread(name = "nethernet-relay") { runPart("NetherNet relay", netherNetRelay::run) }
            }
            val auth = XboxAuth(this@RelayService)
            if (settings.xbox && auth.signedIn) {
                xbox = XboxShare(auth, netherNet, server.label) { state -> report { copy(xbox = state) } }
                    .also { it.start() }
            }
        }

        fun stop() {
            relay?.stop()
            netherNetRelay?.stop()
            netherNet.stop()
            xbox?.stop()
            // The relays close their sockets before their threads end, so the ports are free after this.
            threads.forEach { it.join(JOIN_TIMEOUT_MS) }
            EventLog.add("Disconnected from ${server.address}")
        }

        /** Runs a relay until it stops; a port already taken goes to lanError, any other failure to error. */
        private fun runPart(part: String, run: () -> Unit) {
            try {
                run()
            } catch (e: BindException) {
                val message = "$part: the port is already in use (${e.message})"
                EventLog.add(message)
                report { copy(lanError = message) }
            } catch (e: Exception) {
                val message = "$part: ${e.javaClass.simpleName}: ${e.message}"
                EventLog.add(message)
                report { copy(error = message) }
            }
        }

        private fun report(change: RelayState.() -> RelayState) =
            RelayStatus.update { if (server === this@Running.server) change() else this }
    }

    companion object {
        private const val EXTRA_NAME = "name"
        private const val EXTRA_HOST = "host"
        private const val EXTRA_PORT = "port"
        private const val CHANNEL = "relay"
        private const val NOTIFICATION_ID = 1
        private const val JOIN_TIMEOUT_MS = 3_000L

        fun start(context: Context, server: Server) {
            context.startForegroundService(
                Intent(context, RelayService::class.java)
                    .putExtra(EXTRA_NAME, server.name)
                    .putExtra(EXTRA_HOST, server.host)
                    .putExtra(EXTRA_PORT, server.port),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RelayService::class.java))
        }

        /** The phone's IPv4 address on its local network, the one consoles reach it at. */
        private fun phoneAddress(): String? = try {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        } catch (e: Exception) {
            null
        }
    }
}
