package data.models

import java.util.Date

/**
 * The user card.
 */
data class UserInfoData(
    val birthDate: Date?,
    val hashedEmail: List<HashData>?,
    val gender: String?,
    val id: String?
)
