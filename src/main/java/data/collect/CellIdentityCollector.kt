package data.collect

import data.cell.CellIdentityReader
import data.models.CellIdentityData

/**
 * Konverterar en cellidentitet till [CellIdentityData].
 */
internal object CellIdentityCollector {

    /**
     * Utfor den serialiserbara vyn for en [android.telephony.CellIdentity].
     */
    fun collect(identity: Any): CellIdentityData = CellIdentityData(CellIdentityReader(identity).cellIdentity)
}
