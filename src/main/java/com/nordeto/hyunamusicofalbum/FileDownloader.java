/*
 * Downloads one file per intent on IntentService's worker thread and reports each stage as a local
 * broadcast named BROADCAST_PREFIX plus the stage. onStartCommand records cancels in cancelTimes
 * on the main thread before queuing every intent, and onHandleIntent checks that map before
 * connecting and again before each chunk it writes. Before any data is written a request can end
 * on a cancel, on an existing TO_PATH without OVERWRITE, on a non-2xx status or on an unacceptable
 * MIME type. Every reply copies the request's extras, so a receiver can tell downloads apart by
 * FROM_URI, TO_PATH or TIMESTAMP.
 */
package com.nordeto.hyunamusicofalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to the file TO_PATH over HTTP(S), one intent at a time,
 * and reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR through local broadcasts
 * that carry the request's extras. A CANCEL intent stops the download of its url that was asked
 * for at or before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.nordeto.hyunamusicofalbum.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.nordeto.hyunamusicofalbum.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * At most one PROGRESS per 250 ms; chunks read in between only add to the byte count.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250L;

    /**
     * Latest cancel time per url: written on the main thread by onStartCommand, read on the
     * worker thread between reads.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread, since onHandleIntent would only see it after
        // the download it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel without TIMESTAMP takes the current time, so it stops every request for
            // that url stamped up to now.
            if (url != null)
                cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // Cancel intents are queued too and reach onHandleIntent, which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request counts as cancelled when its stamp is at or before the url's last cancel: with a
     * cancel at 1500, a request stamped 1000 stops and one stamped 2000 runs.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && timestamp <= cancelTime;
    }

    /**
     * A broadcast of the given name carrying the request's extras.
     */
    private Intent reply(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied onto the reply.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void sendError(Intent request, String message) {
        broadcastManager.sendBroadcast(reply(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without TIMESTAMP counts as 0, so any cancel recorded for its url stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        if (isCancelled(url, timestamp)) {
            broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            return;
        }
        // Without OVERWRITE an existing file is left as it is, and the ERROR names its path.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            sendError(intent, "File exists: " + file);
            return;
        }
        broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        // Set only once the output stream is open, so the catch deletes a file this request
        // created or truncated, never one left from before.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // The request goes out here, and a network failure throws IOException into the catch.
            int code = connection.getResponseCode();
            // Any 2xx passes: 200 and 206 give 2, while 304 gives 3 and 404 gives 4, and those end
            // in ERROR with the status line.
            if (code / 100 != 2) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // A header such as "Audio/MPEG; charset=x" becomes "audio/mpeg" and is compared
                // exactly, so the list needs lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    sendError(intent, "Unacceptable MIME type: " + mimeType);
                    return;
                }
            }
            // -1 when the server sends no length, and it goes out unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long bytes = 0L;
            // Starting at 0 makes the first chunk always send PROGRESS.
            long lastProgress = 0L;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                writing = true;
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write of up to 8192 bytes, so a cancel takes effect at
                    // the next chunk.
                    cancelled = isCancelled(url, timestamp);
                    if (cancelled)
                        break;
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // Both streams are already closed by the try-with-resources, so the partial file can
            // be removed.
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            } else
                broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
        } catch (IOException ex) {
            // a partial file is not kept
            if (writing)
                file.delete();
            // The message is the exception's class and text, such as a MalformedURLException for a
            // bad url.
            sendError(intent, ex.toString());
        } finally {
            // Also runs on the early returns for status and MIME type.
            if (connection != null)
                connection.disconnect();
        }
    }
}
