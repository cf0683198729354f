package ads.consent

import com.google.gson.annotations.SerializedName
import com.wortise.ads.consent.models.ConsentData
import data.geosmart.GeoSmartInfo

/**
 * The consent configuration.
 */
internal data class Config(

    /**
     * The consent information.
     */
    @SerializedName("consent") val consent: ConsentData? = null,

    /**
     * The GeoSmart information.
     */
    @SerializedName("geosmart") val geosmart: GeoSmartInfo? = null,

    /**
     * Indicates whether the user needs to be asked for consent.
     */
    @SerializedName("requiresConsent") val requiresConsent: Boolean? = null

)
