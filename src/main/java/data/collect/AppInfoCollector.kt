/*
 * Builds the app's AppInfo record in one call from the package name, a nested data-source section
 * from DataSourceCollector, a debug flag, certificate hashes, fixed framework and SDK strings, an
 * id from AppConfig, and the version code and name from PackageInfo.
 */
package data.collect

import android.content.Context
import com.wortise.ads.utils.CertificateUtils
import data.config.AppConfig
import data.flags.DebugFlags
import data.models.AppInfo
import data.util.PackageUtils
import data.util.VersionUtils

/**
 * Kortet [AppInfo] — applikationens identitet, signatur och SDK-metadata.
 * Inkluderar [AppInfo.dataSource]-delsektionen ([DataSourceCollector]).
 */
internal object AppInfoCollector {

    /**
     * Utfor [AppInfo].
     */
    fun collect(context: Context): AppInfo {
        val config = AppConfig.get(context)
        // PackageInfo may come back null; then versionCode and versionName are both left null and
        // the rest of the record is still built.
        val packageInfo = PackageUtils.getPackageInfo(context, 0)
        return AppInfo(
            bundle = context.packageName,
            dataSource = DataSourceCollector.collect(context),
            debug = DebugFlags.isEnabled(context),
            certificateSHA = CertificateUtils.getHashes(context),
            framework = "android",
            sdkVersion = "1.4.0",
            sessionId = config.appId,
            versionCode = packageInfo?.let(VersionUtils::versionCode),
            versionName = packageInfo?.versionName
        )
    }
}
