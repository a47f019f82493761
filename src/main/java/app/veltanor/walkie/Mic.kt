/*
 * Captures mono 16-bit mic audio on its own thread and hands it to block in frames of
 * Voice.SAMPLES samples. start records the new thread in thread, and stop clears that field. The
 * loop ends once thread no longer holds the current thread, and the recorder is then stopped and
 * released.
 */
package app.veltanor.walkie

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process

/** Records from the mic until stopped. Calls [block] on the capture thread with
 *  each frame. */
class Mic(private val block: (ShortArray) -> Unit) {

    @Volatile private var thread: Thread? = null

    fun start() {
        if (thread != null) return
        // Set before the start, so the capture loop finds itself the current thread.
        Thread({ capture() }, "walkie-mic").also { thread = it }.start()
    }

    fun stop() {
        thread = null
    }

    private fun capture() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

        val rates = listOf(8000, 16000)
        // Picks the first of 8000 or 16000 Hz for which the device reports a buffer size; if
        // neither works, capture returns without recording.
        val rate = rates.firstOrNull { AudioRecord.getMinBufferSize(it, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0 }
            ?: return
        // div is 1 at 8000 Hz and 2 at 16000 Hz, so frame doubles the samples read; the buffer
        // holds at least two frames of 2-byte samples.
        val div = rate / 8000
        val frame = Voice.SAMPLES * div
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val bufSize = maxOf(minBuf, frame * 2 * 2)

        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
        } catch (_: Exception) { null }

        try {
            if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) return
            rec.startRecording()
            val wide = ShortArray(frame)

            while (thread === Thread.currentThread()) {
                var got = 0
                while (got < frame) {
                    val n = rec.read(wide, got, frame - got)
                    // A read error or zero count ends capture, going through finally so the
                    // recorder is still released.
                    if (n <= 0) return
                    got += n
                }
                // Frames taken at a higher rate are averaged down to 320 samples.
                val out = if (div == 1) wide.copyOf() else ShortArray(Voice.SAMPLES) { i ->
                    ((wide[i * 2].toInt() + wide[i * 2 + 1]) / 2).toShort()
                }
                block(out)
            }
        } catch (_: IllegalStateException) {
        } finally {
            if (rec != null) {
                try { rec.stop() } catch (_: IllegalStateException) { }
                rec.release()
            }
        }
    }
}
