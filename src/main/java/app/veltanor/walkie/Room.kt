package app.veltanor.walkie

import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A room, and the key to it.
 *
 * The code, eight characters from an alphabet without I, L, O, 0 and 1 (so
 * it survives being read out aloud), is stretched into a key, from which the
 * channel id, the Wi-Fi group's name and its password are derived. All of it
 * is computed locally, so every phone with the same code ends up in the same
 * room.
 *
 * No code means no key: the values are then derived from a fixed key and
 * frames travel unencrypted.
 */
class Room private constructor(val code: String?, private val key: ByteArray?) {
    // Channel id; frames carrying another one are ignored.
    val channel: Int = ByteBuffer.wrap(derive(key ?: OPEN, "channel")).int

    // Wi-Fi Direct group name and passphrase.
    val groupName: String = "DIRECT-OT-" + hex(derive(key ?: OPEN, "group"), 4)
    /**
     * Ten bytes as 20 hex digits; the group name uses four bytes, eight digits.
     */
    val groupPass = hex(derive(key ?: OPEN, "pass"), 10)

    val open: Boolean get() = key == null

    /** Encrypts the body; the header stays readable and is authenticated. */
    fun seal(f: Frame): Frame = if (key == null) f else
        Frame(f.type, f.hops, f.channel, f.session, f.number, crypt(Cipher.ENCRYPT_MODE, key, f, f.body))

    /** Decrypts a frame of this room; null if it is foreign or cannot be opened. */
    fun unseal(f: Frame): Frame? {
        // Foreign frames are rejected before any decryption; in an open room this is the only
        // check.
        if (f.channel != channel) return null
        if (key == null) return f
        return try {
            Frame(f.type, f.hops, f.channel, f.session, f.number,
                crypt(Cipher.DECRYPT_MODE, key, f, f.body))
        } catch (_: GeneralSecurityException) {
            // A bad tag, from tampering or another key, throws a GeneralSecurityException, so such
            // frames become null.
            null
        }
    }

    /** Per-frame nonce from session and number, type and channel as the tie. */
    private fun crypt(mode: Int, key: ByteArray, f: Frame, data: ByteArray): ByteArray {
        // Eight bytes of session, then four of number; a session must never reuse a number under
        // one key, or GCM loses its guarantees.
        val nonce = ByteBuffer.allocate(12).putLong(f.session).putInt(f.number).array()
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            // Type and channel are authenticated, not encrypted; changing either, or session or
            // number through the nonce, fails decryption.
            updateAAD(ByteBuffer.allocate(5).put(f.type.toByte()).putInt(f.channel).array())
            doFinal(data)
        }
    }

    companion object {
        /**
         * 31 characters, so 31^8 = 852,891,037,441 possible codes.
         */
        const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
        const val CODE_LENGTH = 8
        private const val ROUNDS = 40_000
        private val OPEN = "VeltaNor open channel 1".toByteArray()

        /**
         * All open rooms share the channel derived from the fixed key.
         */
        fun open() = Room(null, null)

        fun of(code: String): Room? {
            // Dashes, spaces and characters outside the alphabet are dropped and case is ignored:
            // "abcd-efgh" becomes "ABCDEFGH".
            val c = clean(code)
            if (c.length != CODE_LENGTH) return null
            // Fixed salt: the same code gives the same key on every phone.
            val key = Room.pbkdf2(c.toByteArray(), "veltanor-walkie-1".toByteArray(), ROUNDS)
            return Room(c, key)
        }

        fun clean(code: String): String =
            code.uppercase(Locale.ROOT).filter { it in ALPHABET }

        fun newCode(): String = SecureRandom().let { r ->
            (1..CODE_LENGTH).map { ALPHABET[r.nextInt(ALPHABET.length)] }.joinToString("")
        }

        private fun mac(key: ByteArray) =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }

        private fun derive(key: ByteArray, what: String) = mac(key).doFinal(what.toByteArray())

        /**
         * Each byte gives two lowercase hex digits, negative bytes included.
         */
        private fun hex(b: ByteArray, n: Int) = b.take(n).joinToString("") { "%02x".format(it) }

        /** PBKDF2-HMAC-SHA256 with a single output block. */
        internal fun pbkdf2(pass: ByteArray, salt: ByteArray, rounds: Int): ByteArray {
            val hmac = mac(pass)
            // The big-endian block index 1 follows the salt; one block yields 32 bytes, an AES-256
            // key.
            var u = hmac.doFinal(salt + byteArrayOf(0, 0, 0, 1))
            val t = u.copyOf()
            repeat(rounds - 1) {
                u = hmac.doFinal(u)
                for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
            }
            return t
        }
    }
}
