/*
 * Tests the ad response handlers and the renderer choice against a local HTTP server that records
 * each request path and answers 204 with no body. Each test builds AdResponse objects whose URL
 * list points at that server and hands them to a handler. It then reads the recorded paths from
 * the shared queue to check which calls were made and in what order. A path starting with /slow
 * holds its request until the release latch opens, so a test can cancel a handler while a call is
 * still open.
 */
package com.jalteren.meudorama.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.wortise.ads.AdResponse;
import com.wortise.ads.renderers.modules.AdRenderer;
import com.wortise.ads.renderers.modules.HtmlRenderer;
import com.wortise.ads.renderers.modules.MraidRenderer;
import com.wortise.ads.renderers.modules.VideoRenderer;

import ads.handler.CollectionAdHandler;
import ads.handler.LaunchingAdHandler;
import ads.renderer.RendererResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdHandlersTest {

    private HttpServer server;
    /**
     * Filled from the server's worker threads and read with timed polls, so a test waits for a
     * call without sleeping; a null poll means no call arrived within the timeout.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    /**
     * JUnit makes a new instance for each test, so each test gets its own latch; a /slow request
     * waits on it for up to 10 seconds and then answers anyway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which response() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path is recorded before any wait, so a /slow call is already in the queue while
            // it is still blocked.
            calls.add(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // A length of -1 with status 204 sends the headers only, with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        // A cached pool runs each request on its own thread, so a blocked /slow call does not hold
        // back requests that come after it.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private AdResponse response(String... paths) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        return new AdResponse(null, null, Arrays.stream(paths).map(path -> base + path).toList());
    }

    @Test
    public void launchingHandlerCallsTheResponseItemsInOrder() throws Exception {
        new LaunchingAdHandler(context).handle(response("/impression", "/view"));

        // The polls check order as well as arrival: /impression must be recorded before /view.
        assertEquals("/impression", calls.poll(5, TimeUnit.SECONDS));
        assertEquals("/view", calls.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void collectionHandlerRunsOneSessionUntilCancelled() throws Exception {
        CollectionAdHandler handler = new CollectionAdHandler(context);
        // An empty URL list is refused, while a single URL is enough to be handled.
        assertFalse(handler.shouldHandle(new AdResponse(null, null, Collections.emptyList())));
        assertTrue(handler.shouldHandle(response("/a")));

        // The first session blocks on /slow; a second handle call during it, then cancel, must
        // leave both /after-cancel and /second-session uncalled even after /slow is released,
        // which the one-second empty poll checks.
        handler.handle(response("/slow", "/after-cancel"));
        assertEquals("/slow", calls.poll(5, TimeUnit.SECONDS));
        handler.handle(response("/second-session"));
        handler.cancel();
        release.countDown();
        assertNull(calls.poll(1, TimeUnit.SECONDS));

        // After cancel the same handler starts a fresh session and calls its URL.
        handler.handle(response("/new-session"));
        assertEquals("/new-session", calls.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void rendererResolverTakesTheFirstSupportedRenderer() {
        // The ad view is a FrameLayout; the last assertion shows that a plain View gets no
        // renderer even for a supported type.
        FrameLayout adView = new FrameLayout(context);
        AdRenderer.Listener listener = new AdRenderer.Listener() {
        };
        // Markup that loads mraid.js is expected to resolve to MraidRenderer ahead of
        // HtmlRenderer, while other html goes to HtmlRenderer.
        String mraid = "<script src=\"mraid.js\"></script>";

        assertSame(MraidRenderer.class,
                RendererResolver.INSTANCE.resolve(adView, new AdResponse("html", mraid, null), listener).getClass());
        assertSame(HtmlRenderer.class,
                RendererResolver.INSTANCE.resolve(adView, new AdResponse("html", "<b>ad</b>", null), listener).getClass());
        assertSame(VideoRenderer.class,
                RendererResolver.INSTANCE.resolve(adView, new AdResponse("video", null, null), listener).getClass());
        // An unknown type such as audio gives null rather than a fallback renderer.
        assertNull(RendererResolver.INSTANCE.resolve(adView, new AdResponse("audio", null, null), listener));
        assertNull(RendererResolver.INSTANCE.resolve(new View(context), new AdResponse("video", null, null), listener));
    }
}
