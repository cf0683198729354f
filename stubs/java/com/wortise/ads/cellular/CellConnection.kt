// Stand-in for Wortise's com.wortise.ads.cellular.CellConnection: the connection status of a cell
// (CellInfo.CONNECTION_*).
package com.wortise.ads.cellular

enum class CellConnection(val value: Int) {
    NONE(0),
    PRIMARY_SERVING(1),
    SECONDARY_SERVING(2),
    UNKNOWN(Int.MAX_VALUE);

    companion object {
        fun fromValue(value: Int): CellConnection? = entries.firstOrNull { it.value == value }
    }
}
