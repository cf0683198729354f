package data.models

/**
 * The app card: the app's identity, signature and SDK metadata.
 */
data class AppInfo(
    val bundle: String,
    val dataSource: DataSourceData,
    val debug: Boolean,
    val certificateSHA: List<String>?,
    val framework: String,
    val sdkVersion: String,
    val sessionId: String?,
    val versionCode: Long?,
    val versionName: String?
)
