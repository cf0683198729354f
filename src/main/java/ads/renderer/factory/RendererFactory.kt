package ads.renderer.factory

import android.view.View
import android.view.ViewGroup
import com.wortise.ads.AdResponse
import com.wortise.ads.renderers.modules.AdRenderer
import com.wortise.ads.renderers.modules.HtmlRenderer
import com.wortise.ads.renderers.modules.MraidRenderer
import com.wortise.ads.renderers.modules.NativeRenderer
import com.wortise.ads.renderers.modules.VideoRenderer
import kotlin.reflect.KClass

/**
 * Tells which renderer can show a response, and makes it. HTML markup that loads "mraid.js" is MRAID.
 */
internal object RendererFactory {

    fun supports(renderer: KClass<out AdRenderer<out View>>, response: AdResponse): Boolean = when (renderer) {
        MraidRenderer::class -> response.type == "html" && response.markup?.contains("mraid.js") == true
        HtmlRenderer::class -> response.type == "html" && !response.markup.isNullOrEmpty()
        NativeRenderer::class -> response.type == "native"
        VideoRenderer::class -> response.type == "video"
        else -> false
    }

    /** The renderer, or null when the ad view is no container to show it in. */
    fun create(
        renderer: KClass<out AdRenderer<out View>>,
        adView: View,
        response: AdResponse,
        listener: AdRenderer.Listener
    ): AdRenderer<*>? {
        if (adView !is ViewGroup) return null
        return when (renderer) {
            MraidRenderer::class -> MraidRenderer(adView, response, listener)
            HtmlRenderer::class -> HtmlRenderer(adView, response, listener)
            NativeRenderer::class -> NativeRenderer(adView, response, listener)
            VideoRenderer::class -> VideoRenderer(adView, response, listener)
            else -> null
        }
    }
}
