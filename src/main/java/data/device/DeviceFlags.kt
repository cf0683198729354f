package data.device

import android.content.res.Resources

/**
 * Flags of the device itself.
 */
object DeviceFlags {

    /** A tablet has a smallest width of at least 600 dp. */
    fun isTablet(): Boolean = Resources.getSystem().configuration.smallestScreenWidthDp >= 600
}
