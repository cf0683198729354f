/*
 * Reports the connected Wi-Fi network's BSSID, frequency, RSSI and SSID. It returns null when
 * consent is missing, no WifiInfo can be read, or the SSID is unknown. getWifiInfo picks the
 * source by API level, and collect filters its result.
 */
package data.collect

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.wortise.ads.consent.ConsentManager
import data.models.WifiInfoData

/**
 * Samlar [WifiInfoData] for [data.models.IdentifierData.wifiInfo].
 * Returnerar null om det inte finns giltig Wi-Fi-anslutning eller om samtycke inte ges.
 */
object WifiInfoCollector {

    /**
     * Utfor [WifiInfoData] eller null.
     */
    fun collect(context: Context): WifiInfoData? {
        val consent = ConsentManager.canCollectData(context)
        if (!consent) return null

        // On API 31 and later, the require below throws when the active network is not Wi-Fi, and
        // runCatching turns that into null.
        val info = runCatching { getWifiInfo(context) }.getOrNull()
        if (info == null || info.ssid == WifiManager.UNKNOWN_SSID) return null
        // A frequency of zero or less is stored as null; for example, 0 or -1 becomes null.
        return WifiInfoData(
            bssid = info.bssid,
            frequency = info.frequency.takeIf { it > 0 },
            rssi = info.rssi,
            ssid = info.ssid
        )
    }

    /** Fran API 31 via [NetworkCapabilities.getTransportInfo], tidigare via [WifiManager]. */
    @Suppress("DEPRECATION")
    private fun getWifiInfo(context: Context): WifiInfo? = if (Build.VERSION.SDK_INT >= 31) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager
            ?: return null

        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

        require(capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)
        (capabilities?.transportInfo as? WifiInfo)
    } else {
        // Before API 31 the info comes from WifiManager.connectionInfo, with no check that Wi-Fi
        // is the active transport.
        val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        wifiManager?.connectionInfo
    }
}
