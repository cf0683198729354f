package data.advertising

import android.content.Context
import android.provider.Settings

/**
 * The advertising id the system settings hold ("advertising_id", "limit_ad_tracking"), where the device keeps one
 * there.
 */
object AdvertisingIdProvider {

    class Info(val id: String?, val trackingLimited: Boolean?)

    fun get(context: Context): Info {
        val resolver = context.contentResolver
        val limited = runCatching { Settings.Secure.getInt(resolver, "limit_ad_tracking") != 0 }.getOrNull()
        return Info(Settings.Secure.getString(resolver, "advertising_id"), limited)
    }
}
