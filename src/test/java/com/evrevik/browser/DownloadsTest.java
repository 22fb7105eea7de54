package com.evrevik.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Base64;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** file.save, file.fetch, tab downloads and download.*, file.pdf. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final byte[] BIG = new byte[300_000];
    private static HttpServer server;
    private static ExecutorService pool;
    private static String base;

    @BeforeClass
    public static void serve() throws Exception {
        for (int i = 0; i < BIG.length; i++) BIG[i] = (byte) (i * 31);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://files.example:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = path.equals("/f.txt") ? "fetched bytes".getBytes(StandardCharsets.UTF_8) : BIG;
            if (path.equals("/moved")) ex.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/f.txt");
            ex.getResponseHeaders().add("Content-Type", path.equals("/f.txt") ? "text/plain" : "application/octet-stream");
            int status = path.equals("/moved") ? 302 : path.equals("/gone") ? 404 : 200;
            ex.sendResponseHeaders(status, path.equals("/slow") ? 0 : status == 200 ? body.length : -1);
            try (OutputStream out = ex.getResponseBody()) {
                // A part every 50 ms for up to 30 s, until the client goes.
                for (int i = 0; path.equals("/slow") && i < 600; i++) {
                    out.write(body, 0, 1000);
                    out.flush();
                    Thread.sleep(50);
                }
                if (status == 200) out.write(body);
            } catch (Exception ignored) {
            }
        });
        server.setExecutor(pool = Executors.newCachedThreadPool());
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The bytes of the last file of that name in the shared Downloads collection, or null. */
    private static byte[] saved(AppHost host, String name) throws Exception {
        ContentResolver r = host.activity.getContentResolver();
        byte[] found = null;
        try (Cursor c = r.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{"_id", "_display_name"}, null, null, null)) {
            while (c.moveToNext()) {
                if (!name.equals(c.getString(1))) continue;
                try (InputStream in = r.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0)))) {
                    found = in.readAllBytes();
                }
            }
        }
        return found;
    }

    private static JSONObject args(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static String error(AppHost host, String op, JSONObject args) throws Throwable {
        JSONObject reply = host.call(op, args);
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getString("error");
    }

    private static JSONObject state(AppHost host, String id, String state) {
        return host.await(m -> m.optString("event").equals("download.state") && m.optJSONObject("data").optString("downloadId").equals(id)
                && m.optJSONObject("data").optString("state").equals(state), 20_000).optJSONObject("data");
    }

    /** Opens a tab and lets its page start a download; returns the download.ask data. */
    private static JSONObject ask(AppHost host, String url, String disposition, String mime, long length) throws Throwable {
        if (host.activity.tabs.tabs.isEmpty()) host.call("tab.create", args("url", base + "/"));
        int from = host.messages.size();
        host.startDownload("t1", url, disposition, mime, length);
        return host.event("download.ask", from).getJSONObject("data");
    }

    private static JSONObject done(AppHost host, JSONObject ask) throws Throwable {
        String id = ask.getString("downloadId");
        assertTrue(host.call("download.decide", args("downloadId", id, "accept", true)).getBoolean("ok"));
        return state(host, id, "done");
    }

    @Test
    public void fileSaveWritesFiles() throws Throwable {
        AppHost host = new AppHost();
        JSONObject one = host.call("file.save", args("name", "a.txt", "data", "SGVsbG8=")).getJSONObject("result");
        JSONObject two = host.call("file.save", args("name", "b.md", "data", "V29ybGQ=")).getJSONObject("result");
        assertEquals("a.txt", one.getString("name"));
        assertEquals("b.md", two.getString("name"));
        assertEquals("Hello", new String(saved(host, "a.txt"), StandardCharsets.UTF_8));
        assertEquals("World", new String(saved(host, "b.md"), StandardCharsets.UTF_8));
    }

    @Test
    public void fileSaveRules() throws Throwable {
        AppHost host = new AppHost();
        // Control, path and bidi characters are dropped from the name.
        JSONObject r = host.call("file.save", args("name", "x/y:\u202Ez\u0001.txt", "data", "SGk=")).getJSONObject("result");
        assertEquals("xyz.txt", r.getString("name"));
        assertEquals("Hi", new String(saved(host, "xyz.txt"), StandardCharsets.UTF_8));
        assertEquals("\uc774 \ud615\uc2dd\uc740 \uc800\uc7a5\ud558\uc9c0 \uc54a\uc74c", error(host, "file.save", args("name", "run.exe", "data", "SGk=")));
        assertEquals("\ud30c\uc77c \ud615\uc2dd \uc624\ub958", error(host, "file.save", args("name", "a.txt", "data", "A")));
        assertNull(saved(host, "run.exe"));
    }

    @Test
    public void fileFetchReturnsBytes() throws Throwable {
        AppHost host = new AppHost();
        JSONObject r = host.call("file.fetch", args("url", base + "/f.txt")).getJSONObject("result");
        assertEquals("fetched bytes", new String(Base64.decode(r.getString("data"), 0), StandardCharsets.UTF_8));
        assertEquals(13, r.getInt("size"));
        assertEquals("text/plain", r.getString("mime"));
        assertEquals("url: \ub108\ubb34 \uae40", error(host, "file.fetch", args("url", base + "/" + "a".repeat(8192))));
    }

    @Test
    public void fileFetchRefusals() throws Throwable {
        AppHost host = new AppHost();
        String badAddress = "\uc8fc\uc18c \uc624\ub958";
        assertEquals(badAddress, error(host, "file.fetch", args("url", "http://localhost:" + server.getAddress().getPort() + "/f.txt")));
        assertEquals(badAddress, error(host, "file.fetch", args("url", "ftp://files.example/f.txt")));
        assertEquals("\ubc1b\uc9c0 \ubabb\ud568 (HTTP 404)", error(host, "file.fetch", args("url", base + "/gone")));
        // A redirect to a local host is refused too.
        assertEquals("\ubc1b\uc9c0 \ubabb\ud568 (\ub118\uae40 302)", error(host, "file.fetch", args("url", base + "/moved")));
        assertEquals("url: \ubb38\uc790\uc5f4\uc774 \uc544\ub2d8", error(host, "file.fetch", args("url", 5)));
    }

    @Test
    public void tabDownloadAsksAndRuns() throws Throwable {
        AppHost host = new AppHost();
        JSONObject ask = ask(host, base + "/big.bin", null, "application/octet-stream", BIG.length);
        assertEquals("t1", ask.getString("tabId"));
        assertEquals("big.bin", ask.getString("filename"));
        assertEquals(BIG.length, ask.getLong("size"));
        assertFalse(ask.getBoolean("dangerous"));
        JSONObject done = done(host, ask);
        assertEquals(BIG.length, done.getLong("received"));
        assertArrayEquals(BIG, saved(host, "big.bin"));

        String refused = ask(host, base + "/f.txt", "attachment; filename=\"f.txt\"", "text/plain", -1).getString("downloadId");
        assertTrue(host.call("download.decide", args("downloadId", refused, "accept", false)).getBoolean("ok"));
        assertEquals(0, state(host, refused, "canceled").getLong("received"));
        String canceled = ask(host, base + "/f.txt", null, "text/plain", -1).getString("downloadId");
        assertTrue(host.call("download.cancel", args("downloadId", canceled)).getBoolean("ok"));
        state(host, canceled, "canceled");
        assertNull(saved(host, "f.txt"));
    }

    @Test
    public void downloadRules() throws Throwable {
        AppHost host = new AppHost();
        // data: URLs are decoded in place; the page sees no payload in the ask.
        JSONObject data = ask(host, "data:text/plain;base64,SGk=", null, "text/plain", -1);
        assertEquals("data:", data.getString("url"));
        assertEquals("Hi", new String(saved(host, done(host, data).getString("name")), StandardCharsets.UTF_8));
        JSONObject text = ask(host, "data:text/plain,a%20b", null, "text/plain", -1);
        assertEquals("a b", new String(saved(host, done(host, text).getString("name")), StandardCharsets.UTF_8));
        // Reserved characters in the offered name become '_'; leading dots and spaces go.
        assertEquals("a_b_.txt", ask(host, base + "/f.txt", "attachment; filename=\". a:b*.txt\"", "text/plain", -1).getString("filename"));
        assertTrue(ask(host, base + "/big.bin", "attachment; filename=\"pack.xapk\"", "application/octet-stream", -1).getBoolean("dangerous"));
        assertTrue(ask(host, base + "/big.bin", null, "application/x-msdownload; charset=x", -1).getBoolean("dangerous"));
        // Other schemes and over-long addresses are not offered.
        int before = host.messages.size();
        host.startDownload("t1", "blob:" + base + "/x", null, "text/plain", -1);
        host.startDownload("t1", base + "/" + "a".repeat(8200), null, "text/plain", -1);
        host.settle(200);
        assertEquals(before, host.messages.size());
        // A failed transfer and one canceled while running leave no file behind.
        JSONObject gone = ask(host, base + "/gone", "attachment; filename=\"gone.bin\"", "application/octet-stream", -1);
        assertTrue(host.call("download.decide", args("downloadId", gone.getString("downloadId"), "accept", true)).getBoolean("ok"));
        state(host, gone.getString("downloadId"), "failed");
        assertNull(saved(host, "gone.bin"));
        host.advance(1000);
        String slow = ask(host, base + "/slow", "attachment; filename=\"slow.bin\"", "application/octet-stream", -1).getString("downloadId");
        assertTrue(host.call("download.decide", args("downloadId", slow, "accept", true)).getBoolean("ok"));
        state(host, slow, "progress");
        assertTrue(host.call("download.cancel", args("downloadId", slow)).getBoolean("ok"));
        state(host, slow, "canceled");
        assertNull(saved(host, "slow.bin"));
    }

    @Test
    public void downloadOpRefusals() throws Throwable {
        AppHost host = new AppHost();
        String none = "\ub0b4\ub824\ubc1b\uae30 \uc5c6\uc74c";
        assertEquals(none, error(host, "download.decide", args("downloadId", "d99", "accept", true)));
        assertEquals(none, error(host, "download.cancel", args("downloadId", "d99")));
        assertEquals(none, error(host, "download.open", args("downloadId", "d99")));
        assertTrue(error(host, "download.decide", args("downloadId", "x1", "accept", true)).startsWith("downloadId"));
        String id = ask(host, base + "/f.txt", null, "text/plain", -1).getString("downloadId");
        assertEquals("accept: \ucc38/\uac70\uc9d3\uc774 \uc544\ub2d8", error(host, "download.decide", args("downloadId", id, "accept", "yes")));
        assertEquals("\uc544\uc9c1 \uc800\uc7a5\ub418\uc9c0 \uc54a\uc74c", error(host, "download.open", args("downloadId", id)));
        done(host, new JSONObject().put("downloadId", id));
        assertEquals("\uc774\ubbf8 \ucc98\ub9ac\ub428", error(host, "download.decide", args("downloadId", id, "accept", true)));
    }

    @Test
    public void downloadOpenConfirmsDangerousFiles() throws Throwable {
        AppHost host = new AppHost();
        String apk = done(host, ask(host, base + "/big.bin", "attachment; filename=\"app.apk\"",
                "application/vnd.android.package-archive", -1)).getString("downloadId");
        long open = host.send("download.open", args("downloadId", apk));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.settle(100);
        assertFalse(host.messages.stream().anyMatch(m -> m.optLong("id", -1) == open));
        assertNull(host.nextStartedActivity());
        host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.reply(open).getBoolean("ok"));
        Intent view = host.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertArrayEquals(BIG, host.activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
        // Declined: no app is started.
        long declined = host.send("download.open", args("downloadId", apk));
        host.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("\ucde8\uc18c\ub428", host.reply(declined).getString("error"));
        assertNull(host.nextStartedActivity());
        // A plain file opens at once.
        String txt = done(host, ask(host, base + "/f.txt", null, "text/plain", -1)).getString("downloadId");
        assertTrue(host.call("download.open", args("downloadId", txt)).getBoolean("ok"));
        assertEquals(Intent.ACTION_CHOOSER, host.nextStartedActivity().getAction());
    }

    @Test
    public void filePdfSavesPdf() throws Throwable {
        AppHost host = new AppHost();
        long id = host.send("file.pdf", args("name", "report", "html", "<h1>Report</h1>"));
        host.finishDataLoad();
        assertEquals("report.pdf", host.reply(id).getJSONObject("result").getString("name"));
        assertEquals("%PDF-", new String(saved(host, "report.pdf"), 0, 5, StandardCharsets.US_ASCII));
        // The work file in the cache is gone.
        assertEquals(0, host.activity.getCacheDir().list((d, n) -> n.endsWith(".pdf")).length);
    }

    @Test
    public void filePdfLimitAndTimeout() throws Throwable {
        AppHost host = new AppHost();
        long one = host.send("file.pdf", args("name", "a.pdf", "html", "<p>1</p>"));
        long two = host.send("file.pdf", args("name", "b.pdf", "html", "<p>2</p>"));
        assertEquals("PDF \ub97c \ub9cc\ub4dc\ub294 \uc911 \u2014 \uc7a0\uc2dc \ub4a4 \ub2e4\uc2dc",
                error(host, "file.pdf", args("name", "c.pdf", "html", "<p>3</p>")));
        host.advance(30_000);
        assertEquals("PDF \ub97c \ub9cc\ub4e4\uc9c0 \ubabb\ud568", host.reply(one).getString("error"));
        assertEquals("PDF \ub97c \ub9cc\ub4e4\uc9c0 \ubabb\ud568", host.reply(two).getString("error"));
        // Both slots are free again; a name ending in .PDF keeps its case.
        long three = host.send("file.pdf", args("name", "C.PDF", "html", "<p>3</p>"));
        host.finishDataLoad();
        assertEquals("C.PDF", host.reply(three).getJSONObject("result").getString("name"));
    }
}
