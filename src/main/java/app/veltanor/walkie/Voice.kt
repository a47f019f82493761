package app.veltanor.walkie

/**
 * The speech codec: IMA ADPCM, 4 bits a sample, for one 40 ms frame of [SAMPLES] samples at
 * 8 kHz. Each block carries its own start (first sample and step index), so any block decodes
 * alone, whatever was lost before it.
 *
 * Block: `first sample i16 (big-endian) | step index u8 | 160 bytes of nibbles` for samples
 * 1..319, low nibble first, the last nibble zero. 163 bytes in all.
 */
object Voice {
    /** Samples in one block. */
    const val SAMPLES = 320

    /** Bytes in one block. */
    const val SIZE = 3 + SAMPLES / 2

    /** Keeps the step index from block to block, so a block starts already adapted to the voice. */
    class Encoder {
        private var index = 0

        fun block(pcm: ShortArray): ByteArray {
            val out = ByteArray(SIZE)
            var predicted = pcm[0].toInt()
            out[0] = (predicted shr 8).toByte()
            out[1] = predicted.toByte()
            out[2] = index.toByte()
            for (i in 1 until SAMPLES) {
                var diff = pcm[i] - predicted
                var nibble = 0
                if (diff < 0) { nibble = 8; diff = -diff }
                // The same delta the decoder will rebuild from the nibble, so both predict alike.
                var step = STEPS[index]
                var delta = step shr 3
                if (diff >= step) { nibble = nibble or 4; diff -= step; delta += step }
                step = step shr 1
                if (diff >= step) { nibble = nibble or 2; diff -= step; delta += step }
                step = step shr 1
                if (diff >= step) { nibble = nibble or 1; delta += step }
                predicted = (if (nibble and 8 != 0) predicted - delta else predicted + delta).coerceIn(-32768, 32767)
                index = (index + MOVES[nibble and 7]).coerceIn(0, STEPS.size - 1)
                val at = 3 + (i - 1) / 2
                out[at] = (out[at].toInt() or (if ((i - 1) % 2 == 0) nibble else nibble shl 4)).toByte()
            }
            return out
        }
    }

    /** One block back to [SAMPLES] samples; null when it is not a block. */
    fun decode(body: ByteArray): ShortArray? {
        if (body.size != SIZE) return null
        var index = body[2].toInt() and 0xFF
        if (index >= STEPS.size) return null
        var predicted = (body[0].toInt() shl 8) or (body[1].toInt() and 0xFF)
        val pcm = ShortArray(SAMPLES)
        pcm[0] = predicted.toShort()
        for (i in 1 until SAMPLES) {
            val b = body[3 + (i - 1) / 2].toInt()
            val nibble = (if ((i - 1) % 2 == 0) b else b shr 4) and 0xF
            val step = STEPS[index]
            var delta = step shr 3
            if (nibble and 4 != 0) delta += step
            if (nibble and 2 != 0) delta += step shr 1
            if (nibble and 1 != 0) delta += step shr 2
            predicted = (if (nibble and 8 != 0) predicted - delta else predicted + delta).coerceIn(-32768, 32767)
            index = (index + MOVES[nibble and 7]).coerceIn(0, STEPS.size - 1)
            pcm[i] = predicted.toShort()
        }
        return pcm
    }

    /** How the step index moves after each magnitude (the sign bit aside). */
    private val MOVES = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

    /** The IMA step sizes. */
    private val STEPS = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    )
}
