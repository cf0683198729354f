package data.util

import android.content.Context
import android.content.pm.PackageInfo

/**
 * Reads the app's own package.
 */
object PackageUtils {

    /** The app's [PackageInfo] read with [flags], or null when it cannot be read. */
    fun getPackageInfo(context: Context, flags: Int): PackageInfo? =
        runCatching { context.packageManager.getPackageInfo(context.packageName, flags) }.getOrNull()
}
