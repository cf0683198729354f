// Stand-in for Wortise's com.wortise.ads.cellular.CellType: the radio technology of a cell.
package com.wortise.ads.cellular

enum class CellType { CDMA, GSM, LTE, NR, TDSCDMA, WCDMA }
