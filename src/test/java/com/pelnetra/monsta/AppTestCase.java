package com.pelnetra.monsta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.MessageServer;

/**
 * Starts the server stand-in on the port of the app's setting, with 10 SMS and 5 emails for each
 * new device, and gives the device an ID.
 */
public abstract class AppTestCase {
    protected static final String DEVICE = "device-42";
    protected MessageServer server;

    @Before
    public void startServer() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        server = new MessageServer(8089, 10, 5);
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the app. Holding the server's lock keeps its first answer back until the screen is
     * up, as the network's delay would.
     */
    protected PortalActivity start() {
        synchronized (server) {
            return Robolectric.buildActivity(PortalActivity.class).setup().get();
        }
    }

    /**
     * Runs the main looper until the condition holds, as answers from the server arrive.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
