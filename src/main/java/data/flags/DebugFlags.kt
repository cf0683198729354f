package data.flags

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Debug state of the app.
 */
object DebugFlags {

    /** True for a debuggable build. */
    fun isEnabled(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
