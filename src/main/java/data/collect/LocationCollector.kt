package data.collect

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import com.wortise.ads.api.submodels.UserLocation
import com.wortise.ads.consent.ConsentManager
import data.consent.ConsentType
import data.location.LastLocationProvider
import data.privacy.getConsentStatus
import data.util.LocationUtils
import java.util.Date
import java.util.Locale

/**
 * Kortet [UserLocation] — en given eller senast kand plats.
 * Kraver:
 *
 * - att [ConsentType.PRECISE_GEOLOCATION] inte nekats och att [ConsentManager] tillater datainsamling
 * - en plats, given eller fran [LastLocationProvider]
 *
 * Omvand geokodning via [Geocoder] ar valfri; misslyckas den blir adressfalten null.
 */
object LocationCollector {

    /**
     * Utfor [UserLocation], eller null om kraven inte uppfylls.
     *
     * @param context kontext for samtycke, plats och geokodning
     * @param value plats att anvanda; null hamtar senast kanda plats
     * @param reverse om sann slas adressen upp via [Geocoder]
     */
    fun collect(context: Context, value: Location?, reverse: Boolean): UserLocation? {
        return runCatching {
            // Both require checks throw inside runCatching, so missing consent or no location
            // returns null.
            require(hasLocationConsent(context))
            // A given location takes precedence. The last known one is fetched only when value is
            // null.
            val location = requireNotNull(value ?: LastLocationProvider.get(context))
            // With reverse false no lookup runs, and every address field stays null.
            val address = if (reverse) {
                reverseGeocode(context, location.latitude, location.longitude)
            } else {
                null
            }

            UserLocation(
                accuracy = UserLocation.Accuracy(
                    horizontal = location.accuracy,
                    vertical = LocationUtils.verticalAccuracy(location)
                ),
                administrativeArea = address?.adminArea,
                altitude = location.altitude,
                bearing = location.bearing,
                locality = address?.locality,
                country = address?.countryCode,
                date = Date(location.time),
                featureName = address?.featureName,
                latitude = location.latitude,
                longitude = location.longitude,
                postalCode = address?.postalCode,
                provider = location.provider,
                speed = UserLocation.Speed(
                    accuracy = LocationUtils.speedAccuracy(location),
                    value = location.speed
                ),
                subAdministrativeArea = address?.subAdminArea,
                subLocality = address?.subLocality,
                subThoroughfare = address?.subThoroughfare,
                thoroughfare = address?.thoroughfare
            )
        }.getOrNull()
    }

    /** Sant om precis geolokalisering inte nekats och datainsamling ar tillaten. */
    private fun hasLocationConsent(context: Context): Boolean {
        // A null consent status counts as not denied, so the outcome then rests only on
        // canCollectData.
        val consentStatus = ConsentManager.getConsentStatus(context)
        return (consentStatus == null || consentStatus.isGranted(ConsentType.PRECISE_GEOLOCATION)) &&
            ConsentManager.canCollectData(context)
    }

    /** Omvand geokodning av latitud/longitud till forsta [Address], eller null. */
    private fun reverseGeocode(context: Context, latitude: Double, longitude: Double): Address? =
        runCatching {
            // Locale.US fixes the language of address names. Only the first of at most one result
            // is used, and a failure or empty list just leaves the address null.
            Geocoder(context, Locale.US)
                .getFromLocation(latitude, longitude, 1)
                ?.firstOrNull()
        }.getOrNull()
}
