/*
 * Tracks downloads in a concurrent map keyed by string id and moves each DownloadTask through the
 * states "ask", "progress", "canceled" and "done". confirmDownload accepts or refuses a task that
 * is still in "ask"; an accepted task is queued on a three-thread pool through TaskRunnable.
 * openOutputStream chooses where the bytes go: a pending MediaStore Downloads row on API 29 and
 * up, or a file with a unique name in the app's downloads folder below that. markComplete later
 * publishes the MediaStore row. notifyProgress turns any state change into a JSON message and
 * delivers it on the main thread.
 */
package app.webbridge;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import app.service.TaskRunnable;
import com.evrevik.browser.MainActivity;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadManager {

    /**
     * Supplies the ContentResolver, the storage folders and the package name used in the
     * FileProvider authority, and launches the chooser in openDownloadedFile.
     */
    public final MainActivity activity;
    public final JsBridgeCall store;
    /**
     * Bound to the main looper, so every notifyProgress message is delivered on the UI thread
     * whatever thread posts it.
     */
    public final Handler handler;
    /**
     * Maps a download id to its DownloadTask; every id-based method here reads it and throws
     * BridgeException when the id is missing.
     */
    public final ConcurrentHashMap tasks;
    public int nextId;
    /**
     * Maps a download id to the File written below API 29; MediaStore downloads are not recorded
     * here.
     */
    public final ConcurrentHashMap savedFiles;
    public final ExecutorService executor;
    /**
     * Lower-case extensions without the dot, as isDangerous extracts them.
     */
    public static final Set blockedExtensions;
    /**
     * Compared by exact string equality with the MIME type passed to isDangerous.
     */
    public static final Set blockedMimeTypes;

    /**
     * Splits a data URL at the first comma and skips the first five characters
     * as the scheme. For "data:text/plain;base64,SGk=" the header is "text/plain;base64". A
     * case-insensitive ";base64" suffix selects Base64; any other body is percent-decoded and then
     * encoded as UTF-8.
     */
    public static byte[] decodeDataUrl(String dataUrl) throws IOException {
        // Data URLs above 40 MiB are rejected.
        if (dataUrl.length() > 41943040) {
            throw new IOException("too large");
        }
        // Only the first comma splits the header from the body, so any later commas stay in the
        // body.
        int commaIndex = StringsKt.indexOf(dataUrl, ',', 0, false);
        if (commaIndex < 0) {
            throw new IOException("bad data url");
        }
        // The header runs from after the five-character scheme up to the comma and holds the media
        // type and its parameters.
        String header = dataUrl.substring(5, commaIndex);
        String body = dataUrl.substring(commaIndex + 1);
        if (StringsKt.endsWith(header, ";base64", true)) {
            // Flag 0 is Base64.DEFAULT; a malformed body makes Base64.decode throw
            // IllegalArgumentException rather than IOException.
            byte[] decoded = Base64.decode(body, 0);
            return decoded;
        }
        // A body of "a%20b" is decoded to "a b" and becomes the three bytes 0x61 0x20 0x62.
        String decodedText = Uri.decode(body);
        byte[] bytes = decodedText.getBytes(Charsets.UTF_8);
        return bytes;
    }

    /** An installer, executable or script, by extension or MIME type. */
    public static boolean isDangerous(String fileName, String mimeType) {
        // A name without a dot gives an empty extension, which matches no entry; "Setup.EXE" gives
        // "exe" and is reported dangerous.
        String extension = StringsKt.substringAfterLast(fileName, '.', "").toLowerCase(Locale.ROOT);
        return blockedExtensions.contains(extension) || blockedMimeTypes.contains(mimeType);
    }

    /**
     * Opens a GET for a download with the page's user agent, the WebView's cookies when asked
     * for, and its referer. Redirects are followed by HttpURLConnection.
     */
    public static HttpURLConnection openConnection(String url, String userAgent, boolean cookies, String referer,
                                                   int timeoutMillis) throws IOException {
        // This only creates the connection; no request is sent until the caller connects or reads.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The same limit applies to connecting and to each read.
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        if (cookies) {
            // Cookies come from the WebView cookie store for this exact URL, so the request
            // carries the same cookies the page would send.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
        }
        if (referer != null) {
            connection.setRequestProperty("Referer", referer);
        }
        return connection;
    }

    static {
        // Both sets are built once when the class loads.
        blockedExtensions = SetsKt.setOf(new String[]{"exe", "msi", "bat", "cmd", "ps1", "sh", "command", "app", "dmg", "pkg", "apk", "xapk", "apks", "apkm", "jar", "scr", "vbs", "js"});
        blockedMimeTypes = SetsKt.setOf(new String[]{"application/x-msdownload", "application/x-msdos-program", "application/x-ms-installer", "application/x-msi", "application/vnd.microsoft.portable-executable", "application/x-executable", "application/x-mach-binary", "application/x-sh", "application/x-shellscript", "application/x-bat", "application/java-archive", "application/x-java-archive", "application/vnd.android.package-archive", "application/x-apple-diskimage", "application/x-newton-compatible-pkg", "application/javascript", "text/javascript", "application/x-javascript", "application/vbscript", "text/vbscript"});
    }

    public DownloadManager(MainActivity mainActivity, JsBridgeCall jsBridgeCall) {
        this.activity = mainActivity;
        this.store = jsBridgeCall;
        this.handler = new Handler(Looper.getMainLooper());
        this.tasks = new ConcurrentHashMap();
        // At most three downloads run at the same time; further accepted tasks wait in the pool's
        // queue.
        this.executor = Executors.newFixedThreadPool(3, new NamedThreadFactory(1));
        this.nextId = 1;
        this.savedFiles = new ConcurrentHashMap();
    }

    /**
     * The action depends on the state. A task in "ask" becomes "canceled" at once and is reported.
     * A task in "progress" only gets its cancelled flag set and its connection disconnected, which
     * cuts off any transfer still using that connection. Any other state, such as "done", is left
     * unchanged and no error is raised.
     */
    public final void cancelDownload(String downloadId) throws JSONException, BridgeException {
        DownloadTask downloadItem = (DownloadTask) this.tasks.get(downloadId);
        if (downloadItem == null) {
            throw new BridgeException("\ub0b4\ub824\ubc1b\uae30 \uc5c6\uc74c", 0);
        }
        String state = downloadItem.state;
        if (state.equals("ask")) {
            downloadItem.state = "canceled";
            // Reports 0 received together with the task's total, so the page sees the canceled
            // state.
            notifyProgress(downloadItem, 0, downloadItem.totalBytes);
        } else if (state.equals("progress")) {
            downloadItem.cancelled = true;
            try {
                HttpURLConnection httpURLConnection = downloadItem.connection;
                if (httpURLConnection != null) {
                    // Errors from disconnect are ignored because the cancelled flag is already
                    // set.
                    httpURLConnection.disconnect();
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * The caller owns the returned stream and must close it. Before returning, it sets the task's
     * uri; below API 29 it may also rename the task and records the file in savedFiles.
     */
    public final OutputStream openOutputStream(DownloadTask downloadItem) throws IOException {
        ContentResolver contentResolver = this.activity.getContentResolver();
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", downloadItem.fileName);
            contentValues.put("mime_type", downloadItem.mimeType);
            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            // With is_pending set to 1, other apps cannot see the row until markComplete sets it
            // back to 0.
            contentValues.put("is_pending", 1);
            Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            if (uri == null) {
                throw new IOException("\uc800\uc7a5 \uc2e4\ud328");
            }
            // The uri is stored before the stream is opened, so the task keeps the row's uri even
            // if opening the stream fails.
            downloadItem.uri = uri;
            OutputStream stream = contentResolver.openOutputStream(uri);
            if (stream == null) {
                throw new IOException("\uc800\uc7a5 \uc2e4\ud328");
            }
            return stream;
        }
        // Uses app-specific external storage, or a downloads folder inside internal files when
        // external storage is unavailable.
        File externalFilesDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (externalFilesDir == null) {
            externalFilesDir = new File(this.activity.getFilesDir(), "downloads");
        }
        externalFilesDir.mkdirs();
        File file = new File(externalFilesDir, downloadItem.fileName);
        String originalName = downloadItem.fileName;
        String baseName = StringsKt.substringBeforeLast(originalName, '.', originalName);
        String nameWithExtension = downloadItem.fileName;
        String extension = StringsKt.substringAfterLast(nameWithExtension, '.', "");
        // For "report.pdf" the base name is "report" and the suffix is ".pdf"; for "README" the
        // base name is the whole name and the suffix is empty.
        String suffix = extension.length() == 0 || extension.equals(downloadItem.fileName) ? "" : ".".concat(extension);
        // Picks the first free "name (n).ext" variant.
        int i = 1;
        // Tries "report (1).pdf", then "report (2).pdf", and so on; the loop stops at i = 1000 and
        // keeps the last candidate, "report (999).pdf", whether or not that file exists.
        while (file.exists() && i < 1000) {
            file = new File(externalFilesDir, baseName + " (" + i + ")" + suffix);
            i++;
        }
        String name = file.getName();
        // The task takes the chosen name, so later progress messages and the chooser title show
        // the name actually on disk.
        downloadItem.fileName = name;
        Context context = this.activity;
        // The authority must match a FileProvider declared by the app, or getUriForFile throws
        // IllegalArgumentException.
        String authority = context.getPackageName().concat(".files");
        downloadItem.uri = FileProvider.getUriForFile(context, authority, file);
        this.savedFiles.put(downloadItem.id, file);
        return new FileOutputStream(file);
    }

    /**
     * Returns the file name only when isDangerous reports true for the name and
     * MIME type; otherwise returns null. An unknown id throws.
     */
    public final String getSafeFileName(String downloadId) throws BridgeException {
        DownloadTask downloadItem = (DownloadTask) this.tasks.get(downloadId);
        if (downloadItem == null) {
            throw new BridgeException("\ub0b4\ub824\ubc1b\uae30 \uc5c6\uc74c", 0);
        }
        if (isDangerous(downloadItem.fileName, downloadItem.mimeType)) {
            return downloadItem.fileName;
        }
        return null;
    }

    /**
     * Only a task still in "ask" can be confirmed, so a second call or a call after cancelling
     * throws. The state is set to "progress" before the task is queued, so a cancelDownload that
     * arrives in between takes the progress branch.
     */
    public final void confirmDownload(String downloadId, boolean accepted) throws JSONException, BridgeException {
        DownloadTask downloadItem = (DownloadTask) this.tasks.get(downloadId);
        if (downloadItem == null) {
            throw new BridgeException("\ub0b4\ub824\ubc1b\uae30 \uc5c6\uc74c", 0);
        }
        if (!downloadItem.state.equals("ask")) {
            throw new BridgeException("\uc774\ubbf8 \ucc98\ub9ac\ub428", 0);
        }
        if (!accepted) {
            downloadItem.state = "canceled";
            notifyProgress(downloadItem, 0, downloadItem.totalBytes);
        } else {
            downloadItem.state = "progress";
            // TaskRunnable 12 hands this manager and the task to a pool thread.
            this.executor.execute(new TaskRunnable(12, this, downloadItem));
        }
    }

    /**
     * Acts only on MediaStore downloads: with no uri, or below API 29, it returns at once. It
     * clears is_pending to publish the row, then reads back the display name MediaStore stored and
     * gives it to the task, since that name can differ from the one requested.
     */
    public final void markComplete(DownloadTask downloadItem) throws IOException {
        Uri uri = downloadItem.uri;
        if (uri == null || Build.VERSION.SDK_INT < 29) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_pending", 0);
        this.activity.getContentResolver().update(uri, contentValues, null, null);
        Cursor cursor = this.activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String string = cursor.getString(0);
                    if (string != null) {
                        downloadItem.fileName = string;
                    }
                }
            } catch (Throwable thrown) {
                // Closes the cursor, attaching the failure as a suppressed exception, and rethrows
                // it; on the normal path the cursor is closed below.
                try {
                    throw thrown;
                } finally {
                    CloseableKt.closeFinally(cursor, thrown);
                }
            }
            cursor.close();
        }
    }

    /**
     * Needs both a uri and the state "done"; if either is missing, it throws the same
     * BridgeException.
     */
    public final void openDownloadedFile(String downloadId) throws BridgeException {
        try {
            DownloadTask downloadItem = (DownloadTask) this.tasks.get(downloadId);
            if (downloadItem == null) {
                throw new BridgeException("\ub0b4\ub824\ubc1b\uae30 \uc5c6\uc74c", 0);
            }
            Uri uri = downloadItem.uri;
            if (uri == null) {
                throw new BridgeException("\uc544\uc9c1 \uc800\uc7a5\ub418\uc9c0 \uc54a\uc74c", 0);
            }
            if (!downloadItem.state.equals("done")) {
                throw new BridgeException("\uc544\uc9c1 \uc800\uc7a5\ub418\uc9c0 \uc54a\uc74c", 0);
            }
            // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen app read the content
            // uri.
            Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, downloadItem.mimeType).addFlags(1);
            try {
                // Any launch failure, such as no app handling the MIME type, becomes a
                // BridgeException.
                this.activity.startActivity(Intent.createChooser(intent, downloadItem.fileName));
            } catch (Exception unused) {
                throw new BridgeException("\uc5f4 \uc218 \uc788\ub294 \uc571\uc774 \uc5c6\uc74c", 0);
            }
        } catch (Throwable thrown) {
            // Rethrows whatever was caught, BridgeException included, unchanged and without
            // wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    public final void notifyProgress(DownloadTask downloadItem, long received, long total) throws JSONException {
        // A negative total is sent as JSON null: a total of -1 gives "total":null, while 2048
        // gives "total":2048.
        JSONObject message = new JSONObject().put("downloadId", downloadItem.id).put("state", downloadItem.state).put("received", received).put("total", total >= 0 ? Long.valueOf(total) : JSONObject.NULL).put("name", downloadItem.fileName);
        // TaskRunnable 13 carries the message, so it is handled on the main thread.
        this.handler.post(new TaskRunnable(13, this, message));
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at runtime. The
        // RuntimeException return type is never produced; it only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
