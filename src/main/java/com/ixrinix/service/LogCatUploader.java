/*
 * While debug is on, a single background thread runs logcat in threadtime format and posts its
 * lines to a log server in UTF-8 text batches. enable() and disable() lock the class, so sInstance
 * holds at most one uploader. disable() sets the stop flag and destroys the logcat process, which
 * ends the read loop in run(). When run() ends for any reason, its finally block clears sInstance
 * if it still points at this thread, so a later enable() can start a fresh upload.
 */
package com.ixrinix.service;

import com.ixrinix.Log;
import com.ixrinix.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * While debug is on, reads the device log and uploads it in batches to Prefs.getDebugLogUrl(),
 * under this install's id. At most one upload runs at a time.
 */
public class LogCatUploader extends Thread {

    private static final String TAG = "LogCatUploader";
    // A batch is sent once logcat has nothing more ready, or once it holds this many characters.
    private static final int BATCH_SIZE = 16 * 1024;

    /**
     * Read and written only under the class lock; null whenever no upload is registered.
     */
    private static LogCatUploader sInstance;

    private Process mLogcat;
    /**
     * Volatile because run() reads it without a lock to tell an expected end after quit() from a
     * real failure.
     */
    private volatile boolean mStopped;

    private LogCatUploader() {
        super(TAG);
    }

    public static synchronized void enable() {
        if (sInstance != null) return;
        Log.i(TAG, "Uploading the log to %s", Prefs.getDebugLogUrl());
        sInstance = new LogCatUploader();
        sInstance.start();
    }

    public static synchronized void disable() {
        if (sInstance == null) return;
        Log.i(TAG, "Stopping the log upload");
        sInstance.quit();
        sInstance = null;
    }

    /**
     * Shares the instance lock with startLogcat(), so either logcat is never started or quit()
     * sees the process and destroys it. Destroying the process ends its output, so readLine() in
     * run() returns null or throws.
     */
    private synchronized void quit() {
        mStopped = true;
        if (mLogcat != null) mLogcat.destroy();
    }

    /**
     * Returns null when quit() came first, and run() then returns without reading.
     */
    private synchronized Process startLogcat() throws IOException {
        if (!mStopped) mLogcat = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "threadtime"});
        return mLogcat;
    }

    @Override
    public void run() {
        // Built once per thread: the debug URL, a slash, then the install id, so every batch from
        // this thread goes to the same address.
        String url = Prefs.getDebugLogUrl() + "/" + Prefs.id();
        try {
            Process logcat = startLogcat();
            if (logcat == null) return;
            BufferedReader in = new BufferedReader(new InputStreamReader(logcat.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder batch = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                batch.append(line).append('\n');
                // A batch is sent when it reaches 16384 characters or when nothing more is
                // buffered. A quiet log therefore goes out about a line at a time, and a busy one
                // in batches that can pass the limit by one line.
                if (batch.length() >= BATCH_SIZE || !in.ready()) {
                    // A failed upload throws out of the loop, which drops the unsent batch and
                    // ends this uploader.
                    upload(url, batch.toString());
                    batch.setLength(0);
                }
            }
        } catch (IOException e) {
            // After disable() the destroyed process makes reads fail, so only failures while still
            // running are logged.
            if (!mStopped) Log.w(TAG, "Log upload failed", e);
        } finally {
            // An upload that ended by itself no longer counts as running, so enable() may start another.
            synchronized (LogCatUploader.class) {
                // The identity check stops an uploader that was disabled and replaced by a newer
                // enable() from unregistering the newer one.
                if (sInstance == this) sInstance = null;
            }
            if (mLogcat != null) mLogcat.destroy();
        }
    }

    /**
     * Posts the lines as UTF-8 plain text, and turns any status other than 200 into an IOException
     * that ends the upload.
     */
    private static void upload(String url, String lines) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(lines.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code != HttpURLConnection.HTTP_OK) throw new IOException("Log server answered " + code);
    }
}
