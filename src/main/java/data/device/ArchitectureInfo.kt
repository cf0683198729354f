package data.device

import android.content.Context
import android.os.Build

/**
 * The device's CPU architecture.
 */
object ArchitectureInfo {

    /** The preferred ABI of the device, for example "arm64-v8a". */
    @Suppress("UNUSED_PARAMETER")
    fun get(context: Context): String? = Build.SUPPORTED_ABIS.firstOrNull()
}
