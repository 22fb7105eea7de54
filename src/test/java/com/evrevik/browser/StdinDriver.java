/*
 * Runs the app under Robolectric as one long JUnit test that another process drives over stdin and
 * stdout. A daemon thread copies stdin lines into a queue. The test thread polls that queue every
 * 10 ms, hands each line to handle, calls host.pump(), and reports a page dialog once
 * AppHost.answer gives it a result. handle passes lines without a "driver" key to the page
 * unchanged. It dispatches the rest by name to AppHost actions and prints one JSON line with the
 * name plus any result or error. The static jsDialog is the only state kept from one loop turn to
 * the next.
 */
package com.evrevik.browser;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import com.evrevik.browser.stubs.PrintServiceShadow;
import com.evrevik.browser.stubs.SignInServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start driver (run by Main, not a surefire test). Each stdin line is either a page message
 * ({"id":1,"op":"app.info","args":{}}), posted to the app's egisNative listener, or a system action
 * ({"driver":"click","button":"positive"} ...), answered with a {"driver":...} line. Every message the
 * app posts to its page is printed as one line.
 */
@RunWith(RobolectricTestRunner.class)
public class StdinDriver {
    /**
     * Built with new String so it has an identity of its own: the loop compares it with ==, so a
     * real stdin line reading "eof" never matches and only the reader's own marker ends the run.
     */
    private static final String EOF = new String("eof");
    /** The result of the page dialog the driver last played, until it is answered. */
    private static JsPromptResult jsDialog;

