// Stand-in for Wortise's com.wortise.ads.api.submodels.UserLocation: the user's location card.
package com.wortise.ads.api.submodels

import java.util.Date

data class UserLocation(
    val accuracy: Accuracy,
    val administrativeArea: String?,
    val altitude: Double,
    val bearing: Float,
    val locality: String?,
    val country: String?,
    val date: Date,
    val featureName: String?,
    val latitude: Double,
    val longitude: Double,
    val postalCode: String?,
    val provider: String?,
    val speed: Speed,
    val subAdministrativeArea: String?,
    val subLocality: String?,
    val subThoroughfare: String?,
    val thoroughfare: String?
) {
    data class Accuracy(val horizontal: Float, val vertical: Float?)

    data class Speed(val accuracy: Float?, val value: Float)
}
