package data.models

/**
 * The network card: the active connection.
 */
data class NetworkInfo(
    val networkType: String?,
    val networkSubtype: String?,
    val isConnected: Boolean,
    val isMobile: Boolean,
    val isRoaming: Boolean
)
