package data.util

import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellSignalStrength
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthWcdma
import com.wortise.ads.network.models.CellNetworkType

/**
 * Readings that only some [CellSignalStrength] subtypes have. Each is null for the other subtypes, on releases
 * without it, and when the modem reports it unavailable.
 */
object SignalUtils {

    /** LTE RSRP, or NR SS-RSRP (dBm). */
    fun getRsrp(strength: CellSignalStrength): Int? = when {
        strength is CellSignalStrengthLte -> strength.rsrp
        Build.VERSION.SDK_INT >= 29 && strength is CellSignalStrengthNr -> strength.ssRsrp
        else -> null
    }.available()

    /** LTE RSRQ, or NR SS-RSRQ (dB). */
    fun getRsrq(strength: CellSignalStrength): Int? = when {
        strength is CellSignalStrengthLte -> strength.rsrq
        Build.VERSION.SDK_INT >= 29 && strength is CellSignalStrengthNr -> strength.ssRsrq
        else -> null
    }.available()

    /** The signal-to-noise ratio of the network type in use: LTE RSSNR or NR SS-SINR (dB). */
    fun getRssnr(strength: CellSignalStrength, networkType: CellNetworkType): Int? = when {
        networkType == CellNetworkType.LTE && strength is CellSignalStrengthLte -> strength.rssnr
        networkType == CellNetworkType.NR && Build.VERSION.SDK_INT >= 29 && strength is CellSignalStrengthNr ->
            strength.ssSinr
        else -> null
    }.available()

    /** LTE (API 29) or GSM (API 30) RSSI (dBm). */
    fun getRssi(strength: CellSignalStrength): Int? = when {
        Build.VERSION.SDK_INT >= 29 && strength is CellSignalStrengthLte -> strength.rssi
        Build.VERSION.SDK_INT >= 30 && strength is CellSignalStrengthGsm -> strength.rssi
        else -> null
    }.available()

    /** LTE channel quality indicator (API 26). */
    fun getCqi(strength: CellSignalStrength): Int? = when {
        Build.VERSION.SDK_INT >= 26 && strength is CellSignalStrengthLte -> strength.cqi
        else -> null
    }.available()

    /** LTE or GSM (API 26) timing advance. */
    fun getTimingAdvance(strength: CellSignalStrength): Int? = when {
        strength is CellSignalStrengthLte -> strength.timingAdvance
        Build.VERSION.SDK_INT >= 26 && strength is CellSignalStrengthGsm -> strength.timingAdvance
        else -> null
    }.available()

    /** WCDMA RSCP (API 30, dBm). */
    fun getRscp(strength: CellSignalStrength): Int? = when {
        Build.VERSION.SDK_INT >= 30 && strength is CellSignalStrengthWcdma -> strength.rscp
        else -> null
    }.available()

    /** WCDMA Ec/No (API 30, dB). */
    fun getEcNo(strength: CellSignalStrength): Int? = when {
        Build.VERSION.SDK_INT >= 30 && strength is CellSignalStrengthWcdma -> strength.ecNo
        else -> null
    }.available()

    private fun Int?.available(): Int? = this?.takeIf { it != CellInfo.UNAVAILABLE }
}
