package com.valtavel.khaled.aljelel;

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
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request, in the order requested, and reports through local broadcasts:
 * DOWNLOADING when it starts, PROGRESS as bytes arrive, then DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the request's extras back, so the cache service knows which cache file and
 * autoplay request it belongs to. A CANCEL request stops the running download of its uri, or
 * skips a queued one that was requested before the cancel.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.example.player.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.example.player.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.example.player.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.example.player.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.player.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.example.player.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.example.player.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.example.player.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "com.example.player.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.player.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.example.player.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.example.player.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.example.player.extra.ERROR_MESSAGE";

    /**
     * Progress is broadcast each time this many more bytes have arrived.
     */
    private static final long PROGRESS_STEP = 16 * 1024;

    /**
     * The time of the latest cancel request for each uri. A download requested before that time is
     * cancelled. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is recorded at once: queued requests reach onHandleIntent only one at a time,
        // and the running download checks the record between reads.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelRequests.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel was acted on in onStartCommand.
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || toPath == null) {
            sendError(intent, "No source or destination");
            return;
        }
        if (isCancelled(intent)) {
            send(BROADCAST_CANCELLED, intent);
            return;
        }
        send(BROADCAST_DOWNLOADING, intent);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                sendError(intent, "Not an audio file: " + type);
                return;
            }
            long total = connection.getContentLength();
            File folder = part.getParentFile();
            if (folder != null) {
                //noinspection ResultOfMethodCallIgnored
                folder.mkdirs();
            }
            boolean complete = copy(connection.getInputStream(), part, total, intent);
            if (!complete) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                send(BROADCAST_CANCELLED, intent);
                return;
            }
            File file = new File(toPath);
            if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            send(BROADCAST_DOWNLOADED, intent);
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copy the response into the file, broadcasting progress.
     * @return false if the download was cancelled on the way
     */
    private boolean copy(InputStream in, File part, long total, Intent request) throws IOException {
        long done = 0;
        long reported = 0;
        byte[] buffer = new byte[8192];
        try (InputStream input = in; OutputStream out = new FileOutputStream(part)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, count);
                done += count;
                if (done - reported >= PROGRESS_STEP || done == total) {
                    reported = done;
                    Intent progress = reply(BROADCAST_PROGRESS, request);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcaster.sendBroadcast(progress);
                }
            }
        }
        return !isCancelled(request);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelRequests.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) {
            return false;
        }
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String mimeType : unacceptable) {
            if (type.equals(mimeType.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    private void send(String action, Intent request) {
        broadcaster.sendBroadcast(reply(action, request));
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
