package com.jalteren.meudorama;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A test's own server, for answers the stand-in never gives (a paid charge, a server error): each
 * path gets the given status and JSON body, other paths 404. While open the app talks to it.
 */
public final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    private final String previous = System.getProperty("meudorama.server");

    public LocalServer(int status, String... pathsAndBodies) throws IOException {
        this(exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            server.createContext(pathsAndBodies[i], exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
    }

    /** A server where the handler answers every path. */
    public LocalServer(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty("meudorama.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void close() {
        server.stop(0);
        if (previous == null) {
            System.clearProperty("meudorama.server");
        } else {
            System.setProperty("meudorama.server", previous);
        }
    }

    /** Runs the main looper (without moving its clock) until the condition holds, for at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, null);
    }

    /** As waitUntil, moving the main looper's clock by step each time (null: not at all). */
    public static void waitUntil(BooleanSupplier condition, Duration step) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            if (step == null) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(step);
            }
            sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Lets answers that would change nothing arrive: runs the main looper for about a second. */
    public static void settle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** The shown TextView (or Button) with this text under root, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Thread.sleep without the checked exception (an interrupt is kept). */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
