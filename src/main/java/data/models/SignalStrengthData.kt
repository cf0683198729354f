package data.models

/**
 * The signal readings of a cell; a reading the cell type does not have is null.
 */
data class SignalStrengthData(
    val asuLevel: Int,
    val rsrp: Int?,
    val rsrq: Int?,
    val rssnr: Int?,
    val rssi: Int?,
    val level: Int,
    val cqi: Int?,
    val timingAdvance: Int?,
    val dbm: Int,
    val rscp: Int?,
    val ecno: Int?
)
