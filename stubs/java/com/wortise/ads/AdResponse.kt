// Stand-in for Wortise's com.wortise.ads.AdResponse: an ad server reply, with the parts the project's code reads.
package com.wortise.ads

class AdResponse(
    /** The kind of creative: "html", "native" or "video". */
    val type: String? = null,
    /** The creative's markup. */
    val markup: String? = null,
    /** The URLs the reply asks to be called (trackers). */
    val items: List<String>? = null
)
