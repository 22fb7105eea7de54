package com.evrevik.browser;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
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
    private static final String EOF = new String("eof");

    @Test
    public void drive() throws Throwable {
        AppHost host = new AppHost();
        host.onMessage = System.out::println;
        System.out.println(new JSONObject().put("driver", "ready"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == EOF) break;
            if (line != null && !line.isBlank()) handle(host, line);
            host.pump();
        }
        host.settle(2000);
    }

    private static void handle(AppHost host, String line) {
        JSONObject out = new JSONObject();
        try {
            JSONObject cmd = new JSONObject(line);
            if (!cmd.has("driver")) {
                host.post(line);
                return;
            }
            String name = cmd.getString("driver");
            out.put("driver", name);
            switch (name) {
                case "click": {
                    String b = cmd.optString("button", "positive");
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
                    int meta = (cmd.optBoolean("ctrl") ? KeyEvent.META_CTRL_ON : 0)
                            | (cmd.optBoolean("shift") ? KeyEvent.META_SHIFT_ON : 0)
                            | (cmd.optBoolean("alt") ? KeyEvent.META_ALT_ON : 0);
                    host.key(KeyEvent.keyCodeFromString("KEYCODE_" + cmd.getString("key")), meta);
                    break;
                }
                case "intent": {
                    Intent i = host.nextStartedActivity();
                    out.put("action", i == null ? null : i.getAction()).put("data", i == null ? null : i.getDataString());
                    break;
                }
                case "browser": {
                    Intent i = host.nextStartedActivity();
                    out.put("url", i.getDataString()).put("end", host.browse(i.getDataString()));
                    break;
                }
                case "dialogPage": {
                    WebView page = host.dialogWebView();
                    String end = host.browse(shadowOf(page).getLastLoadedUrl());
                    out.put("end", end);
                    if (end != null) shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, end);
                    break;
                }
                case "loaded":
                    host.finishLoad(cmd.getString("tabId"));
                    break;
                case "tabPage":
                    host.postFromTab(cmd.getString("tabId"), cmd.getString("name"), cmd.getString("data"));
                    break;
                case "wait":
                    host.advance(cmd.getLong("ms"));
                    break;
                case "sleep":
                    host.settle(cmd.getLong("ms"));
                    break;
                default:
                    out.put("error", "unknown driver action");
            }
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
