package data.models

import com.wortise.ads.cellular.CellConnection
import com.wortise.ads.cellular.CellType

/**
 * One cell the device sees.
 */
data class CellData(
    val connection: CellConnection?,
    val identity: CellIdentityData?,
    val signalStrength: SignalStrengthData?,
    val type: CellType?
)
