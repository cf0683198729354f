package data.models

import com.wortise.ads.api.submodels.UserAppCategory
import java.util.Date

/**
 * An app the user installed.
 */
data class InstalledAppData(
    val bundle: String,
    val category: UserAppCategory?,
    val firstInstallTime: Date,
    val isRestricted: Boolean?,
    val lastUpdateTime: Date,
    val nameOfApp: CharSequence?,
    val versionCode: Long,
    val versionName: String?
)
