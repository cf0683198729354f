// Stand-in for Wortise's renderers (com.wortise.ads.renderers.modules): AdRenderer and its MRAID, native, HTML
// and video kinds, made for an ad view, a response and a listener; they draw nothing.
package com.wortise.ads.renderers.modules

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.VideoView
import com.wortise.ads.AdResponse

abstract class AdRenderer<T : View>(adView: View, response: AdResponse, listener: Listener) {

    interface Listener
}

class MraidRenderer(adView: View, response: AdResponse, listener: Listener) :
    AdRenderer<WebView>(adView, response, listener)

class NativeRenderer(adView: View, response: AdResponse, listener: Listener) :
    AdRenderer<ViewGroup>(adView, response, listener)

class HtmlRenderer(adView: View, response: AdResponse, listener: Listener) :
    AdRenderer<WebView>(adView, response, listener)

class VideoRenderer(adView: View, response: AdResponse, listener: Listener) :
    AdRenderer<VideoView>(adView, response, listener)
