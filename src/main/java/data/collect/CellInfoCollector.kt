/*
 * Turns one CellInfo into a CellData in two steps. First, matchingCell picks the fields by the
 * runtime subclass of the info. Then collect converts each non-null field through CellConnection,
 * CellIdentityCollector or SignalStrengthCollector. The network type passed in is only forwarded
 * to the signal-strength step. Connection status is read only from API 28 on and is null on older
 * devices for every cell type.
 */
package data.collect

import android.os.Build
import android.telephony.CellIdentity
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoTdscdma
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrength
import com.wortise.ads.cellular.CellConnection
import com.wortise.ads.cellular.CellType
import com.wortise.ads.network.models.CellNetworkType
import data.models.CellData

/**
 * Konverterar en [CellInfo] (fran [android.telephony.TelephonyManager.getAllCellInfo]) till
 * [CellData]. Faltlasning delegeras till [CellIdentityCollector] och [SignalStrengthCollector].
 */
internal object CellInfoCollector {

    /**
     * Utfor den serialiserbara vyn for en cell [info].
     */
    fun collect(info: CellInfo, networkType: CellNetworkType?): CellData {
        // The subclass checks run in the order of the when branches, and the first match wins. An
        // unknown subclass yields a MatchingCell with only connection status, so identity, signal
        // strength and type all end up null.
        val cell = matchingCell(info)

        // Each field is converted only when present; a null identity or signal strength leaves
        // that CellData field null without calling the collectors.
        return CellData(
            connection = cell.connectionStatus?.let { CellConnection.fromValue(it) },
            identity = cell.identity?.let(CellIdentityCollector::collect),
            signalStrength = cell.signalStrength?.let { SignalStrengthCollector.collect(it, networkType) },
            type = cell.type
        )
    }

    /** De lasta falten for en [CellInfo]. */
    private class MatchingCell(
        val connectionStatus: Int?,
        val identity: CellIdentity?,
        val signalStrength: CellSignalStrength?,
        val type: CellType?
    )

    /** Valjer falten efter celltyp; okanda typer far bara anslutningsstatus. */
    private fun matchingCell(info: CellInfo): MatchingCell =
        when {
            /**
             * Each branch keeps the identity as the base CellIdentity and the signal strength as
             * the base CellSignalStrength, so the later steps treat every cell type alike.
             */
            info is CellInfoCdma -> MatchingCell(
                connectionStatus = info.connectionStatusOrNull(),
                identity = info.cellIdentity,
                signalStrength = info.cellSignalStrength,
                type = CellType.CDMA
            )
            info is CellInfoGsm -> MatchingCell(
                connectionStatus = info.connectionStatusOrNull(),
                identity = info.cellIdentity,
                signalStrength = info.cellSignalStrength,
                type = CellType.GSM
            )
            info is CellInfoLte -> MatchingCell(
                connectionStatus = info.connectionStatusOrNull(),
                identity = info.cellIdentity,
                signalStrength = info.cellSignalStrength,
                type = CellType.LTE
            )
            // 5G-celler, API 29+
            Build.VERSION.SDK_INT >= 29 && info is CellInfoNr -> MatchingCell(
                connectionStatus = info.connectionStatusOrNull(),
                identity = info.cellIdentity,
                signalStrength = info.cellSignalStrength,
                type = CellType.NR
            )
            // TD-SCDMA, API 29+; signalstyrkan lases inte for denna typ
            Build.VERSION.SDK_INT >= 29 && info is CellInfoTdscdma -> MatchingCell(
                connectionStatus = info.connectionStatusOrNull(),
                identity = info.cellIdentity,
                signalStrength = null,
                type = CellType.TDSCDMA
            )
            /**
             * WCDMA needs no API level check here, unlike the NR and TD-SCDMA branches above.
             */
            info is CellInfoWcdma -> MatchingCell(
                connectionStatus = info.connectionStatusOrNull(),
                identity = info.cellIdentity,
                signalStrength = info.cellSignalStrength,
                type = CellType.WCDMA
            )
            else -> MatchingCell(info.connectionStatusOrNull(), null, null, null)
        }

    /**
     * Returnerar [CellInfo.getCellConnectionStatus] fran API 28, annars null.
     */
    private fun CellInfo.connectionStatusOrNull(): Int? =
        if (Build.VERSION.SDK_INT >= 28) cellConnectionStatus else null
}
