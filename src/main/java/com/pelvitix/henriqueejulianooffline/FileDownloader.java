/*
 * Runs download requests one at a time on the IntentService worker thread. onStartCommand, on the
 * main thread, records each request in queued and each cancel in cancelled, both under the queued
 * lock. onHandleIntent moves a request from queued to running and checks for a cancel before,
 * during and after the transfer. It downloads into a partial file, renames that file to the
 * target, always deletes what is left, and broadcasts exactly one outcome. A cancel only sets a
 * flag that these checks poll; it never interrupts a blocked read.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, sending the request's
 * ACCEPT_HEADER and refusing its UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then one of DOWNLOADED (with the request's extras), CANCELLED or
 * ERROR (ERROR_MESSAGE); all carry FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The data goes to
 * TO_PATH + PARTIAL_SUFFIX, renamed when complete and removed otherwise. The CANCEL action
 * cancels the running or a queued request for FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.pelvitix.henriqueejulianooffline.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";

    // uris of requests waiting, the one running, and those to cancel; guarded by queued
    private final List<String> queued = new ArrayList<>();
    private final Set<String> cancelled = new HashSet<>();
    private String running;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        synchronized (queued) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel for a uri that is neither running nor queued is dropped, so it cannot
                // cancel a later request for that uri.
                if (uri != null && (uri.equals(running) || queued.contains(uri))) cancelled.add(uri);
            } else {
                queued.add(uri);
            }
        }
        // a cancel goes through the queue too, so the service stops when the queue is done
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this point in queue order and do nothing here.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        synchronized (queued) {
            // The uri becomes running in the same locked step, so a cancel that arrives in between
            // still finds it.
            queued.remove(uri);
            running = uri;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        String error = null;
        boolean complete = false;
        // A request cancelled while it waited skips the transfer and reports CANCELLED.
        if (!isCancelled(uri)) {
            send(message(intent, "DOWNLOADING"));
            try {
                error = download(intent, uri, partial);
                if (error == null && !isCancelled(uri)) {
                    // The rename happens only after an error-free transfer with no cancel since; a
                    // failed rename becomes an error.
                    complete = partial.renameTo(new File(toPath));
                    if (!complete) error = getString(R.string.err_opening_file, toPath);
                }
            } catch (IOException e) {
                error = getString(R.string.err_opening_file, uri) + " (" + e + ")";
            }
        }
        // After a successful rename the partial file no longer exists, so this only removes
        // leftovers from an error or a cancel.
        partial.delete();
        Intent result;
        synchronized (queued) {
            // a cancel that comes after the file is complete is too late
            boolean cancel = cancelled.remove(uri);
            if (complete) {
                result = message(intent, "DOWNLOADED");
            } else if (cancel) {
                result = message(intent, "CANCELLED");
            } else {
                result = message(intent, "ERROR");
                result.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
            }
            // Cleared under the lock, so from now on a cancel for this uri is dropped.
            running = null;
        }
        send(result);
    }

    private boolean isCancelled(String uri) {
        synchronized (queued) {
            return cancelled.contains(uri);
        }
    }

    // fetches the uri into the partial file; returns an error message, or null when done or cancelled
    private String download(Intent request, String uri, File partial) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            // 15 s to connect and 30 s between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 2xx status passes: 206 / 100 is 2, while 404 / 100 is 4 and fails.
            if (code / 100 != 2) {
                return getString(R.string.err_opening_file, uri) + " (HTTP " + code + ")";
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                // Parameters are removed before the compare: "Audio/MPEG; charset=x" gives
                // "Audio/MPEG", which matches "audio/mpeg" regardless of case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : refused) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return getString(R.string.err_opening_file, uri) + " (" + mimeType + ")";
                    }
                }
            }
            // An unknown length (-1) is sent as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // -1 means no progress has been sent yet.
            long lastReport = -1;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // A cancel returns no error with partial data on disk; onHandleIntent deletes
                    // it and reports CANCELLED.
                    if (isCancelled(uri)) return null;
                    out.write(buffer, 0, n);
                    done += n;
                    // the first data, then at most twice a second
                    if (lastReport < 0 || SystemClock.elapsedRealtime() - lastReport >= 500) {
                        lastReport = SystemClock.elapsedRealtime();
                        send(progress(request, done, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A final report with the full byte count, since the throttle may have skipped the
            // last chunks.
            send(progress(request, done, total));
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private Intent progress(Intent request, long done, long total) {
        Intent msgIntent = message(request, "PROGRESS");
        msgIntent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        msgIntent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        return msgIntent;
    }

    // a broadcast about the request; DOWNLOADED carries all the request's extras
    private Intent message(Intent request, String what) {
        Intent msgIntent = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // DOWNLOADED echoes every request extra, such as ACCEPT_HEADER; the three puts below set
        // the same values again.
        if (what.equals("DOWNLOADED")) msgIntent.putExtras(request);
        msgIntent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        msgIntent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        msgIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return msgIntent;
    }

    private void send(Intent msgIntent) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(msgIntent);
    }
}
