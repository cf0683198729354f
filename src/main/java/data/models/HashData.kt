package data.models

/**
 * The MD5 and SHA-1 of a value, in hex.
 */
data class HashData(val md5: String, val sha1: String)
