package data.collect

import android.content.Context
import android.os.Build
import com.wortise.ads.device.DeviceType
import com.wortise.ads.device.ScreenOrientation
import data.device.ArchitectureInfo
import data.device.DeviceFlags
import data.models.DeviceInfo
import java.util.Locale
import java.util.TimeZone

/**
 * Kortet [DeviceInfo] — hardvaran och versionen.
 */
object DeviceInfoCollector {

    /**
     * Utfor [DeviceInfo].
     */
    fun collect(context: Context): DeviceInfo = DeviceInfo(
        deviceMaker = Build.MANUFACTURER,
        deviceOemId = Build.DEVICE,
        isoCountry = Locale.getDefault().country,
        isoLanguage = Locale.getDefault().language,
        language = Locale.getDefault().toLanguageTag(),
        modelId = Build.MODEL,
        orientation = ScreenOrientation.from(context),
        os = "android",
        osVersion = Build.VERSION.RELEASE,
        osVersionNumber = Build.VERSION.SDK_INT,
        screenResolution = DimensionsCollector.collect(context),
        timezone = TimeZone.getDefault().id,
        type = DeviceType.from(context),
        architecture = ArchitectureInfo.get(context),
        isTablet = DeviceFlags.isTablet()
    )
}
