/*
 * Base of the app's Robolectric tests. Every test gets a new MessageServer and a fixed device ID,
 * and the helpers drive the real PortalActivity through taps, typing and menu clicks. Most helpers
 * end with idle, which advances the paused main looper by 1.5 s so that posted and delayed UI work
 * runs. waitFor instead polls in real time for answers that come back from the server over Volley.
 * In server.balance(DEVICE), index 0 holds the SMS count and index 1 the email count.
 */
package com.pelnetra.monsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.MessageServer;

/**
 * Starts the server stand-in on the port of the app's setting, with 10 SMS and 5 emails for each
 * new device, and gives the device an ID.
 */
public abstract class AppTestCase {
    protected static final String DEVICE = "device-42";
    protected MessageServer server;
    protected ActivityController<PortalActivity> controller;
    protected PortalActivity activity;

    @Before
    public void startServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Makes App.getDeviceID return DEVICE, so every request and the server's balance are keyed
        // by it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // The port is read from server_url, so the app's own requests reach this server.
        server = new MessageServer(Uri.parse(app.getString(R.string.server_url)).getPort(), 10, 5);
    }

    @After
    public void stopServer() {
        // Stopped after every test so that the next test can bind the same port.
        server.stop();
    }

    /**
     * Starts the app and waits for the home screen to show the server's balance. Holding the
     * server's lock keeps its answer back until the screen is up, as the network's delay would.
     */
    protected PortalActivity start() {
        synchronized (server) {
            controller = Robolectric.buildActivity(PortalActivity.class).setup();
        }
        activity = controller.get();
        // The balance label stays empty until the first answer, so a non-empty text means the
        // server's balance is on screen.
        waitFor(() -> text(R.id.tv_total_messages).length() > 0);
        return activity;
    }

    protected void open(int writeButton) {
        start();
        click(writeButton);
    }

    /**
     * Taps the logo 4 times and the version 31 times, which starts the battle.
     */
    protected void startBattle() {
        start();
        for (int i = 0; i < 4; i++) click(R.id.img_logo_blink);
        for (int i = 0; i < 31; i++) click(R.id.tv_version);
    }

    /**
     * Starts the battle, then taps the logo 100 times, which wins.
     */
    protected void winBattle() {
        startBattle();
        // Uses performClick without idle, so no looper time passes across the 100 taps, unlike
        // with click.
        for (int i = 0; i < 100; i++) activity.findViewById(R.id.img_logo_blink).performClick();
    }

    /**
     * Starts the app, opens the SMS screen and types a US number and the text.
     */
    protected void writeSms(String text) {
        start();
        writeSmsFromHome(text);
    }

    /**
     * From the home screen, opens the SMS screen and types a US number and the text.
     */
    protected void writeSmsFromHome(String text) {
        click(R.id.tv_write_sms);
        type(R.id.et_sms_recipient, "2025550123");
        type(R.id.et_fun, text);
    }

    /**
     * Stops the activity and saves its state, as pressing the device's Home button does.
     */
    protected void goToTheBackground() {
        // Once the state is saved, a plain fragment commit would throw; the tests of answers that
        // arrive in the background depend on this.
        controller.pause().stop().saveInstanceState(new Bundle());
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T find(int id) {
        return (T) activity.findViewById(id);
    }

    protected void type(int id, String text) {
        ((EditText) find(id)).setText(text);
        idle();
    }

    protected void send() {
        // Sending goes through the activity's options-menu item action_send.
        shadowOf(activity).clickMenuItem(R.id.action_send);
        idle();
    }

    protected SharedPreferences prefs() {
        return activity.getSharedPreferences("SenditPrefsFile", Context.MODE_PRIVATE);
    }

    protected Fragment screen() {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T dialog(String tag) {
        idle();
        // The dialogs are framework DialogFragments, so they live in the framework fragment
        // manager, not in the support one that holds the screens.
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void assertToast(int text) {
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    protected String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        // idleFor moves the looper clock, not real time, and runs every task due within those 1.5
        // s, including timers and delayed messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /**
     * Runs the main looper until the condition holds, as answers from the server arrive.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Allows 10 s of real time, after which the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only the tasks that are already due. This delivers server answers posted
            // to the main thread without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
