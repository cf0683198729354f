// Stand-in for Wortise's com.wortise.ads.api.submodels.UserAppCategory: an app's category
// (ApplicationInfo.CATEGORY_*).
package com.wortise.ads.api.submodels

enum class UserAppCategory(val value: Int) {
    GAME(0), AUDIO(1), VIDEO(2), IMAGE(3), SOCIAL(4), NEWS(5), MAPS(6), PRODUCTIVITY(7), ACCESSIBILITY(8);

    companion object {
        fun fromValue(value: Int): UserAppCategory? = entries.firstOrNull { it.value == value }
    }
}
