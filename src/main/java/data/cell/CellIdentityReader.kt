/*
 * Turns a cell identity object into a name-to-value map. read picks the fields by the runtime
 * class of the identity. For GSM, LTE and WCDMA it adds mcc and mnc through operator, which does
 * so only on API 28 or later. The cellIdentity getter then drops null values and the UNAVAILABLE
 * sentinels, building a new map on every read.
 */
package data.cell

import android.os.Build
import android.telephony.CellIdentityCdma
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityTdscdma
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo

/**
 * Reads the identity fields of an [android.telephony.CellIdentity] by name. Unavailable fields, and the operator
 * codes before API 28, are left out; an unknown identity gives an empty map.
 */
class CellIdentityReader(private val identity: Any) {

    val cellIdentity: Map<String, Any>
        get() = buildMap {
            // Both sentinels are compared because some fields are Long, such as the NR nci. For
            // example, an LTE identity whose tac is UNAVAILABLE yields ci, pci and earfcn, plus
            // any non-null mcc and mnc.
            read().forEach { (key, value) ->
                if (value != null && value != CellInfo.UNAVAILABLE && value != CellInfo.UNAVAILABLE_LONG) put(key, value)
            }
        }

    /**
     * Branches are tried in order and the first match wins. Any type not matched, including NR and
     * TD-SCDMA below API 29, falls through to the empty map.
     */
    private fun read(): Map<String, Any?> = when {
        // A CDMA identity has no operator codes, so operator is not added.
        identity is CellIdentityCdma -> mapOf(
            "networkId" to identity.networkId,
            "systemId" to identity.systemId,
            "basestationId" to identity.basestationId,
            "latitude" to identity.latitude,
            "longitude" to identity.longitude
        )
        identity is CellIdentityGsm -> mapOf(
            "cid" to identity.cid,
            "lac" to identity.lac,
            "arfcn" to identity.arfcn,
            "bsic" to identity.bsic
        ) + operator(identity::getMccString, identity::getMncString)
        identity is CellIdentityLte -> mapOf(
            "ci" to identity.ci,
            "pci" to identity.pci,
            "tac" to identity.tac,
            "earfcn" to identity.earfcn
        ) + operator(identity::getMccString, identity::getMncString)
        identity is CellIdentityWcdma -> mapOf(
            "cid" to identity.cid,
            "lac" to identity.lac,
            "psc" to identity.psc,
            "uarfcn" to identity.uarfcn
        ) + operator(identity::getMccString, identity::getMncString)
        // The SDK check is evaluated before the is-check, so NR is only tested on API 29 or later.
        // mcc and mnc are read directly because this branch already requires API 29.
        Build.VERSION.SDK_INT >= 29 && identity is CellIdentityNr -> mapOf(
            "nci" to identity.nci,
            "pci" to identity.pci,
            "tac" to identity.tac,
            "nrarfcn" to identity.nrarfcn,
            "mcc" to identity.mccString,
            "mnc" to identity.mncString
        )
        Build.VERSION.SDK_INT >= 29 && identity is CellIdentityTdscdma -> mapOf(
            "cid" to identity.cid,
            "lac" to identity.lac,
            "cpid" to identity.cpid,
            "uarfcn" to identity.uarfcn,
            "mcc" to identity.mccString,
            "mnc" to identity.mncString
        )
        else -> emptyMap()
    }

    /**
     * The getters are passed as function references, so they are called only behind the API 28
     * check; below API 28 the map gets no mcc or mnc keys.
     */
    private fun operator(mcc: () -> String?, mnc: () -> String?): Map<String, Any?> =
        if (Build.VERSION.SDK_INT >= 28) mapOf("mcc" to mcc(), "mnc" to mnc()) else emptyMap()
}
