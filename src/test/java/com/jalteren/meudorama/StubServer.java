/*
 * Starts a Python script as a child process the first time it is called in a JVM, reads the port
 * from the first line it prints, and keeps the resulting base URL in a static field. Later calls
 * return that URL without starting another process.
 */
package com.jalteren.meudorama;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server (stubs/server/server.py) once per JVM and points the app at it through the
 * system property "meudorama.server" (see ApiConfig.url). Tests call start() in @BeforeClass.
 */
public final class StubServer {
    /**
     * Stays null until a start succeeds, so a failed start is tried again on the next call.
     */
    private static String url;

    private StubServer() {
    }

    /**
     * Synchronized so that test classes calling this at the same time still start only one
     * process.
     */
    public static synchronized String start() throws IOException {
        if (url != null) {
            return url;
        }
        File baseDir = new File(System.getProperty("basedir", System.getProperty("user.dir")));
        // The relative script path resolves against the basedir property if set, else the working
        // directory. Stderr is discarded so it never has to be read.
        Process process = new ProcessBuilder("python3", "stubs/server/server.py", "0")
                .directory(baseDir)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Nothing else stops the process, so it is destroyed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.startsWith("PORT ")) {
            process.destroy();
            throw new IOException("stand-in server did not start: " + line);
        }
        url = "http://127.0.0.1:" + line.substring(5).trim();
        System.setProperty("meudorama.server", url);
        return url;
    }
}
