package com.evrevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAndAnswersAppInfo() throws Throwable {
        AppHost host = new AppHost();
        JSONObject reply = host.call("app.info", new JSONObject());
        assertTrue(reply.getBoolean("ok"));
        JSONObject info = reply.getJSONObject("result");
        assertEquals("android", info.getString("platform"));
        assertEquals("0.1.0", info.getString("version"));
        assertTrue(info.has("textScale"));
        assertTrue(info.getJSONArray("caps").toString().contains("screenshot"));
    }

    @Test
    public void unknownOpIsRefused() throws Throwable {
        AppHost host = new AppHost();
        JSONObject reply = host.call("nope", new JSONObject());
        assertFalse(reply.getBoolean("ok"));
        assertEquals("\ubaa8\ub974\ub294 \uba85\ub839: nope", reply.getString("error"));
    }
}
