package data.network

import android.content.Context
import android.net.ConnectivityManager

/**
 * The state of the active network, read once from [ConnectivityManager].
 */
@Suppress("DEPRECATION")
class NetworkStateReader(context: Context) {

    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val info = manager.activeNetworkInfo

    /** For example "WIFI" or "MOBILE"; null without an active network. */
    val networkType: String? = info?.typeName

    /** For example "LTE"; empty where the type has no subtypes. */
    val networkSubtype: String? = info?.subtypeName

    val isConnected: Boolean = info?.isConnected == true

    val isMetered: Boolean = manager.isActiveNetworkMetered

    val isRoaming: Boolean = info?.isRoaming == true
}
