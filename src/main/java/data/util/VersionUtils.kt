package data.util

import android.content.pm.PackageInfo
import android.os.Build

/**
 * Reads version numbers across releases.
 */
object VersionUtils {

    /** The full version code: [PackageInfo.getLongVersionCode] from API 28, the int version code before. */
    fun versionCode(packageInfo: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
    }
}