    /**
     * Runs until stdin closes, so it ends only when the driving process closes its end of the
     * pipe.
     */
    @Test
    public void drive() throws Throwable {
        // The sign-in stub server is started before the host is built, so it is already up for any
        // sign-in flow the app begins.
        SignInServer.start();
        AppHost host = new AppHost();
        // Every message the app posts to its page becomes one stdout line, interleaved with the
        // driver's own reply lines.
        host.onMessage = System.out::println;
        // The ready line is printed once the host exists, so the driving process can wait for it
        // before sending commands.
        System.out.println(new JSONObject().put("driver", "ready"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading happens on its own thread so a blocking readLine never stalls host.pump() and
        // the virtual clock work on the test thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            // Reached both on a normal end of input and after a read error, so the loop below
            // always ends.
            lines.add(EOF);
        });
        // As a daemon, a reader still blocked in readLine does not keep the JVM alive after the
        // test ends.
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // The 10 ms timeout lets the loop keep pumping the host and checking jsDialog even
            // when no line arrives; a null line means only that the timeout ran out.
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == EOF) break;
            if (line != null && !line.isBlank()) handle(host, line);
            host.pump();
            // A non-null answer means the page dialog has been settled, for example by a click
            // line. It is then reported exactly once, because jsDialog is cleared right after.
            if (jsDialog != null && AppHost.answer(jsDialog) != null) {
                System.out.println(new JSONObject().put("driver", "jsAnswer").put("answer", AppHost.answer(jsDialog)));
                jsDialog = null;
            }
        }
        // After input ends, the host is given 2000 ms to finish outstanding work before the test
        // returns.
        host.settle(2000);
    }

    private static void handle(AppHost host, String line) {
        JSONObject out = new JSONObject();
        try {
            JSONObject cmd = new JSONObject(line);
            // A line without a "driver" key is posted as-is and gets no reply line of its own: the
            // early return leaves out empty, so nothing is printed.
            if (!cmd.has("driver")) {
                host.post(line);
                return;
            }
            String name = cmd.getString("driver");
            out.put("driver", name);
            switch (name) {
                case "click": {
                    String b = cmd.optString("button", "positive");
                    // Any button name other than "negative" or "neutral", or a missing one, clicks
                    // the positive button.
                    host.clickDialogButton(b.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                            : b.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE);
                    break;
                }
                case "choose":
                    host.chooseDialogItem(cmd.getInt("item"));
                    break;
                case "permission":
                    host.answerPermissions(cmd.getBoolean("grant"));
                    break;
                case "answer":
                    host.answerActivity(cmd.has("file") ? Path.of(cmd.getString("file")) : null);
                    break;
                case "back":
                    host.key(KeyEvent.KEYCODE_BACK, 0);
                    break;
                case "key": {
                    // Modifier flags are OR-ed into one meta state, e.g. ctrl and shift both true
                    // give META_CTRL_ON | META_SHIFT_ON, and none give 0.
                    int meta = (cmd.optBoolean("ctrl") ? KeyEvent.META_CTRL_ON : 0)
                            | (cmd.optBoolean("shift") ? KeyEvent.META_SHIFT_ON : 0)
                            | (cmd.optBoolean("alt") ? KeyEvent.META_ALT_ON : 0);
                    // The key name is the KeyEvent constant without its prefix, e.g. "ENTER" is
                    // looked up as KEYCODE_ENTER.
                    host.key(KeyEvent.keyCodeFromString("KEYCODE_" + cmd.getString("key")), meta);
                    break;
                }
                case "intent": {
                    Intent i = host.nextStartedActivity();
                    // With no started activity both values are null, and org.json's put with a
                    // null value leaves the key out of the reply.
                    out.put("action", i == null ? null : i.getAction()).put("data", i == null ? null : i.getDataString());
                    break;
                }
                case "browser": {
                    // With no started activity, i is null and the next line throws; the catch
                    // below turns that into an error field on the reply.
                    Intent i = host.nextStartedActivity();
                    String url = AppHost.withChallenge(i.getDataString(), cmd.optString("challenge", null));
                    out.put("url", url).put("end", host.browse(url));
                    break;
                }
                case "dialogPage":
                    out.put("end", host.dialogPage(cmd.optString("challenge", null)));
                    break;
                case "loaded":
                    host.finishLoad(cmd.getString("tabId"));
                    break;
                case "dataLoaded":
                    host.finishDataLoad();
                    break;
                case "download":
                    host.startDownload(cmd.getString("tabId"), cmd.getString("url"), cmd.optString("disposition", null),
                            cmd.optString("mime", null), cmd.optLong("length", -1));
                    break;
                case "tabPage":
                    host.postFromTab(cmd.getString("tabId"), cmd.getString("name"), cmd.getString("data"));
                    break;
                case "script":
                    out.put("script", host.script(cmd.getString("tabId"), cmd.optString("value", null)));
                    break;
                case "jsDialog":
                    // The dialog's result is kept for the main loop, which prints a jsAnswer line
                    // once it is answered.
                    jsDialog = host.jsDialog(cmd.getString("tabId"), cmd.getString("kind"), cmd.optString("message"),
                            cmd.optString("value", null));
                    break;
                case "fullscreen":
                    if (cmd.optBoolean("on", true)) {
                        // The callback prints its own line when the app ends fullscreen, apart
                        // from this command's reply.
                        host.fullscreen(cmd.getString("tabId"), () -> System.out.println("{\"driver\":\"fullscreenEnded\"}"));
                    } else {
                        host.exitFullscreen(cmd.getString("tabId"));
                    }
                    break;
                case "popup":
                    out.put("opened", host.popup(cmd.getString("tabId"), cmd.optBoolean("gesture")));
                    break;
                case "link":
                    out.put("cancelled", host.link(cmd.getString("tabId"), cmd.getString("url")));
                    break;
                case "subresource":
                    out.put("status", host.subresource(cmd.getString("tabId"), cmd.getString("url")));
                    break;
                case "findResult":
                    host.findResult(cmd.getString("tabId"), cmd.getInt("active"), cmd.getInt("matches"));
                    break;
                case "wait":
                    host.advance(cmd.getLong("ms"));
                    break;
                case "sleep":
                    host.settle(cmd.getLong("ms"));
                    break;
                case "location":
                    host.locationFix(cmd.getDouble("lat"), cmd.getDouble("lon"));
                    break;
                case "notification":
                    host.controller.newIntent(AppHost.pushOpen(cmd.getJSONObject("extras")));
                    break;
                case "fontScale":
                    host.fontScale((float) cmd.getDouble("scale"));
                    break;
                case "launch":
                    host.controller.newIntent(AppHost.pushOpen(cmd.getJSONObject("extras")).setAction(Intent.ACTION_MAIN));
                    break;
                case "printed": {
                    java.io.File f = PrintServiceShadow.lastJobFile;
                    // With no print job yet, an empty array stands in, so the reply reads size 0
                    // and pdf false instead of failing.
                    byte[] pdf = f == null ? new byte[0] : java.nio.file.Files.readAllBytes(f.toPath());
                    out.put("name", PrintServiceShadow.lastJobName).put("size", pdf.length)
                            .put("pdf", new String(pdf, StandardCharsets.US_ASCII).startsWith("%PDF-"));
                    break;
                }
                case "tabAsk":
                    host.tabAsks(cmd.getString("tabId"), cmd.getString("kind"), cmd.optString("origin", null));
                    break;
                default:
                    out.put("error", "unknown driver action");
            }
            // Pumped once more, so work queued by the action has run before the reply line is
            // printed.
            host.pump();
        } catch (Throwable t) {
            try {
                out.put("error", String.valueOf(t));
            } catch (Exception ignored) {
            }
        }
        if (out.length() > 0) System.out.println(out);
    }
}
