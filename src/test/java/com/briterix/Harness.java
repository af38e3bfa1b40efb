/*
 * Gives each Robolectric test of the app a fresh start. Before each test it clears the app's
 * static Server client, starts the local NewsServer if none is running, zeroes its referral count
 * and takes the test's Application. After each test it tears down the ImageLoader singleton. The
 * server sits in a static field, so it is reused across tests until restartServer replaces it.
 */
package com.briterix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.briterix.server.Server;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.NewsServer;

/**
 * Runs the app under Robolectric against the server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected static NewsServer server;
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        // Static clients of the app outlive each test's Application
        Field client = Server.class.getDeclaredField("mServer");
        client.setAccessible(true);
        // The null target works because the field is static; clearing it stops a client built for
        // an earlier test's Application from being reused.
        client.set(null, null);
        if (server == null) {
            restartServer();
        }
        // The upgrade test sets referrals to 2 and 4, so the count is reset here to keep it from
        // carrying into the next test.
        server.setReferrals(0);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDownApp() {
        // Without this, the singleton would carry its setup and memory cache from this test into
        // the next.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /** Starts a new server stand-in where server_url points, which forgets every reader. */
    protected static void restartServer() throws Exception {
        if (server != null) server.stop();
        // Taking the port from server_url makes the server listen where the app connects;
        // Uri.getPort gives -1 when the address names no port.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        server = new NewsServer(port, new File("stubs/standin/data"));
        server.start();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            // Each pass runs the main looper's due tasks, then sleeps 10 ms so background threads
            // can progress before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent nextStarted() {
        // Removes the intent from the shadow's queue and returns null when none is queued, so each
        // started activity is seen by only one call.
        return shadowOf(app).getNextStartedActivity();
    }
}
