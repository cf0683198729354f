/*
 * Declares the consent view, which adds nothing to its base view.
 */
package ads.consent

import android.content.Context
import ads.consent.base.ConsentBaseView

internal class ConsentView(context: Context) : ConsentBaseView(context)
