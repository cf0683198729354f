package data.collect

import android.content.Context
import data.device.DisplayInfo
import data.models.DimensionsData

/**
 * Kortet [DimensionsData] — skarmens storlek fran [DisplayInfo].
 */
object DimensionsCollector {

    /**
     * Utfor [DimensionsData], eller null om storleken saknas.
     */
    fun collect(context: Context): DimensionsData? {
        // A missing size yields null, so DeviceInfo.screenResolution may be absent.
        val dimensions = DisplayInfo.getDimensions(context) ?: return null
        return DimensionsData(width = dimensions.width, height = dimensions.height)
    }
}
