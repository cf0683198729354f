package data.device

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

/**
 * Reads the mobile data state from [TelephonyManager]; each value is null without the service. Reads are not
 * caught.
 */
class DataSourceReader(context: Context) {

    private val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /** Whether mobile data is on (API 26). */
    val dataEnabled: Boolean?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephony?.isDataEnabled else null

    /** [TelephonyManager.getDataState]. */
    val dataState: Int?
        get() = telephony?.dataState

    /** [TelephonyManager.getDataActivity]. */
    val dataActivity: Int?
        get() = telephony?.dataActivity
}
