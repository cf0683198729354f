/*
 * Picks a renderer for an ad response by trying renderer classes in a fixed priority order.
 */
package ads.renderer

import android.view.View
import com.wortise.ads.AdResponse
import com.wortise.ads.renderers.modules.AdRenderer
import com.wortise.ads.renderers.modules.HtmlRenderer
import com.wortise.ads.renderers.modules.MraidRenderer
import com.wortise.ads.renderers.modules.NativeRenderer
import com.wortise.ads.renderers.modules.VideoRenderer
import ads.renderer.factory.RendererFactory
import kotlin.reflect.KClass

internal object RendererResolver {

    /**
     * If MraidRenderer and HtmlRenderer both support a response, MraidRenderer wins.
     */
    private val renderers: Sequence<KClass<out AdRenderer<out View>>> = sequenceOf(
        MraidRenderer::class,
        NativeRenderer::class,
        HtmlRenderer::class,
        VideoRenderer::class
    )

    /**
     * The sequence is lazy: candidates are checked and created in order, stopping at the first
     * non-null renderer. Returns null when none works.
     */
    fun resolve(
        adView: View,
        response: AdResponse,
        listener: AdRenderer.Listener
    ): AdRenderer<*>? = renderers
        .filter { RendererFactory.supports(it, response) }
        .mapNotNull { RendererFactory.create(it, adView, response, listener) }
        .firstOrNull()

}
