package data.util

import java.security.MessageDigest

/**
 * Message digests of strings.
 */
object HashUtils {

    /** The lowercase hex digest of the UTF-8 bytes of [data]; an unknown [algorithm] throws. */
    fun digest(data: String, algorithm: String): String =
        MessageDigest.getInstance(algorithm).digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
}
