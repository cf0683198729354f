/*
 * Lists the user apps installed on the device as InstalledAppData, but only when consent allows
 * data collection. collect fetches all packages, keeps those PackageFilter marks as user apps and
 * calls collectApp for each. It drops any package whose read throws, so one bad package does not
 * empty the list.
 */
package data.collect

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.wortise.ads.api.submodels.UserAppCategory
import com.wortise.ads.consent.ConsentManager
import com.wortise.ads.utils.PackageFilter
import data.models.InstalledAppData
import data.util.VersionUtils
import java.util.Date

/**
 * Kortet [InstalledAppData] — installerade anvandarappar.
 */
object InstalledAppsCollector {

    /**
     * Utfor listan over installerade anvandarappar.
     *
     * Null nar samtycke till datainsamling saknas. Paket som inte kan lasas hoppas over.
     */
    fun collect(context: Context): List<InstalledAppData>? {
        if (!ConsentManager.canCollectData(context)) return null

        // If getInstalledPackages throws, the list becomes empty rather than null, so collect then
        // returns an empty list.
        val packages = runCatching {
            context.packageManager.getInstalledPackages(0)
        }.getOrNull().orEmpty().filter { PackageFilter.isUserApp(it) }

        return packages.mapNotNull { packageInfo ->
            runCatching { collectApp(context, packageInfo) }.getOrNull()
        }
    }

    /** Bygger [InstalledAppData] for ett installerat paket. */
    fun collectApp(context: Context, packageInfo: PackageInfo): InstalledAppData {
        val category = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The !! throws when applicationInfo is null; the runCatching in collect then skips
            // that package.
            UserAppCategory.fromValue(packageInfo.applicationInfo!!.category)
        } else {
            null
        }
        // Null when the usage stats service is missing; otherwise true if the system reports the
        // app as inactive.
        val isRestricted = (context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager)
            ?.isAppInactive(packageInfo.packageName)

        return InstalledAppData(
            bundle = packageInfo.packageName,
            category = category,
            firstInstallTime = Date(packageInfo.firstInstallTime),
            isRestricted = isRestricted,
            lastUpdateTime = Date(packageInfo.lastUpdateTime),
            nameOfApp = runCatching { packageInfo.applicationInfo?.loadLabel(context.packageManager) }
                .getOrNull(),
            versionCode = VersionUtils.versionCode(packageInfo),
            versionName = packageInfo.versionName
        )
    }
}
