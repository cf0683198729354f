package data.privacy

import android.content.Context
import com.wortise.ads.consent.ConsentManager
import data.consent.ConsentType

/**
 * The user's choices on the IAB TCF special features ("IABTCF_SpecialFeaturesOptIns": one '0' or '1' each).
 */
class ConsentStatus(private val specialFeatureOptIns: String) {

    fun isGranted(type: ConsentType): Boolean = when (type) {
        ConsentType.PRECISE_GEOLOCATION -> specialFeatureOptIns.getOrNull(0) == '1'
    }
}

/**
 * The consent status a CMP stored in the default shared preferences, or null where GDPR does not apply.
 */
fun ConsentManager.getConsentStatus(context: Context): ConsentStatus? {
    val preferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    if (preferences.getInt("IABTCF_gdprApplies", 0) != 1) return null
    return ConsentStatus(preferences.getString("IABTCF_SpecialFeaturesOptIns", null).orEmpty())
}
