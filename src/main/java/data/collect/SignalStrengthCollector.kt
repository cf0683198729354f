/*
 * Copies one CellSignalStrength into SignalStrengthData. asuLevel, level and dbm come straight
 * from the base class, while the other readings go through SignalUtils.
 */
package data.collect

import android.telephony.CellSignalStrength
import com.wortise.ads.network.models.CellNetworkType
import data.models.SignalStrengthData
import data.util.SignalUtils

/**
 * Konverterar en [CellSignalStrength] till [SignalStrengthData].
 */
internal object SignalStrengthCollector {

    /**
     * Utfor den serialiserbara vyn for signalstyrkan [strength]; `rssnr` lases bara
     * nar [networkType] ar kand.
     */
    fun collect(strength: CellSignalStrength, networkType: CellNetworkType?): SignalStrengthData {
        // rssnr stays null whenever networkType is null, because SignalUtils.getRssnr takes the
        // type. Every other field is read regardless of the type.
        return SignalStrengthData(
            asuLevel = strength.asuLevel,
            rsrp = SignalUtils.getRsrp(strength),
            rsrq = SignalUtils.getRsrq(strength),
            rssnr = networkType?.let { SignalUtils.getRssnr(strength, it) },
            rssi = SignalUtils.getRssi(strength),
            level = strength.level,
            cqi = SignalUtils.getCqi(strength),
            timingAdvance = SignalUtils.getTimingAdvance(strength),
            dbm = strength.dbm,
            rscp = SignalUtils.getRscp(strength),
            ecno = SignalUtils.getEcNo(strength)
        )
    }
}
