package data.models

import com.wortise.ads.device.DeviceType
import com.wortise.ads.device.ScreenOrientation

/**
 * The device card: hardware and versions.
 */
data class DeviceInfo(
    val deviceMaker: String,
    val deviceOemId: String,
    val isoCountry: String,
    val isoLanguage: String,
    val language: String,
    val modelId: String,
    val orientation: ScreenOrientation?,
    val os: String,
    val osVersion: String,
    val osVersionNumber: Int,
    val screenResolution: DimensionsData?,
    val timezone: String,
    val type: DeviceType,
    val architecture: String?,
    val isTablet: Boolean
)
