// Stand-in for Wortise's com.wortise.ads.device.ScreenOrientation: the screen's orientation, from the configuration.
package com.wortise.ads.device

import android.content.Context
import android.content.res.Configuration

enum class ScreenOrientation {
    LANDSCAPE, PORTRAIT;

    companion object {
        fun from(context: Context): ScreenOrientation? = when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> LANDSCAPE
            Configuration.ORIENTATION_PORTRAIT -> PORTRAIT
            else -> null
        }
    }
}
