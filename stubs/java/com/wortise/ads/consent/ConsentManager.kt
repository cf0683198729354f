// Stand-in for Wortise's com.wortise.ads.consent.ConsentManager: reads the IAB TCF consent a CMP stored in the
// app's default shared preferences.
package com.wortise.ads.consent

import android.content.Context

object ConsentManager {

    /** True where GDPR does not apply, or where purpose 1 (store and access information on a device) was given. */
    fun canCollectData(context: Context): Boolean {
        val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        return preferences.getInt("IABTCF_gdprApplies", 0) != 1 ||
            preferences.getString("IABTCF_PurposeConsents", null)?.startsWith('1') == true
    }
}
