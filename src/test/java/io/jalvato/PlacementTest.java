/*
 * Each test starts a local ad server, points the SDK at it through the jalvato.server system
 * property and calls init. It then calls Placement, waits for the serial executor to drain, and
 * checks the requests the server recorded and the activity Robolectric saw started.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import io.jalvato.deviceinfo.UuidProvider;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PlacementTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AdServer adServer;

    @Before
    public void startAdServer() throws Exception {
        // Port 0 lets the system pick a free port; this server answers clicks with the given
        // deeplink and fallback.
        adServer = new AdServer(0, "shop://item/7", "https://example.com/item/7");
        System.setProperty("jalvato.server", "http://localhost:" + adServer.port());
        // init runs after the property is set and builds a fresh Tracker and Placement for every
        // test.
        JalvaTo.init(app, "app-token");
    }

    @After
    public void stopAdServer() {
        adServer.stop();
        // Clearing the property keeps this server's address from leaking into other tests.
        System.clearProperty("jalvato.server");
    }

    // Returns the thread that ran the tasks: a task that throws ends it, as it would end the app on a device.
    private Thread awaitSerialTasks() throws InterruptedException {
        // A one-element array lets the lambda hand the thread back, since a captured local must be
        // effectively final.
        Thread[] thread = new Thread[1];
        CountDownLatch done = new CountDownLatch(1);
        // The executor has a single thread, so this marker runs only after every task queued
        // before it, such as the click's request.
        JalvaToExecutor.runSerialTask(() -> {
            thread[0] = Thread.currentThread();
            done.countDown();
        });
        // Fails the test after 10 seconds instead of hanging when a task blocks.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return thread[0];
    }

    @Test
    public void clickReportsTheLinkAndOpensTheServersDeeplink() throws Exception {
        JalvaTo.getPlacement().click("https://go.example.com/abc?src=mail#top");
        awaitSerialTasks();

        String expected = "/abc?src=mail&ad_type=server_to_server_click&device_uuid=" + new UuidProvider(app).uuid
                + " | JALVATO-SDK-TOKEN app-token | Jalvato_Android_SDK/1.6.9";
        assertEquals(1, adServer.requests.size());
        // startsWith allows more text after the user agent, and on failure the message shows the
        // actual request.
        assertTrue(adServer.requests.get(0), adServer.requests.get(0).startsWith(expected));
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked only once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("shop://item/7", intent.getDataString());
    }

    @Test
    public void clickKeepsTheCallersLinksWhenTheServerAnswersNone() throws Exception {
        adServer.stop();
        // This server answers {} to clicks, so it sends back no links.
        adServer = new AdServer(0, null, null);
        System.setProperty("jalvato.server", "http://localhost:" + adServer.port());

        // With no links from the server, the caller's own deeplink is opened rather than its
        // fallback.
        JalvaTo.getPlacement().click("https://go.example.com/abc", "shop://item/9", "https://example.com/item/9");
        awaitSerialTasks();

        assertEquals("shop://item/9", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void clickOpensTheFallbackOrNothingWhenTheServerCannotBeReached() throws Exception {
        int closedPort;
        // Closing the socket at once leaves a port that nothing listens on, so the click's request
        // fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("jalvato.server", "http://localhost:" + closedPort);

        // With the server unreachable and no deeplink given, the caller's fallback URL is opened.
        JalvaTo.getPlacement().click("https://go.example.com/abc", null, "https://example.com/sale");
        Thread serialThread = awaitSerialTasks();
        assertEquals("https://example.com/sale", shadowOf(app).getNextStartedActivity().getDataString());

        JalvaTo.getPlacement().click("https://go.example.com/abc");
        // The same thread must still run tasks, which shows that a click with no links and an
        // unreachable server did not throw on the executor.
        assertSame(serialThread, awaitSerialTasks());
        // No links at all means no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void impressionReportsAView() throws Exception {
        JalvaTo.getPlacement().impression("https://go.example.com/banner");
        awaitSerialTasks();

        assertEquals(1, adServer.requests.size());
        // A link without a query gets '?' before ad_type=view, and the trailing " | " shows a
        // header follows the query.
        assertTrue(adServer.requests.get(0).startsWith("/banner?ad_type=view&device_uuid=" + new UuidProvider(app).uuid + " | "));
    }
}
