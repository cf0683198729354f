package data.collect

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.wortise.ads.consent.ConsentManager
import com.wortise.ads.network.models.CellNetworkType
import data.models.TelephonyData

/**
 * Samlar [TelephonyData].
 *
 * Utan [TelephonyManager] blir de enskilda falten null. Utan samtycke till
 * datainsamling utelamnas cellistan.
 *
 * Osakra lasningar lamnas null var for sig via [runCatching]; hela kortet
 * blir null bara om nagon annan lasning kraschar.
 */
internal object TelephonyCollector {

    /**
     * Utfor [TelephonyData], eller null om lasningen misslyckas.
     */
    fun collect(context: Context): TelephonyData? = runCatching {
        // Consent gates only the cell list; the other telephony fields are read without it.
        val consent = ConsentManager.canCollectData(context)
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        // Bara registrerade celler; null om listan inte kan lasas.
        val cells = if (consent && telephony != null) {
            runCatching {
                // A throw here, such as a missing permission, leaves cells null while the rest of
                // the card is still built.
                ArrayList(telephony.allCellInfo.filter { it.isRegistered })
            }.getOrNull()
        } else {
            null
        }
        val networkType = telephony?.let {
            // A failed read leaves networkType null, and the cells then get no rssnr.
            runCatching {
                // Fran API 30 lases getDataNetworkType(), tidigare getNetworkType().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    it.getDataNetworkType()
                } else {
                    @Suppress("DEPRECATION")
                    it.networkType
                }
            }.getOrNull()?.let { type -> CellNetworkType.fromValue(type) }
        }
        // For example, "310260" gives mcc "310" and mnc "260".
        val (mcc, mnc) = splitOperatorCode(telephony)

        TelephonyData(
            networkOperatorName = telephony?.networkOperatorName,
            cells = cells?.mapNotNull {
                // A cell that fails conversion is dropped, and the rest of the list is kept.
                runCatching { CellInfoCollector.collect(it, networkType) }.getOrNull()
            },
            mcc = mcc,
            mnc = mnc,
            iso = telephony?.networkCountryIso,
            networkType = networkType,
            simCarrierIdName = runCatching {
                // Each SIM carrier read is wrapped separately. An id of zero or below becomes
                // null.
                telephony?.simCarrierIdName?.toString()
            }.getOrNull(),
            simCarrierId = runCatching { telephony?.simCarrierId?.takeIf { it > 0 } }.getOrNull(),
            simIso = telephony?.simCountryIso
        )
    }.getOrNull()

    /** Delar [TelephonyManager.getNetworkOperator] i MCC (upp till tre tecken) och MNC (resten). */
    private fun splitOperatorCode(telephony: TelephonyManager?): List<String?> {
        // A code shorter than three characters becomes the whole mcc with an empty mnc, e.g. "12"
        // gives "12" and "".
        val code = telephony?.networkOperator ?: return listOf(null, null)
        val mcc = code.substring(0, minOf(3, code.length))
        return listOf(mcc, code.substring(mcc.length))
    }
}
