/*
 * Tests the update check: CheckForUpdatesService reading a JSON feed from an HttpServer on a free
 * localhost port, and MainActivity deciding when to start that service. check() clears
 * notifications and the last-check time before each run, so one test can run several checks, and
 * it asserts that every run stores that time, even when nothing is posted. The feeds vary
 * version_code, external_url and package_name. The tests show that a version code of 1 posts
 * nothing while 2 posts a notification.
 */
package com.prirovia.forwhatsapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.prirovia.forwhatsapp.MainActivity;
import com.prirovia.forwhatsapp.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update check: the interval gate, and the service against a feed served on localhost. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * This must match the key the app writes: check() clears it, and the interval test sets it to
     * fake an earlier check.
     */
    private static final String LAST_CHECK = "PREFERENCES_LAST_UPDATE_CHECK";

    private final Application application = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
    private HttpServer server;
    /**
     * Read on the server's thread at every request, so check() must set it before calling the
     * service.
     */
    private String feed;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which check() reads back from getAddress() to
        // build the feed URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/update.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = feed.getBytes("UTF-8");
                // The response gives the exact byte length of the UTF-8 body rather than using
                // chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs one check against the feed and returns the notifications it posted. */
    private List<Notification> check(String json) {
        feed = json;
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        prefs.edit().remove(LAST_CHECK).commit();
        CheckForUpdatesService service = Robolectric.setupService(CheckForUpdatesService.class);
        // onHandleIntent is called directly on the test thread, so the fetch and any notification
        // are finished by the time it returns.
        service.onHandleIntent(CheckForUpdatesService.createIntent(application,
                "http://localhost:" + server.getAddress().getPort() + "/update.json"));
        assertTrue(prefs.contains(LAST_CHECK));
        return shadowOf(manager).getAllNotifications();
    }

    private String opens(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The URL the notification opens is taken as the data of the last intent its PendingIntent
        // holds.
        return intents[intents.length - 1].getDataString();
    }

    @Test
    public void aHigherVersionPostsANotificationThatOpensTheUrl() {
        List<Notification> posted = check("{\"version_code\": 2, \"external_url\": \"http://localhost/new\"}");
        assertEquals(1, posted.size());
        assertEquals(application.getString(R.string.update_available_title),
                shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("http://localhost/new", opens(posted.get(0)));
    }

    @Test
    public void noNotificationForTheSameOrAMissingVersionOrABrokenFeed() {
        assertEquals(0, check("{\"version_code\": 1, \"external_url\": \"http://localhost/new\"}").size());
        assertEquals(0, check("{\"external_url\": \"http://localhost/new\"}").size());
        assertEquals(0, check("not json").size());
        // With the server stopped the request fails, yet check() still requires the time to be
        // stored, so a failed fetch also counts as a check.
        server.stop(0);
        assertEquals(0, check("{\"version_code\": 2}").size());
    }

    @Test
    public void withoutAnExternalUrlItOpensTheStorePage() {
        // An empty package_name falls back to the app's own package id in the store link.
        assertEquals("market://details?id=com.prirovia.forwhatsapp",
                opens(check("{\"version_code\": 3, \"package_name\": \"\"}").get(0)));
        assertEquals("market://details?id=other.app",
                opens(check("{\"version_code\": 3, \"package_name\": \"other.app\"}").get(0)));
    }

    @Test
    public void theCheckStartsOnTheFirstRunAndThenOncePerDay() {
        Robolectric.setupActivity(MainActivity.class);
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(CheckForUpdatesService.class.getName(), started.getComponent().getClassName());
        // The first start, with no stored time, launches the service with the fixed feed URL on
        // port 8765 in its SERVER_URL extra.
        assertEquals("http://localhost:8765/update.json", started.getStringExtra("SERVER_URL"));

        // A check 23 hours ago starts nothing, while 25 hours ago starts the service again, so the
        // gap that is enforced lies between the two.
        prefs.edit().putLong(LAST_CHECK, System.currentTimeMillis() - 23 * 3600000L).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertNull(shadowOf(application).getNextStartedService());

        prefs.edit().putLong(LAST_CHECK, System.currentTimeMillis() - 25 * 3600000L).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(CheckForUpdatesService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
