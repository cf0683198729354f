package data.models

/**
 * The mobile data state: enabled, TelephonyManager.DATA_* state and DATA_ACTIVITY_* activity.
 */
data class DataSourceData(
    val enabled: Boolean?,
    val state: Int?,
    val activity: Int?
)
