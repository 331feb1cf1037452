/*
 * Runs the app's exit ad against a local HTTP server on the loopback address. serveAd starts the
 * server and points FullScreenAdHelper's static client at its port. The handler answers any .png
 * path with the app icon and every other request with the JSON held in mAdJson. Each test sets
 * mAdJson before the app asks for it, either through openMainAndLoad, where building MainActivity
 * starts the load, or through reload, which calls loadAd itself. mServed tells the test when the
 * JSON has gone out.
 */
package com.obbevel.applocker.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbevel.applocker.AppTestBase;
import com.obbevel.applocker.R;
import com.obbevel.applocker.activity.FullAdActivity;
import com.obbevel.applocker.activity.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * J15: the exit ad. This machine serves the ad JSON, and its photo, to the app's own request.
 */
public class ExitAdTest extends AppTestBase {
    private HttpServer mServer;
    /**
     * Written by the test thread and read on the server's handler thread, and the same holds the
     * other way for mRequested and mServed, hence volatile.
     */
    private volatile String mAdJson;
    private volatile String mRequested;
    private volatile boolean mServed;

    @Before
    public void serveAd() throws Exception {
        byte[] photo = Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"));
        // Port 0 lets the system pick a free port, which is read back through getAddress; a
        // backlog of 0 leaves the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // Only the photo URL built in ad ends in .png, so every other request, the ad request
            // included, gets the ad JSON.
            boolean isPhoto = exchange.getRequestURI().getPath().endsWith(".png");
            if (!isPhoto) {
                mRequested = exchange.getRequestURI().toString();
            }
            byte[] body = isPhoto ? photo : mAdJson.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", isPhoto ? "image/png" : "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // Set only after the JSON body is written and its stream closed; a photo request
            // leaves the flag as it was, so waitForAd never takes the photo for the ad.
            mServed = !isPhoto || mServed;
        });
        mServer.start();
        // Must come before MainActivity is built, because building it starts the ad request
        // through this client.
        setStatic(FullScreenAdHelper.class, "client", localClient(mServer.getAddress().getPort()));
    }

    @After
    public void stopServing() {
        mServer.stop(0);
    }

    private String ad(String flags) {
        // flags go right after the opening of data, so each must end in a comma, and "" gives an
        // ad with no flag at all; image_url points back at this server with a .png path, which the
        // handler answers with the photo.
        return "{\"data\":{" + flags + "\"image_url\":\"http://127.0.0.1:" + mServer.getAddress().getPort()
                + "/photo.png\",\"title\":\"Chess\",\"description\":\"Play chess\","
                + "\"download_url\":\"https://store.example/chess\"}}";
    }

    /** Waits until the ad JSON was served and the app has had time to take it in. */
    private void waitForAd() throws Exception {
        waitUntil(() -> mServed);
        // mServed only says the bytes left the server; the further 500 ms gives the app time to
        // parse them before the test checks.
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private void reload(MainActivity main, String adJson) throws Exception {
        mAdJson = adJson;
        // Cleared before loadAd, so the flag left over from the previous load can't end waitForAd
        // early.
        mServed = false;
        FullScreenAdHelper.loadAd(main);
        waitForAd();
    }

    private MainActivity openMainAndLoad(String adJson) throws Exception {
        mAdJson = adJson;
        setLock(0, "1235");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForAd();
        return main;
    }

    @Test
    public void enabledAdShowsOnBackWithItsLinks() throws Exception {
        MainActivity main = openMainAndLoad(ad("\"applocker\":1,"));
        // The server sees the request URI in absolute form, so this shows the fixed ad address the
        // app asked for, brought here by the client installed in serveAd.
        assertEquals("https://www.ads-host.example/ads/ad.json", mRequested);
        // The photo comes in a second request after the JSON, so the test waits for it before
        // pressing back.
        waitUntil(() -> FullScreenAdHelper.getPhoto() != null);

        // With the ad enabled and its photo loaded, back starts FullAdActivity and finishes
        // MainActivity.
        main.onBackPressed();
        Intent adIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(FullAdActivity.class.getName(), adIntent.getComponent().getClassName());
        assertTrue(main.isFinishing());

        FullAdActivity ad = Robolectric.buildActivity(FullAdActivity.class, adIntent).setup().get();
        assertEquals("Chess", ((TextView) ad.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Play chess", ((TextView) ad.findViewById(R.id.ad_description)).getText().toString());
        assertNotNull(((ImageView) ad.findViewById(R.id.ad_photo)).getDrawable());

        click(ad, R.id.ad_download);
        Intent download = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://store.example/chess", download.getDataString());

        click(ad, R.id.ad_email_us);
        Intent mail = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@mail.example", mail.getDataString());

        click(ad, R.id.close);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void disabledAdLeavesBackAsUsual() throws Exception {
        MainActivity main = openMainAndLoad(ad("\"applocker\":0,"));
        main.onBackPressed();
        // With applocker 0, back only finishes MainActivity and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }

    @Test
    public void enabledOnlyByOneUnderTheAppKeyOrElseEnabled() throws Exception {
        MainActivity main = openMainAndLoad(ad("\"enabled\":1,"));
        waitUntil(FullScreenAdHelper::isEnabled);

        // Each case must leave the ad disabled: applocker 0 wins over enabled 1, applocker 2 is
        // not 1, and an ad with no flag is not enabled.
        for (String flags : new String[]{"\"applocker\":0,\"enabled\":1,", "\"applocker\":2,", ""}) {
            reload(main, ad(flags));
            assertFalse(flags, FullScreenAdHelper.isEnabled());
        }
    }

    @Test
    public void missingFieldOrCancelResetsTheAd() throws Exception {
        // Without a title the ad is rejected as a whole: nothing counts as loaded and the image
        // URL is left null too.
        MainActivity main = openMainAndLoad(ad("\"applocker\":1,").replace("\"title\":\"Chess\",", ""));
        assertFalse(FullScreenAdHelper.isLoaded());
        assertNull(FullScreenAdHelper.getImageUrl());

        reload(main, ad("\"applocker\":1,"));
        waitUntil(FullScreenAdHelper::isEnabled);
        // cancelLoading resets an enabled ad: enabled goes false and the title is cleared.
        FullScreenAdHelper.cancelLoading();
        assertFalse(FullScreenAdHelper.isEnabled());
        assertNull(FullScreenAdHelper.getTitle());
    }
}
