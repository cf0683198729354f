package data.models

/**
 * The Wi-Fi connection.
 */
data class WifiInfoData(
    val bssid: String?,
    val frequency: Int?,
    val rssi: Int,
    val ssid: String?
)
