/*
 * Gathers the advertising id, its tracking-limited flag and Wi-Fi details into one IdentifierData,
 * returning null as a whole when any step throws.
 */
package data.collect

import android.content.Context
import data.advertising.AdvertisingIdProvider
import data.models.IdentifierData

/**
 * Kortet [IdentifierData] — identifierare for enheten.
 */
object IdentifierCollector {

    /**
     * Utfor [IdentifierData], eller null om lasningen misslyckas.
     */
    fun collect(context: Context): IdentifierData? {
        return runCatching {
            // Both reads share one runCatching, so an exception here also drops the Wi-Fi part.
            val advertising = AdvertisingIdProvider.get(context)
            IdentifierData(
                advertisingId = advertising.id,
                advertisingTrackingLimited = advertising.trackingLimited,
                wifiInfo = WifiInfoCollector.collect(context)
            )
        }.getOrNull()
    }
}
