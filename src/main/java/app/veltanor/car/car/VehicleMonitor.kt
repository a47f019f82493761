package app.veltanor.car.car

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import app.veltanor.car.VeltaNorApp
import app.veltanor.car.core.SignalSnapshot
import app.veltanor.car.data.Repo
import app.veltanor.car.data.SignalReport

/**
 * The head unit's signal reader around [VehicleSignalReader], held by whoever needs it: the
 * activity while started (ui) and [VehicleMonitorService] while it runs. While held it reads the
 * car every [EVERY_MS] on its own thread, reports each snapshot to the [repo], and hands it to the
 * listener on the main thread. Off a head unit it never touches the Car API and reads nothing.
 */
class VehicleMonitor(private val app: VeltaNorApp, private val repo: Repo) {
    private val main = Handler(Looper.getMainLooper())

    /** Every read runs here, one at a time. */
    private val worker by lazy { Handler(HandlerThread("vehicle-monitor").apply { start() }.looper) }

    /** Made on first read, which only a head unit reaches. */
    private val reader by lazy { VehicleSignalReader(app) }

    /** Whether [reader] is connected; touched on the worker only. */
    private var connected = false

    private var screens = 0
    private var others = 0
    private val held get() = synchronized(this) { screens + others > 0 }

    @Volatile private var listener: ((SignalSnapshot, Boolean) -> Unit)? = null

    /**
     * Told on the read thread of each report that has events, and whether a screen holds the
     * monitor: the service's notices.
     */
    @Volatile var alerts: ((SignalReport, Boolean) -> Unit)? = null

    /** Hears each snapshot and whether it changed what is stored, on the main thread. */
    fun setListener(l: ((SignalSnapshot, Boolean) -> Unit)?) {
        listener = l
    }

    /** The periodic read: reads, then comes again while anyone holds the monitor. */
    private val tick = object : Runnable {
        override fun run() {
            read()
            synchronized(this@VehicleMonitor) {
                // One tick is ever queued: a hold taken during this read already queued one.
                worker.removeCallbacks(this)
                if (held) worker.postDelayed(this, EVERY_MS)
            }
        }
    }

    @Synchronized
    fun acquire(ui: Boolean) {
        if (ui) screens++ else others++
        // The first holder starts the reads.
        if (screens + others == 1 && app.automotive) {
            worker.removeCallbacks(tick)
            worker.post(tick)
        }
    }

    @Synchronized
    fun release(ui: Boolean) {
        if (ui) screens-- else others--
        // The last holder stops them and disconnects from the car.
        if (screens + others == 0 && app.automotive) {
            worker.removeCallbacks(tick)
            worker.post { reader.stop(); connected = false }
        }
    }

    /** Read now, besides the periodic reads. */
    fun kick() {
        if (app.automotive) worker.post { read() }
    }

    /** One read for the scan screen; [done] gets its snapshot on the main thread, null when none. */
    fun readNow(done: (SignalSnapshot?) -> Unit) {
        if (!app.automotive) { main.post { done(null) }; return }
        worker.post {
            val s = read()
            main.post { done(s) }
        }
    }

    /** One snapshot, reported to the repo, then to the listener and [alerts]. Worker only. */
    private fun read(): SignalSnapshot? {
        if (!connected) { reader.start(); connected = true }
        val s = runCatching { reader.snapshot() }.getOrNull()
        // A read while no one holds the monitor leaves nothing connected.
        if (!held) { reader.stop(); connected = false }
        if (s == null) return null
        val report = runCatching { repo.reportSnapshotDetailed(s) }.getOrDefault(SignalReport.NONE)
        val changed = report.events.isNotEmpty()
        main.post { listener?.invoke(s, changed) }
        if (changed) alerts?.invoke(report, synchronized(this) { screens > 0 })
        return s
    }

    private companion object {
        /** How often a held monitor reads the car. */
        const val EVERY_MS = 60_000L
    }
}
