package data.models

import com.wortise.ads.network.models.CellNetworkType

/**
 * The telephony card: operator, cells and SIM.
 */
data class TelephonyData(
    val networkOperatorName: String?,
    val cells: List<CellData>?,
    val mcc: String?,
    val mnc: String?,
    val iso: String?,
    val networkType: CellNetworkType?,
    val simCarrierIdName: String?,
    val simCarrierId: Int?,
    val simIso: String?
)
