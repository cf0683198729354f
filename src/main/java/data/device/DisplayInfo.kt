package data.device

import android.content.Context
import android.util.Size

/**
 * The display's size.
 */
object DisplayInfo {

    /** The display size in pixels, or null when it is unknown. */
    fun getDimensions(context: Context): Size? {
        val metrics = context.resources.displayMetrics
        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) return null
        return Size(metrics.widthPixels, metrics.heightPixels)
    }
}
