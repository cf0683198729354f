// Stand-in for Wortise's com.wortise.ads.utils.PackageFilter: tells apps the user installed from system apps.
package com.wortise.ads.utils

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo

object PackageFilter {

    fun isUserApp(packageInfo: PackageInfo): Boolean {
        val flags = packageInfo.applicationInfo?.flags ?: return false
        return flags and ApplicationInfo.FLAG_SYSTEM == 0
    }
}
