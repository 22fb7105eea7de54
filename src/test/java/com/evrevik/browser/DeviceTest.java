/*
 * Drives the app's location.get and photo.pick requests through an AppHost under Robolectric and
 * checks the JSON replies. Each test builds its own host, then answers by hand the permission
 * prompts, chooser dialog items and activity results that the request raises, and reads the
 * reply's result object by request id. Location tests feed fixes through the shadow
 * LocationManager and move the clock forward. Photo tests hand blank PNGs from a temporary folder
 * back as the picked picture, then decode the reply's base64 "data" to check the scaled size.
 */
package com.evrevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Location and photos: location.get, photo.pick (gallery, camera). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * newFile throws if the name already exists, so image() can be called at most once per test;
     * the rule deletes the folder afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Throws JSONException when the reply has no "result" object, so a test fails there rather
     * than on a later assertion.
     */
    private static JSONObject result(AppHost host, long id) throws Exception {
        return host.reply(id).getJSONObject("result");
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * A fresh BufferedImage is all zero pixels, so this writes an all-black w by h PNG; the
     * returned path is what tests pass to answerActivity as the picked or captured file.
     */
    private Path image(int w, int h) throws Exception {
        File f = tmp.newFile("photo.png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.toPath();
    }

    /**
     * ImageIO.read returns null for bytes it cannot read as an image, so a bad payload surfaces as
     * a NullPointerException at getWidth.
     */
    private static BufferedImage decode(JSONObject photo) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(photo.getString("data"))));
    }

    @Test
    public void locationAsksForPermissionThenAnswersTheFix() throws Throwable {
        AppHost host = new AppHost();
        long id = host.send("location.get", new JSONObject());
        // The prompt must already be raised before any answer; the request code is compared with
        // the value the app is expected to use.
        assertEquals(4104, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.answerPermissions(true);
        host.locationFix(37.5665, 126.978);
        JSONObject r = result(host, id);
        assertTrue(r.getBoolean("ok"));
        // Coordinates are compared with a 1e-9 tolerance because they travel as JSON doubles.
        assertEquals(37.5665, r.getDouble("lat"), 1e-9);
        assertEquals(126.978, r.getDouble("lon"), 1e-9);
    }

    @Test
    public void locationRefusedGivesTheRefusal() throws Throwable {
        AppHost host = new AppHost();
        long id = host.send("location.get", new JSONObject());
        host.answerPermissions(false);
        // The refusal text is compared exactly, so any change to the message breaks this test.
        assertEquals("\uc704\uce58 \uad8c\ud55c \uc5c6\uc74c", result(host, id).getString("error"));
        // A later request asks again (the first prompt ended).
        host.send("location.get", new JSONObject());
        host.answerPermissions(true);
        // Checked after answering the second prompt, which shows that a new permission request was
        // raised for it.
        assertEquals(4104, shadowOf(host.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void locationTimesOutAfter15Seconds() throws Throwable {
        // With the permission granted up front there is no prompt, so the lookup and its timer
        // start at once.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost host = new AppHost();
        long id = host.send("location.get", new JSONObject());
        // At 14,000 ms no message carries this id yet; after 1,500 ms more (15,500 in all) the
        // 15-second limit has passed and the timeout error arrives.
        host.advance(14_000);
        assertFalse(host.messages.toString().contains("\"id\":" + id));
        host.advance(1_500);
        assertEquals("\uc704\uce58 \uc2dc\uac04 \ucd08\uacfc", result(host, id).getString("error"));
    }

    @Test
    public void locationRules() throws Throwable {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        AppHost host = new AppHost();
        LocationManager lm = host.activity.getSystemService(LocationManager.class);
        // Location switched off.
        shadowOf(lm).setLocationEnabled(false);
        // With location off, the refusal comes back within the same call instead of a later reply.
        assertEquals("\uc704\uce58 \uc11c\ube44\uc2a4\uac00 \uaebc\uc838 \uc788\uc74c",
                host.call("location.get", new JSONObject()).getJSONObject("result").getString("error"));
        shadowOf(lm).setLocationEnabled(true);
        // Coarse only: GPS is not asked, network is; two callers share one lookup.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Both requests are pending before any fix arrives, so the single simulated fix must
        // answer both.
        long a = host.send("location.get", new JSONObject());
        long b = host.send("location.get", new JSONObject());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.1);
        fix.setLongitude(129.0);
        // Stamping the fix with the current elapsed time keeps it from counting as stale.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        assertEquals(35.1, result(host, a).getDouble("lat"), 1e-9);
        assertEquals(35.1, result(host, b).getDouble("lat"), 1e-9);
        // A recent last known fix answers at once.
        host.advance(60_000);
        long c = host.send("location.get", new JSONObject());
        assertEquals(129.0, result(host, c).getDouble("lon"), 1e-9);
    }

    @Test
    public void photoFromTheGalleryIsScaledToMaxSide() throws Throwable {
        AppHost host = new AppHost();
        long id = host.send("photo.pick", new JSONObject().put("maxSide", 800));
        // Item 1 is the gallery route and item 0 the camera route, as the two photo tests use
        // them.
        host.chooseDialogItem(1);
        host.answerActivity(image(2000, 1000));
        JSONObject r = result(host, id);
        // The longer side of 2000 by 1000 is scaled to 800, a factor of 0.4, which gives 800 by
        // 400.
        assertEquals(800, r.getInt("w"));
        assertEquals(400, r.getInt("h"));
        BufferedImage jpeg = decode(r);
        assertEquals(800, jpeg.getWidth());
        assertEquals(400, jpeg.getHeight());
    }

    @Test
    public void photoPickCancelledGivesTheCancelResult() throws Throwable {
        AppHost host = new AppHost();
        long id = host.send("photo.pick", new JSONObject());
        host.chooseDialogItem(1);
        // A null activity result stands for the picker being backed out of.
        host.answerActivity(null);
        JSONObject r = result(host, id);
        assertFalse(r.getBoolean("ok"));
        assertTrue(r.getBoolean("cancelled"));
    }

    @Test
    public void photoMaxSideOutOfRangeIsRefused() throws Throwable {
        AppHost host = new AppHost();
        for (int side : new int[] {100, 319, 2049}) {
            // Each of 100, 319 and 2049 is refused, while 800, used in the other photo tests, is
            // accepted.
            JSONObject r = host.call("photo.pick", new JSONObject().put("maxSide", side));
            assertEquals("maxSide: \ubc94\uc704 \ubc16", r.getString("error"));
        }
    }

    @Test
    public void photoFromTheCameraAsksThenTakesThroughTheFileProvider() throws Throwable {
        AppHost host = new AppHost();
        long id = host.send("photo.pick", new JSONObject().put("maxSide", 800));
        host.chooseDialogItem(0);
        // The camera route asks for its own permission before any capture activity is started.
        assertEquals(4112, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.answerPermissions(true);
        // peek looks at the started intent without taking it off the queue.
        Intent camera = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.evrevik.browser.files/photo/shot.jpg", out.toString());
        // For a portrait 1000 by 2000 the height is the longer side: 2000 becomes 800 and 1000
        // becomes 400.
        host.answerActivity(image(1000, 2000));
        JSONObject r = result(host, id);
        assertEquals(400, decode(r).getWidth());
        assertEquals(800, decode(r).getHeight());
        // The shot is deleted once read.
        assertFalse(new File(host.activity.getCacheDir(), "photo/shot.jpg").exists());
    }

    @Test
    public void photoRefusalsAndCancels() throws Throwable {
        AppHost host = new AppHost();
        // The chooser's cancel button, and a second pick while one is open.
        long a = host.send("photo.pick", new JSONObject());
        // A second pick while the chooser is still open is refused within the call itself.
        assertEquals("\uc0ac\uc9c4 \uace0\ub974\ub294 \uc911",
                host.call("photo.pick", new JSONObject()).getJSONObject("result").getString("error"));
        // The chooser's negative button ends the first pick as cancelled.
        host.clickDialogButton(android.app.AlertDialog.BUTTON_NEGATIVE);
        assertTrue(result(host, a).getBoolean("cancelled"));
        // Camera permission refused.
        long b = host.send("photo.pick", new JSONObject());
        host.chooseDialogItem(0);
        // Refusing the camera permission ends the pick with an error instead of a capture.
        host.answerPermissions(false);
        assertEquals("\uce74\uba54\ub77c \uad8c\ud55c\uc774 \uc5c6\uc74c \u2014 \uc124\uc815\uc5d0\uc11c \ud5c8\uc6a9",
                result(host, b).getString("error"));
    }
}
