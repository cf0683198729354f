// Stand-in for Wortise's com.wortise.ads.device.DeviceType: phone, tablet or TV, from the configuration.
package com.wortise.ads.device

import android.content.Context
import android.content.res.Configuration

enum class DeviceType {
    PHONE, TABLET, TV;

    companion object {
        fun from(context: Context): DeviceType {
            val configuration = context.resources.configuration
            return when {
                configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> TV
                configuration.smallestScreenWidthDp >= 600 -> TABLET
                else -> PHONE
            }
        }
    }
}
