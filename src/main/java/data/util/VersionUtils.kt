package data.util

import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat

/**
 * Reads version numbers across releases.
 */
object VersionUtils {

    /** The full version code: [PackageInfo.getLongVersionCode] from API 28, the int version code before. */
    fun versionCode(packageInfo: PackageInfo): Long = PackageInfoCompat.getLongVersionCode(packageInfo)
}
