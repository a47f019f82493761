/*
 * Checks that restarting a Bluetooth or Wi-Fi link right after stop, while the stopped run's
 * delayed teardown is still pending, keeps the new run's scanning, socket and direct-group
 * receiver. A final stop must remove them once its delay passes. Both tests rely on Robolectric
 * shadows and real sleeps, so each wait has to outlast the link's teardown delay.
 */
package app.veltanor.walkie

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A link started again right after a stop, within its teardown delay, keeps what the new run opened. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val room = Room.of("HJKM2345")!!
    /**
     * A listener that ignores every frame, for runs whose traffic is not checked.
     */
    private val heard: (ByteArray, Int, Link.Kind, Int?) -> Unit = { _, _, _, _ -> }

    @Test fun bluetoothScansOnWhenStartedAgainRightAfterAStop() {
        // Before the link starts, the shadows report the BLE feature, the scan, connect and
        // advertise permissions, and an enabled adapter.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        fun scanning() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty()
        val link = BleLink(app)
        link.start(room, 1L shl 32, heard)
        // Polls up to 100 times at 20 ms, about two seconds in all, for the first run to register
        // a scan callback.
        repeat(100) { if (!scanning()) Thread.sleep(20) }
        assertTrue(scanning())
        link.stop()
        link.start(room, 1L shl 32, heard)
        // The 600 ms wait outlasts the stopped run's teardown, which must not remove the new run's
        // scan. After the last stop, 400 ms must be enough for the scan to go.
        Thread.sleep(600)
        assertTrue(scanning())
        assertEquals("searching", link.state)
        link.stop()
        Thread.sleep(400)
        assertFalse(scanning())
    }

    @Test fun wifiKeepsItsSocketAndDirectGroupWhenStartedAgainRightAfterAStop() {
        // The direct group counts as present while a receiver for the P2P connection-changed
        // action is registered.
        fun grouped() = shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) }
        val got = LinkedBlockingQueue<Int>()
        val link = WifiLink(app)
        link.start(room, 1L) { _, _, _, _ -> }
        link.stop()
        link.start(room, 1L) { _, n, _, _ -> got.put(n) }
        Thread.sleep(300)
        // Runs the main looper's pending work across 400 ms, so the stopped run's delayed teardown
        // has its chance to act.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // A frame from a peer reaches the new run at once, not after a rebind.
        val frame = Frame(Frame.HELLO, 3, room.channel, 7L, 1, "Bea".toByteArray()).bytes()
        // A frame sent over loopback to the link's port must reach the second run's listener
        // within one second, with its full length.
        DatagramSocket().use { it.send(DatagramPacket(frame, frame.size, InetAddress.getLoopbackAddress(), 47474)) }
        assertEquals(frame.size, got.poll(1, TimeUnit.SECONDS))
        assertTrue(grouped())
        link.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(grouped())
    }
}
