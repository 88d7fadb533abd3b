/*
 * Starts the app and checks that the home screen shows its message totals, then edits the stored
 * "sms" count and cycles the activity through pause and resume to see the total follow it.
 */
package com.pelnetra.monsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnetra.monsta.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README's start command): the home screen with the server's balance.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    @Test
    public void startShowsHomeWithTheServersBalanceAndPrefsOnResume() {
        start();
        System.out.println("Home screen: " + activity.getTitle() + " | " + text(R.id.tv_total_messages) + " | " + text(R.id.tv_messages));
        assertTrue(screen() instanceof HomeFragment);
        assertEquals("15 messages left", text(R.id.tv_total_messages));
        assertEquals("10 SMS and 5 emails", text(R.id.tv_messages));

        // With 5 emails left, setting 7 SMS makes the expected total 7 + 5 = 12, just as 10 + 5
        // gave 15 above; commit writes synchronously, so the value is stored before the resume
        // reads it.
        prefs().edit().putInt("sms", 7).commit();
        controller.pause().resume();
        assertEquals("12 messages left", text(R.id.tv_total_messages));
    }
}
