package data.collect

import data.models.HashData
import data.util.HashUtils

/**
 * Beraknar MD5- och SHA-1-hashar for strangar.
 */
object HashCalculator {

    /** Utfor MD5 och SHA-1 for [data], eller null om [data] ar null. */
    fun hash(data: String?): HashData? {
        if (data == null) return null
        // Digest failures propagate from here. hashAll catches them per value, so its list can be
        // shorter than its input.
        return HashData(
            md5 = HashUtils.digest(data, "MD5"),
            sha1 = HashUtils.digest(data, "SHA-1")
        )
    }

    /** Hashar varje varde och hoppar over de som misslyckas; null eller tom lista ger null. */
    fun hashAll(values: List<String>?): List<HashData>? = values?.takeIf { it.isNotEmpty() }?.mapNotNull { value ->
        runCatching { hash(value) }.getOrNull()
    }
}
