package app.veltanor.walkie

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlin.random.Random

/** Wi-Fi Direct group for the walkie.

The phone takes turns at joining a group with the room's name and passphrase
and at making one itself. An owner that nobody has joined takes its group down
after a while, so that another phone can make one instead. */
class WifiGroup(private val context: Context) {

    /**
     * Both a Wi-Fi P2P system service and the Wi-Fi Direct feature are needed; without either,
     * start() does nothing.
     */
    val supported get() =
        manager != null &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)

    /**
     * Android 13 (33) and later ask for the nearby Wi-Fi devices permission for Wi-Fi Direct;
     * older versions ask for fine location.
     */
    fun allowed() =
        context.checkSelfPermission(
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.NEARBY_WIFI_DEVICES
            else Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    // Everything runs on the main looper, so steps never overlap.
    private val main = Handler(Looper.getMainLooper())
    private val manager =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private var channel: WifiP2pManager.Channel? = null

    private var room: Room? = null
    @Volatile private var joined = false
    @Volatile private var owner = false
    @Volatile private var members = 0
    /**
     * Time of the last connection change; an owner's wait before taking its group down counts from
     * here, so each change restarts it.
     */
    private var since = 0L
    /**
     * Counts take-downs of an unjoined group; after 999 the owner keeps its group.
     */
    private var alone = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            if (i.action != WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) return
            @Suppress("DEPRECATION")
            val info = i.getParcelableExtra<WifiP2pInfo>(WifiP2pManager.EXTRA_WIFI_P2P_INFO)

            @Suppress("DEPRECATION")
            val group = i.getParcelableExtra<WifiP2pGroup>(WifiP2pManager.EXTRA_WIFI_P2P_GROUP)

            joined = info?.groupFormed == true
            owner = info?.isGroupOwner == true
            members = group?.clientList?.size ?: 0
            since = System.currentTimeMillis()
        }
    }

    fun start(room: Room) {
        if (!supported) return

        main.post {
            this.room = room
            val m = manager!!
            channel = m.initialize(context, Looper.getMainLooper(), null)
            val filter = IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            // From Android 13 (33) a receiver must say whether other apps may reach it;
            // system broadcasts still arrive at a non-exported one.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            // The first attempt always joins an existing group before making one.
            step(makeOne = false)
        }
    }

    fun stop() {
        main.post {
            // A second stop, or a stop without start, does nothing, so the receiver is not
            // unregistered twice.
            if (room == null) return@post
            room = null
            // Drops pending steps so nothing runs after stopping, but not a start posted since;
            // step() also returns once room is null.
            main.removeCallbacksAndMessages(this@WifiGroup)
            try { context.unregisterReceiver(receiver) } catch (_: IllegalArgumentException) {}
            val ch = channel
            // Our own group is taken down when stopping.
            if (ch != null) try { manager?.removeGroup(ch, null) } catch (_: SecurityException) {}
            channel = null
        }
    }

    /**
     * Every phone builds the same config from the room, so a joining phone looks for the name and
     * passphrase an owner made.
     */
    private fun config(r: Room): WifiP2pConfig =
        @Suppress("DEPRECATION")
        WifiP2pConfig.Builder()
            .setNetworkName(r.groupName)
            .setPassphrase(r.groupPass)
            .setGroupOperatingBand(WifiP2pConfig.GROUP_OWNER_BAND_2GHZ)
            // The group is not kept as a persistent one.
            .enablePersistentMode(false)
            .build()

    private fun step(makeOne: Boolean) {
        val r = room ?: return
        val ch = channel ?: return
        val m = manager ?: return
        if (!allowed()) {
            stepLater(5_000, makeOne = false)
            return
        }

        if (joined) {
            // An owner nobody has joined takes its group down after a random wait,
            // so another phone can make one; the random part keeps phones started
            // together from doing it at the same moment.
            if (owner && members == 0 &&
                System.currentTimeMillis() - since > 25_000 + Random.nextLong(20_000) &&
                alone++ < 999
            ) {
                m.removeGroup(ch, null)
                stepLater(2_500, makeOne = false)
            } else stepLater(5_000, makeOne = false)
            return
        }

        // Turns alternate: after a successful request to make a group, wait 4 s and then join;
        // after a successful join request, wait 12 to 16 s and then make one. After a failure,
        // wait 2 to 7 s and switch.
        val cb = object : WifiP2pManager.ActionListener {
            override fun onSuccess() = stepLater(
                if (makeOne) 4_000 else 12_000 + Random.nextLong(4_000),
                makeOne = !makeOne
            )
            override fun onFailure(reason: Int) =
                stepLater(2_000 + Random.nextLong(5_000), makeOne = !makeOne)
        }
        try {
            if (makeOne) m.createGroup(ch, config(r), cb) else m.connect(ch, config(r), cb)
        } catch (_: SecurityException) {
            // The needed permission is missing; try joining again after 8 s.
            stepLater(8_000, makeOne = false)
        } catch (_: IllegalArgumentException) {
            // config(r) is built inside this try, so a name or passphrase the builder rejects
            // lands here.
            stepLater(20_000, makeOne = false)
        }
    }

    private fun stepLater(ms: Long, makeOne: Boolean) {
        main.postDelayed({ step(makeOne) }, this, ms)
    }
}
