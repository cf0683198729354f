package data.util

import android.location.Location
import android.os.Build

/**
 * Location readings that exist from API 26.
 */
object LocationUtils {

    /** The vertical accuracy in metres, or null when the location has none. */
    fun verticalAccuracy(location: Location): Float? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
            location.verticalAccuracyMeters
        } else {
            null
        }

    /** The speed accuracy in metres per second, or null when the location has none. */
    fun speedAccuracy(location: Location): Float? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasSpeedAccuracy()) {
            location.speedAccuracyMetersPerSecond
        } else {
            null
        }
}
