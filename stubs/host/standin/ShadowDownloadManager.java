/*
 * Stand-in for the device's download service: a Robolectric shadow of DownloadManager that really
 * fetches each request's URL on a background thread into the app's cache, answers status, bytes
 * and local URI queries, and broadcasts ACTION_DOWNLOAD_COMPLETE when a download ends.
 */
package standin;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class ShadowDownloadManager {

    private static final AtomicLong nextId = new AtomicLong(1);
    private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();

    private static class Download {
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long bytesSoFar;
        volatile long totalBytes = -1;
        File file;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        final long id = nextId.getAndIncrement();
        // Only the URL is read from the request, so any destination, headers or title it sets are
        // ignored. DownloadManager, by contrast, saves to a destination the request sets.
        final Uri uri = ReflectionHelpers.getField(request, "mUri");
        final Download download = new Download();
        File directory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
        directory.mkdirs();
        download.file = new File(directory, String.valueOf(id));
        downloads.put(id, download);
        new Thread(() -> {
            fetch(uri, download);
            Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            // The device reports a finished download a moment later, as the service does: longer
            // than the app's one-second progress poll, so that the finished size is seen first.
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
        }).start();
        return id;
    }

    private static void fetch(Uri uri, Download download) {
        download.status = DownloadManager.STATUS_RUNNING;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                download.reason = code;
                download.status = DownloadManager.STATUS_FAILED;
                return;
            }
            download.totalBytes = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download.file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    download.bytesSoFar += read;
                }
            }
            download.status = DownloadManager.STATUS_SUCCESSFUL;
        } catch (Exception e) {
            download.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
            download.status = DownloadManager.STATUS_FAILED;
        }
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // Only the ids are read, so a status filter set on the query is ignored. DownloadManager's
        // query also filters by status and returns more columns than these six.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[]{
                DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_LOCAL_URI});
        for (Map.Entry<Long, Download> entry : downloads.entrySet()) {
            Download download = entry.getValue();
            if (ids == null || java.util.Arrays.stream(ids).anyMatch(id -> id == entry.getKey())) {
                cursor.addRow(new Object[]{entry.getKey(), download.status, download.reason, download.bytesSoFar,
                        download.totalBytes, Uri.fromFile(download.file).toString()});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        for (long id : ids) {
            Download download = downloads.remove(id);
            if (download != null) {
                download.file.delete();
            }
        }
        // Counts every id given, found or not, where DownloadManager returns how many downloads it
        // actually removed.
        return ids.length;
    }
}
