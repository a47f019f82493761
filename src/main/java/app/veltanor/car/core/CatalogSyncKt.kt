@file:JvmName("CatalogSyncKt")

package app.veltanor.car.core

import java.security.MessageDigest

fun sha256Hex(bytes: ByteArray): String {
    val d = MessageDigest.getInstance("SHA-256").digest(bytes)
    return d.joinToString("") { "%02x".format(it) }
}
