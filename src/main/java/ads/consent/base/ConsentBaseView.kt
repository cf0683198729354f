package ads.consent.base

import android.content.Context
import android.widget.FrameLayout

/**
 * The base of the consent views: a frame the consent form is shown in.
 */
internal open class ConsentBaseView(context: Context) : FrameLayout(context)
