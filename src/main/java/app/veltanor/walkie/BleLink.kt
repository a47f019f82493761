package app.veltanor.walkie

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Bluetooth LE link. Each side advertises the room channel, its half of the
// session id and the PSM of an L2CAP server, and scans for the same channel.
// Only the side whose half is the larger (unsigned) dials, so two phones
// never connect to each other twice. At most MOST peers are kept.
@SuppressLint("MissingPermission")
class BleLink(private val context: Context) : Link {

    override val kind = Link.Kind.BLUETOOTH

    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private var room: Room? = null
    private var half = 0
    private lateinit var heard: (ByteArray, Int, Link.Kind, Int?) -> Unit

    @Volatile private var on = false
    // Counts the starts, so the keep loop and the delayed quiet() of an earlier run leave a later one be.
    @Volatile private var turn = 0

    private val lines = ConcurrentHashMap<Int, Line>()

    // last failure, cleared whenever open() runs again
    @Volatile private var problem: String? = null

    /**
     * The order sets precedence. An open line reports "on" even while problem is set.
     */
    override val state: String
        get() = when {
            adapter == null || !context.packageManager
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) -> "unsupported"
            !allowed() -> "no_permission"
            !on -> "off"
            !adapter.isEnabled -> "bt_off"
            lines.isNotEmpty() -> "on"
            else -> problem ?: "searching"
        }

    override val peers: Int get() = lines.size

    private fun allowedOk(p: String) =
        context.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private fun allowed(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            allowedOk(Manifest.permission.BLUETOOTH_SCAN) &&
            allowedOk(Manifest.permission.BLUETOOTH_CONNECT) &&
            allowedOk(Manifest.permission.BLUETOOTH_ADVERTISE)
        else allowedOk(Manifest.permission.ACCESS_FINE_LOCATION)

    // coded PHY with extended advertising, for longer range
    private val far: Boolean
        get() = adapter != null && adapter.isLeCodedPhySupported && adapter.isLeExtendedAdvertisingSupported

    // dials peers of the same room whose half is smaller than ours
    private val found = object : ScanCallback() {
        override fun onScanResult(type: Int, res: ScanResult) {
            val data = res.scanRecord?.getServiceData(ParcelUuid(SERVICE)) ?: return
            // Service data is channel (4 bytes), half (4) and PSM (2), so anything shorter than 10
            // bytes can't be ours.
            if (data.size < 10) return
            val b = ByteBuffer.wrap(data)
            val r = room ?: return
            // The scan filter already matches on the channel, but the channel is checked again
            // before anything is dialed.
            if (b.int != r.channel) return
            val theirHalf = b.int
            // The PSM was written as a signed short, so it is masked back to 0..65535.
            val psm = b.short.toInt() and 0xFFFF
            // The halves are compared unsigned, so 0x80000000 counts as larger than 0x7FFFFFFF.
            // Only the larger half dials, and equal halves never connect.
            if (theirHalf == half || half.toUInt() < theirHalf.toUInt()) return
            if (lines.containsKey(theirHalf) || lines.size >= MOST) return
            val now = System.currentTimeMillis()
            // A peer with no entry counts as last dialed at 0, so the first result always dials.
            if (now - (knocking[theirHalf] ?: 0L) < 8_000) return
            knocking[theirHalf] = now
            // Dialing blocks for up to 8 s on the GATT wait and then on connect, so it runs on its
            // own thread instead of the scan callback.
            Thread({ knock(res.device, theirHalf, psm, res.primaryPhy == BluetoothDevice.PHY_LE_CODED) }, "walkie-ble-out").start()
        }

        override fun onScanFailed(errorCode: Int) { problem = "scan_failed" }
    }

    // when each peer was last dialed, so repeated scan results don't dial it again within 8 s
    private val knocking = ConcurrentHashMap<Int, Long>()

    override fun start(room: Room, session: Long, heard: (ByteArray, Int, Link.Kind, Int?) -> Unit) {
        this.room = room
        this.heard = heard
        // The upper 32 bits of the session become our half. For example, session
        // 0x1234567800000001 gives half 0x12345678.
        this.half = (session ushr 32).toInt()
        // What an earlier run left open goes first; its keep loop ends on its next check.
        val t = synchronized(this) { quiet(); on = true; ++turn }
        Thread({ keep(t) }, "walkie-ble").start()
    }

    override fun stop() {
        on = false
        val t = turn
        // tear down after a short delay, off the caller's thread, unless it was started again
        Thread { Thread.sleep(250); synchronized(this) { if (turn == t) quiet() } }.start()
    }

    override fun send(frame: ByteArray) {
        lines.values.forEach { it.send(frame) }
    }

    // Every 3 seconds checks whether Bluetooth is on and permitted, and
    // starts or stops advertising and scanning when that changes.
    private fun keep(t: Int) {
        var running = false
        while (on && turn == t) {
            val should = adapter?.isEnabled == true && allowed()
            try {
                if (should && !running) { open(); running = true }
                        else if (!should && running) { quiet(); running = false }
            } catch (_: Exception) {
                quiet()
                problem = "failed"
                running = false
            }
            Thread.sleep(3000)
        }
    }

    // Opens an L2CAP server, advertises channel, half and PSM, and scans
    // for others on the same channel.
    private fun open() {
        problem = null
        val ad = adapter!!

        val server = ad.listenUsingInsecureL2capChannel()
        this.server = server
        Thread({
            // quiet() nulls and closes the server, so accept() throws and this loop ends. A later
            // open() starts a fresh loop for its own server.
            while (on && this.server === server) {
                val s = try { server.accept() } catch (_: IOException) { break }
                // An accepted socket has no expected peer, so whoever answers is taken.
                take(s, null)
            }
        }, "walkie-ble-in").start()

        // Channel, half and PSM in the 10-byte layout that onScanResult reads.
        val service = ByteBuffer.allocate(10)
            .putInt(room!!.channel).putInt(half).putShort(server.psm.toShort()).array()
        val data = AdvertiseData.Builder()
            .addServiceData(ParcelUuid(SERVICE), service)
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .build()

        val adv: BluetoothLeAdvertiser? = ad.bluetoothLeAdvertiser
        if (adv != null) {
            adv.startAdvertising(
                AdvertiseSettings.Builder()
                    .setConnectable(true)
                    .setTimeout(0)
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build(),
                data, advertised
            )
            // the same data again on the coded PHY, where supported
            if (far) adv.startAdvertisingSet(
                AdvertisingSetParameters.Builder()
                    .setLegacyMode(false)
                    .setConnectable(true)
                    .setPrimaryPhy(BluetoothDevice.PHY_LE_CODED)
                    .setSecondaryPhy(BluetoothDevice.PHY_LE_CODED)
                    .setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM)
                    .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                    .build(),
                data, null, null, null, farAdvertised
            )
        } else problem = "no_advertise"

        val scan = ad.bluetoothLeScanner ?: return
        val filter = ScanFilter.Builder()
            .setServiceData(ParcelUuid(SERVICE), ByteBuffer.allocate(4).putInt(room!!.channel).array())
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .apply {
                // Non-legacy scanning is needed to receive the extended advertisements sent on the
                // coded PHY.
                if (far) { setLegacy(false); setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED) }
            }
            .build()
        scan.startScan(listOf(filter), settings, found)
    }

    // Stops scanning and advertising, closes the server and every line.
    private fun quiet() {
        // Each stop is wrapped on its own, so one failure doesn't skip the rest.
        try { adapter?.bluetoothLeScanner?.stopScan(found) } catch (_: Exception) {}
        try { adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertised) } catch (_: Exception) {}
        try { adapter?.bluetoothLeAdvertiser?.stopAdvertisingSet(farAdvertised) } catch (_: Exception) {}
        try { server?.close() } catch (_: IOException) {}
        server = null
        // A copy is taken because close() removes each line from the map.
        lines.values.toList().forEach { it.close() }
    }

    private val advertised = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) { problem = "no_advertise" }
    }

    private val farAdvertised = object : AdvertisingSetCallback() {
        override fun onAdvertisingSetStarted(set: AdvertisingSet?, txPower: Int, status: Int) {}
    }

    private var server: BluetoothServerSocket? = null

    // Dials a peer's L2CAP channel; if it was heard on the coded PHY, a
    // coded-PHY GATT connection is set up first.
    private fun knock(dev: BluetoothDevice, them: Int, psm: Int, coded: Boolean) {
        // The GATT link, if any, then belongs to the line and is closed with it.
        val gatt = if (coded) longRange(dev) else null
        try {
            val s = dev.createInsecureL2capChannel(psm)
            // A socket that doesn't connect is closed here; the line closes one that does.
            try { s.connect() } catch (e: Exception) { s.close(); throw e }
            take(s, them, gatt)
        } catch (_: IOException) { gatt?.close() }
        catch (_: SecurityException) { gatt?.close() }
    }

    // GATT connection over the coded PHY; null unless it connects within 8 seconds
    private fun longRange(dev: BluetoothDevice): BluetoothGatt? {
        val answered = java.util.concurrent.LinkedBlockingQueue<Boolean>()
        val g = dev.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    g.setPreferredPhy(BluetoothDevice.PHY_LE_CODED_MASK,
                                      BluetoothDevice.PHY_LE_CODED_MASK,
                                      BluetoothDevice.PHY_OPTION_S2)
                    answered.offer(true)
                } else answered.offer(false)
            }
        }, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_CODED_MASK)
            ?: return null
        // A timeout gives null, so it is treated the same as a failed connect.
        return if (answered.poll(8, java.util.concurrent.TimeUnit.SECONDS) == true) g
               else { g.close(); null }
    }

    // Exchanges halves, registers the line and hands every incoming frame
    // to heard until the socket ends or a bad length arrives.
    private fun take(s: BluetoothSocket, them: Int?, gatt: BluetoothGatt? = null) {
        Thread({
            var ln: Line? = null
            try {
                val inp = DataInputStream(s.inputStream)
                val out = s.outputStream
                // Both sides write their half before reading, so neither waits on the other.
                out.write(ByteBuffer.allocate(4).putInt(half).array()); out.flush()
                val who = inp.readInt()
                // Because && binds tighter, this reads (dialed and wrong peer) or full. Returning
                // falls through to finally, which closes the socket.
                if (them != null && who != them || lines.size >= MOST) return@Thread
                val l = Line(who, s, gatt); ln = l
                // A second line to the same peer replaces the first and closes it. The old line's
                // close() can't remove the new one.
                lines.put(who, l)?.close(); l.start()
                // This buffer is reused for every frame and sized to the largest allowed.
                val buf = ByteArray(Frame.MAX)
                while (on) {
                    val len = inp.readUnsignedShort()
                    // A bad length means the stream can't be resynced, so the line ends.
                    if (len < Frame.HEAD || len > Frame.MAX) break
                    inp.readFully(buf, 0, len)
                    // A copy is made because the buffer is overwritten by the next frame.
                    val f = buf.copyOf(len)
                    heard(f, len, kind, null)
                }
            } catch (_: IOException) {
            } finally {
                ln?.close()
                try { s.close() } catch (_: IOException) {}
                gatt?.close()
            }
        }, "walkie-ble-line").start()
    }

    // One connected peer; outgoing frames wait in a bounded queue.
    private inner class Line(private val who: Int, private val s: BluetoothSocket, private val gatt: BluetoothGatt?) {
        /**
         * This holds at most 60 frames, so a slow peer can't grow memory.
         */
        private val out = java.util.concurrent.LinkedBlockingQueue<ByteArray>(60)
        @Volatile private var open = true

        // writes queued frames, each behind a two-byte length
        fun start() = Thread({
            try {
                val o = s.outputStream
                while (open) {
                    // The poll times out every 2 s so the loop notices that close() ran.
                    val f = out.poll(2, java.util.concurrent.TimeUnit.SECONDS) ?: continue
                    // The length is big-endian, matching readUnsignedShort. For example, 300 bytes
                    // gives 0x01 0x2C.
                    o.write(byteArrayOf((f.size ushr 8).toByte(), f.size.toByte()) + f)
                    o.flush()
                }
            } catch (_: IOException) {
            } catch (_: InterruptedException) {
            } finally { close() }
        }, "walkie-ble-send").start()

        // when the queue is full, the oldest frames are dropped
        fun send(f: ByteArray) { while (!out.offer(f)) out.poll() }

        fun close() {
            open = false
            // only if a newer line for the same peer hasn't replaced this one
            lines.remove(who, this)
            try { s.close() } catch (_: IOException) {}
            gatt?.close()
        }
    }

    private companion object {
        const val MOST = 6

        private val SERVICE = UUID.fromString("0d07e11a-5a1c-4b0e-9d3a-0d07e11a0001")
    }
}
