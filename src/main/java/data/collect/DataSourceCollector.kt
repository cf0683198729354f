package data.collect

import android.content.Context
import data.device.DataSourceReader
import data.models.DataSourceData

/**
 * Samlar [DataSourceData] for [data.models.AppInfo.dataSource]-sektionen.
 * Fangar aldrig for individuella faltlasningar.
 */
object DataSourceCollector {

    /**
     * Utfor [DataSourceData] for [data.models.AppInfo.dataSource].
     */
    fun collect(context: Context): DataSourceData {
        // Nothing is caught here, so a failing read propagates into AppInfoCollector.collect.
        val reader = DataSourceReader(context)
        return DataSourceData(
            enabled = reader.dataEnabled,
            state = reader.dataState,
            activity = reader.dataActivity
        )
    }
}
