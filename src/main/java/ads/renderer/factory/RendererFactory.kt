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

    private class Kind(
        val shows: (AdResponse) -> Boolean,
        val make: (ViewGroup, AdResponse, AdRenderer.Listener) -> AdRenderer<*>
    )

    private val kinds: Map<KClass<out AdRenderer<out View>>, Kind> = mapOf(
        MraidRenderer::class to Kind({ it.type == "html" && it.markup?.contains("mraid.js") == true }, ::MraidRenderer),
        HtmlRenderer::class to Kind({ it.type == "html" && !it.markup.isNullOrEmpty() }, ::HtmlRenderer),
        NativeRenderer::class to Kind({ it.type == "native" }, ::NativeRenderer),
        VideoRenderer::class to Kind({ it.type == "video" }, ::VideoRenderer)
    )

    fun supports(renderer: KClass<out AdRenderer<out View>>, response: AdResponse): Boolean =
        kinds[renderer]?.shows?.invoke(response) == true

    /** The renderer, or null when the ad view is no container to show it in. */
    fun create(
        renderer: KClass<out AdRenderer<out View>>,
        adView: View,
        response: AdResponse,
        listener: AdRenderer.Listener
    ): AdRenderer<*>? = (adView as? ViewGroup)?.let { kinds[renderer]?.make?.invoke(it, response, listener) }
}
