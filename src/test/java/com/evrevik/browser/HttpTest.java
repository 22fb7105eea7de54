/*
 * Tests http.request and http.abort against two JDK servers bound to loopback, one plain and one
 * TLS built on SignInServer's context, both using serve() and one cached thread pool. A request is
 * accepted or refused in the call reply; the response then arrives as stream.head, stream.chunk
 * and stream.end or stream.error events, which stream() folds into one "status body" string,
 * ending in "!message" on error. The tests cover body and header passing, adding a saved key by
 * origin, aborts, argument checks and response limits. After each test the static posted list is
 * cleared so large responses do not pile up across tests.
 */
package com.evrevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import app.service.UiActionTask;
import app.webbridge.RequestHandle;
import com.evrevik.browser.stubs.SignInServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** http.request / http.abort against a local server on a free port (plain at localhost, TLS at keys.example). */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Each repeat is two non-ASCII characters of three UTF-8 bytes each plus eight ASCII bytes, so
     * 14 bytes times 3000 gives a 42,000-byte body, which the first test expects to arrive in more
     * than one chunk.
     */
    static final String TEXT = "\ud55c\uae00 stream ".repeat(3000);
    static HttpServer plain;
    static HttpsServer tls;
    static ExecutorService pool;

    @BeforeClass
    public static void startServers() throws Exception {
        // Port 0 lets each server pick its own free port; binding the loopback address keeps both
        // servers off outside interfaces.
        InetSocketAddress any = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        pool = Executors.newCachedThreadPool();
        plain = HttpServer.create(any, 0);
        tls = HttpsServer.create(any, 0);
        SSLContext ssl = SignInServer.tlsContext();
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {plain, tls}) {
            // Both servers share one handler, so every path answers the same way over plain and
            // TLS.
            s.createContext("/", HttpTest::serve);
            s.setExecutor(pool);
            s.start();
        }
    }

    /** The 32 MB response's chunks are not kept for the next tests. */
    @After
    public void dropPosted() {
        // posted is a static field, so without this it would keep growing across tests run in the
        // same JVM.
        SupportLibReflectionUtil.posted.clear();
    }

    @AfterClass
    public static void stopServers() {
        plain.stop(0);
        tls.stop(0);
        // shutdownNow interrupts handler threads still sleeping in /slow; the catch in serve
        // swallows that.
        pool.shutdownNow();
    }

    static void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        int status = 200;
        if (path.equals("/text")) {
            // Set-Cookie and X-Reply let the first test check which response headers are passed on
            // to the page.
            out = TEXT.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Set-Cookie", "s=1");
            ex.getResponseHeaders().add("X-Reply", "yes");
        } else if (path.equals("/big") || path.equals("/slow")) {
            // A length of 0 tells the JDK server to stream a body of unknown length.
            ex.sendResponseHeaders(200, 0);
            OutputStream os = ex.getResponseBody();
            try {
                // One byte is flushed at once so the client gets the head and a first chunk early;
                // tests wait for that chunk before aborting.
                os.write('x');
                os.flush();
                // slow: a byte every 50 ms for a minute (the JDK's disconnect waits for a blocked read to return)
                for (int i = 0; path.equals("/slow") && i < 1200; i++) {
                    Thread.sleep(50);
                    os.write('.');
                    os.flush();
                }
                // 33 one-MiB blocks make 34,603,008 bytes, more than the 32 MB cut-off the limit
                // test expects.
                byte[] block = new byte[1 << 20];
                java.util.Arrays.fill(block, (byte) 'a');
                for (int i = 0; path.equals("/big") && i < 33; i++) os.write(block);
            } catch (Exception e) {
                // the app hung up, or the servers stop
            }
            // Headers are already sent on this path, so it closes and returns before the shared
            // send at the end.
            ex.close();
            return;
        } else if (path.equals("/moved")) {
            status = 302;
            // A relative Location; the test expects the 302 and its "moved" body, with no
            // follow-up request.
            ex.getResponseHeaders().add("Location", "/text");
            out = "moved".getBytes(StandardCharsets.UTF_8);
        } else {
            // /echo: the method, the body and the headers a key or the page may have set
            String h = ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String name : new String[] {"Authorization", "Cookie", "Proxy-Foo", "X-Ok"}) {
                // A header that did not arrive prints as "=null", which tests match, as in
                // "Cookie=null".
                h += " " + name + "=" + ex.getRequestHeaders().getFirst(name);
            }
            out = h.getBytes(StandardCharsets.UTF_8);
            // Any path other than /echo echoes with a 404, which the /nothing request relies on.
            status = path.equals("/echo") ? 200 : 404;
        }
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String local(String path) {
        return "http://localhost:" + plain.getAddress().getPort() + path;
    }

    static String secure(String host, String path) {
        return "https://" + host + ":" + tls.getAddress().getPort() + path;
    }

    static JSONObject request(AppHost host, String reqId, String url, String more) throws Throwable {
        // more is a JSON fragment written with single quotes, which org.json accepts; reqId and
        // url are put after parsing, so they replace any given in more, and method defaults to
        // GET.
        JSONObject args = new JSONObject("{" + more + "}").put("reqId", reqId).put("url", url);
        if (!args.has("method")) args.put("method", "GET");
        return host.call("http.request", args);
    }

    /** Waits for reqId's stream.end or stream.error: "status body" for a stream, "!message" for an error. */
    static String stream(AppHost host, String reqId) {
        // Waits up to 20 s for this reqId's closing event; messages without a data object are
        // skipped without throwing.
        host.await(m -> reqId.equals(m.optJSONObject("data") == null ? null : m.optJSONObject("data").optString("reqId"))
                && (m.optString("event").equals("stream.end") || m.optString("event").equals("stream.error")), 20_000);
        StringBuilder sb = new StringBuilder();
        // Replays every message in arrival order: the head adds its status and a space, chunks add
        // their text and an error adds "!" and its message, so a slow stream cut off reads like
        // "200 x..!message".
        for (JSONObject m : host.messages) {
            JSONObject d = m.optJSONObject("data");
            if (d == null || !reqId.equals(d.optString("reqId"))) continue;
            switch (m.optString("event")) {
                case "stream.head": sb.append(d.optInt("status")).append(' '); break;
                case "stream.chunk": sb.append(d.optString("data")); break;
                case "stream.error": sb.append('!').append(d.optString("message")); break;
                default:
            }
        }
        return sb.toString();
    }

    static String error(AppHost host, String op, String args) throws Throwable {
        JSONObject reply = host.call(op, new JSONObject(args));
        // The args string is the assertion message, so a failure shows which input was let
        // through.
        assertFalse(args, reply.getBoolean("ok"));
        return reply.getString("error");
    }

    @Test
    public void getStreamsHeadChunksAndEnd() throws Throwable {
        AppHost host = new AppHost();
        int from = host.messages.size();
        // ok only says the request was accepted; the body arrives later through events.
        assertTrue(request(host, "g1", local("/text"), "").getBoolean("ok"));
        assertEquals("200 " + TEXT, stream(host, "g1"));
        JSONObject head = host.event("stream.head", from).getJSONObject("data");
        // Response header names are checked in lower case.
        assertEquals("yes", head.getJSONObject("headers").getString("x-reply"));
        // more than one chunk, and the cookie stays with the proxy
        assertTrue(host.messages.stream().filter(m -> m.optString("event").equals("stream.chunk")).count() > 1);
        assertFalse(head.getJSONObject("headers").has("set-cookie"));
    }

    @Test
    public void postSendsItsBody() throws Throwable {
        AppHost host = new AppHost();
        request(host, "p1", local("/echo"), "'method':'post','body':'\ud55c\uae00 body'");
        // The test sends 'post' and the echo shows POST, so the method reaches the server in upper
        // case.
        assertTrue(stream(host, "p1").startsWith("200 POST \ud55c\uae00 body "));
    }

    @Test
    public void keyRefAddsTheSavedKeyOnlyForItsOrigin() throws Throwable {
        AppHost host = new AppHost();
        // send, not call, because the reply only comes after the confirmation dialog is answered.
        long id = host.send("keys.set", new JSONObject().put("provider", "mykey").put("key", "s3cret")
                .put("origin", secure("keys.example", "")));
        host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.reply(id).getBoolean("ok"));
        String keyRef = "'keyRef':{'provider':'mykey','header':'authorization','scheme':'Bearer'}";
        request(host, "k1", secure("keys.example", "/echo"), keyRef);
        assertTrue(stream(host, "k1").contains(" Authorization=Bearer s3cret "));
        request(host, "k2", secure("files.example", "/echo"), keyRef);
        // A key used on a host outside its saved origin fails as a stream error with no head, not
        // as a refused call.
        assertEquals("!\ud0a4 \uc8fc\uc18c \ubd88\uc77c\uce58", stream(host, "k2"));
        // without keyRef no key goes along; credentials and proxy headers the page sets are dropped
        request(host, "k3", secure("keys.example", "/echo"), "'headers':{'Authorization':'mine','Cookie':'c=1','Proxy-Foo':'1','X-Ok':'1'}");
        // The two spaces after GET are the empty body between the method and the first header.
        assertEquals("200 GET  Authorization=null Cookie=null Proxy-Foo=null X-Ok=1", stream(host, "k3"));
    }

    @Test
    public void abortEndsASlowRequest() throws Throwable {
        AppHost host = new AppHost();
        int from = host.messages.size();
        request(host, "s1", local("/slow"), "");
        // Waiting for the first chunk makes sure the request is running when the abort comes.
        host.event("stream.chunk", from);
        assertTrue(host.call("http.abort", new JSONObject().put("reqId", "s1")).getBoolean("ok"));
        host.await(m -> host.activity.http.activeRequests.isEmpty(), 20_000);
        // The short wait gives a late end or error event time to show up before checking that none
        // came.
        host.settle(300);
        // a cancelled request sends neither end nor error
        assertTrue(host.messages.stream().noneMatch(m -> m.optString("event").matches("stream\\.(end|error)")));
    }

    @Test
    public void refusesMalformedRequests() throws Throwable {
        AppHost host = new AppHost();
        String ok = ",'url':'" + local("/echo") + "','method':'GET'";
        assertEquals("reqId: \ud615\uc2dd \uc624\ub958", error(host, "http.request", "{'reqId':'bad id'" + ok + "}"));
        // A 41-character reqId is refused as too long.
        assertTrue(error(host, "http.request", "{'reqId':'" + "r".repeat(41) + "'" + ok + "}").startsWith("reqId"));
        assertTrue(error(host, "http.abort", "{'reqId':'a/b'}").startsWith("reqId"));
        // http only to loopback and private IPv4 addresses; no other scheme, no user info
        for (String url : new String[] {"http://keys.example/", "http://172.32.0.1/", "http://203.0.113.5/", "ftp://localhost/",
                "https://u:p@keys.example/", "not a url", "/relative"}) {
            // Every address in the list is refused at the url check, before any connection.
            assertTrue(url, error(host, "http.request", "{'reqId':'u1','url':'" + url + "','method':'GET'}").startsWith("url:"));
        }
        assertTrue(error(host, "http.request", "{'reqId':'m1','url':'" + local("/") + "','method':'PUT'}").startsWith("method:"));
        JSONObject many = new JSONObject();
        for (int i = 0; i < 65; i++) many.put("X-H" + i, "v");
        // Too many headers, a name with a space, a CRLF inside a value, a non-string value and an
        // array instead of an object are each refused.
        for (String headers : new String[] {many.toString(), "{'Bad Name':'v'}", "{'X-A':'a\\r\\nX-B: b'}", "{'X-A':1}", "[]"}) {
            assertTrue(headers, error(host, "http.request", "{'reqId':'h1','headers':" + headers + ok + "}").startsWith("headers:"));
        }
        // an abort that comes first refuses the later start; a private http address passes the url rule
        host.call("http.abort", new JSONObject().put("reqId", "c1"));
        assertEquals("\ucde8\uc18c\ub41c \uc694\uccad", error(host, "http.request", "{'reqId':'c1','url':'http://10.1.2.3/','method':'GET'}"));
    }

    @Test
    public void refusesKeysOutsideTheirRules() throws Throwable {
        AppHost host = new AppHost();
        String url = ",'url':'" + secure("keys.example", "/echo") + "','method':'GET'}";
        // A header outside the allowed ones, the Basic scheme, a query parameter target, a
        // provider name with a space and a plain string instead of an object are each refused in
        // the call.
        for (String keyRef : new String[] {"{'provider':'mykey','header':'x-key'}", "{'provider':'mykey','header':'authorization','scheme':'Basic'}",
                "{'provider':'mykey','header':'query:serviceKey'}", "{'provider':'bad key','header':'authorization'}", "'mykey'"}) {
            assertTrue(keyRef, error(host, "http.request", "{'reqId':'q1','keyRef':" + keyRef + url).startsWith("keyRef"));
        }
        // Each row is provider, url and expected error; these pass the call checks and only fail
        // once the request is streamed.
        String[][] refused = {
            {"nokey", secure("keys.example", "/echo"), "\uc800\uc7a5\ub41c \ud0a4 \uc5c6\uc74c"},
            {"mykey", local("/echo"), "\ud0a4\ub294 https \uc8fc\uc18c\ub85c\ub9cc \ubcf4\ub0c5\ub2c8\ub2e4"},
            {"platform", secure("keys.example", "/echo"), "\ud0a4 \uc8fc\uc18c \ubd88\uc77c\uce58"},
            {"egis-account", local("/echo"), "\ud0a4 \uc8fc\uc18c \ubd88\uc77c\uce58"},
        };
        for (int i = 0; i < refused.length; i++) {
            request(host, "e" + i, refused[i][1], "'keyRef':{'provider':'" + refused[i][0] + "','header':'Authorization'}");
            assertEquals(refused[i][1], "!" + refused[i][2], stream(host, "e" + i));
        }
    }

    @Test
    public void responseRulesAndLimits() throws Throwable {
        AppHost host = new AppHost();
        // error bodies stream too, redirects are not followed
        request(host, "l1", local("/nothing"), "");
        // A 404 body is streamed like any other; the echo puts "GET " right after the status.
        assertTrue(stream(host, "l1").startsWith("404 GET "));
        request(host, "l2", local("/moved"), "");
        assertEquals("302 moved", stream(host, "l2"));
        // more than 32 MB is cut off
        int from = host.messages.size();
        request(host, "l3", local("/big"), "");
        // The oversized body ends with this stream error instead of stream.end.
        assertEquals("\uc751\ub2f5\uc774 32 MB \ub97c \ub118\uc74c", host.event("stream.error", from).getJSONObject("data").getString("message"));
        // the 10-minute watchdog ends a request that is still running with its error
        from = host.messages.size();
        request(host, "l4", local("/slow"), "");
        host.event("stream.chunk", from);
        RequestHandle handle = host.activity.http.activeRequests.get("l4");
        // More than 590,000 ms left shows a timer of about ten minutes (600,000 ms) set when the
        // request started.
        assertTrue(handle.getTimeoutFuture().getDelay(TimeUnit.MILLISECONDS) > 590_000);
        // Running the task built with the handle right away plays the watchdog's part without
        // waiting ten minutes.
        new UiActionTask(7, handle).run();
        // The expected stream is status 200, the first "x", any number of dots, then the timeout
        // error.
        assertTrue(stream(host, "l4").matches("200 x\\.*!\uc2dc\uac04 \ucd08\uacfc\\(10\ubd84\\)"));
    }
}
