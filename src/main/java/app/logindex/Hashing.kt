package app.logindex

import java.security.MessageDigest

internal object Hashing {
    /** SHA-256 of [bytes], as lowercase hex. */
    fun hash(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
