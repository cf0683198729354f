package data.collect

import android.content.Context
import com.wortise.ads.AdSettings
import com.wortise.ads.consent.ConsentManager
import data.models.UserInfoData
import data.user.UserPreferences

/**
 * Kortet [UserInfoData] — anvandarprofil fran [UserPreferences] samt
 * `userId` fran [AdSettings].
 */
object UserInfoCollector {

    /**
     * Utfor [UserInfoData].
     *
     * Profilfalten ar null nar samtycke till datainsamling saknas; `id` satts alltid.
     */
    fun collect(context: Context): UserInfoData {
        val consent = ConsentManager.canCollectData(context)
        // Preferences are only created with consent. Without it, birthDate, hashedEmail and gender
        // are null, while id still comes from AdSettings.
        val preferences = if (consent) UserPreferences(context) else null

        return UserInfoData(
            birthDate = preferences?.birthDate,
            hashedEmail = HashCalculator.hashAll(preferences?.email),
            gender = preferences?.gender,
            id = AdSettings.getUserId(context)
        )
    }
}
