package app.veltanor.walkie

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

class VoiceTest {
    @Test fun aToneSurvivesEachBlockAloneAndAMalformedBlockIsNull() {
        val encoder = Voice.Encoder()
        // 440 Hz at 8 kHz, three 40 ms frames in a row.
        val tone = List(3) { f -> ShortArray(320) { i -> (8000 * sin(2 * PI * 440 * (f * 320 + i) / 8000)).toInt().toShort() } }
        val blocks = tone.map { encoder.block(it) }
        assertTrue(blocks.all { it.size <= 563 })
        // Decoded out of order: each block stands alone (the first one is the step's warm-up).
        for (f in listOf(2, 1)) {
            val back = Voice.decode(blocks[f])!!
            assertEquals(320, back.size)
            val error = sqrt(back.indices.sumOf { i -> (back[i] - tone[f][i]).toDouble().let { it * it } } / 320)
            assertTrue("rms error $error in frame $f", error < 400) // under 5% of the amplitude
        }
        assertNull(Voice.decode(blocks[0].copyOf(100)))
        assertNull(Voice.decode(blocks[0].copyOf().also { it[2] = 89 }))
    }
}
