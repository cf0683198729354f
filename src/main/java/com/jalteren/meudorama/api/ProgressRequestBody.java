/*
 * Streams a file as an OkHttp request body in fixed-size chunks and, after each chunk, works out
 * the share of bytes written so far. Progress, error and finish notifications all go through one
 * Handler bound to the main looper.
 */
package com.jalteren.meudorama.api;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A file upload body that reports the percentage sent. The callbacks run on the main thread,
 * since the body is written on OkHttp's thread.
 */
public class ProgressRequestBody extends RequestBody {

    private static final int BUFFER_SIZE = 2048;

    private final File file;
    private final UploadCallbacks listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface UploadCallbacks {
        void onProgressUpdate(int percentage);
        void onError();
        void onFinish();
    }

    public ProgressRequestBody(File file, UploadCallbacks listener) {
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/*");
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Clamped to at least 1 so an empty file never divides by zero; such a file reads nothing,
        // and only onFinish is posted.
        long length = Math.max(1, file.length());
        long sent = 0;
        // -1 never equals a computed percentage, so the first chunk always posts.
        int posted = -1;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (FileInputStream in = new FileInputStream(file)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                sent += read;
                // Multiplying before dividing keeps integer precision, e.g. 2048 of 5000 bytes
                // gives 204800 / 5000 = 40.
                int percentage = (int) (100 * sent / length);
                if (percentage != posted) {
                    posted = percentage;
                    handler.post(() -> listener.onProgressUpdate(percentage));
                }
            }
        } catch (IOException e) {
            handler.post(listener::onError);
            // Rethrown after posting so OkHttp still fails the call; onFinish below is then
            // skipped.
            throw e;
        }
        handler.post(listener::onFinish);
    }
}
