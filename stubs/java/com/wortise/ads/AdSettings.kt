// Stand-in for Wortise's com.wortise.ads.AdSettings: the user id the app stored for ads.
package com.wortise.ads

import android.content.Context

object AdSettings {

    fun getUserId(context: Context): String? =
        context.getSharedPreferences("wortise_ad_settings", Context.MODE_PRIVATE).getString("user_id", null)
}
