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

    /** LTE (API 26) RSRP, or NR SS-RSRP (dBm). */
    fun getRsrp(strength: CellSignalStrength): Int? =
        strength.read<CellSignalStrengthLte>(26) { it.rsrp } ?: strength.read<CellSignalStrengthNr>(29) { it.ssRsrp }

    /** LTE (API 26) RSRQ, or NR SS-RSRQ (dB). */
    fun getRsrq(strength: CellSignalStrength): Int? =
        strength.read<CellSignalStrengthLte>(26) { it.rsrq } ?: strength.read<CellSignalStrengthNr>(29) { it.ssRsrq }

    /** The signal-to-noise ratio of the network type in use: LTE (API 26) RSSNR or NR SS-SINR (dB). */
    fun getRssnr(strength: CellSignalStrength, networkType: CellNetworkType): Int? = when (networkType) {
        CellNetworkType.LTE -> strength.read<CellSignalStrengthLte>(26) { it.rssnr }
        CellNetworkType.NR -> strength.read<CellSignalStrengthNr>(29) { it.ssSinr }
        else -> null
    }

    /** LTE (API 29) or GSM (API 30) RSSI (dBm). */
    fun getRssi(strength: CellSignalStrength): Int? =
        strength.read<CellSignalStrengthLte>(29) { it.rssi } ?: strength.read<CellSignalStrengthGsm>(30) { it.rssi }

    /** LTE channel quality indicator (API 26). */
    fun getCqi(strength: CellSignalStrength): Int? = strength.read<CellSignalStrengthLte>(26) { it.cqi }

    /** LTE or GSM (API 26) timing advance. */
    fun getTimingAdvance(strength: CellSignalStrength): Int? =
        strength.read<CellSignalStrengthLte>(17) { it.timingAdvance }
            ?: strength.read<CellSignalStrengthGsm>(26) { it.timingAdvance }

    /** WCDMA RSCP (API 30, dBm). */
    fun getRscp(strength: CellSignalStrength): Int? = strength.read<CellSignalStrengthWcdma>(30) { it.rscp }

    /** WCDMA Ec/No (API 30, dB). */
    fun getEcNo(strength: CellSignalStrength): Int? = strength.read<CellSignalStrengthWcdma>(30) { it.ecNo }

    /** [get] of this strength when it is a [T] on API [minSdk] or later and the value is available, else null. */
    private inline fun <reified T : CellSignalStrength> CellSignalStrength.read(minSdk: Int, get: (T) -> Int): Int? =
        if (Build.VERSION.SDK_INT >= minSdk && this is T) get(this).takeIf { it != CellInfo.UNAVAILABLE } else null
}
