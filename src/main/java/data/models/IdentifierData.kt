package data.models

/**
 * The device's identifiers.
 */
data class IdentifierData(
    val advertisingId: String?,
    val advertisingTrackingLimited: Boolean?,
    val wifiInfo: WifiInfoData?
)
