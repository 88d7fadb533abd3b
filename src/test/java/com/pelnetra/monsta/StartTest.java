package com.pelnetra.monsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelnetra.monsta.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestCase {

    @Test
    public void startShowsHomeWithTheServersBalance() {
        PortalActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        TextView total = activity.findViewById(R.id.tv_total_messages);
        waitFor(() -> total.getText().length() > 0);
        TextView messages = activity.findViewById(R.id.tv_messages);
        System.out.println("Home screen: " + activity.getTitle() + " | " + total.getText() + " | " + messages.getText());
        assertEquals("15 messages left", total.getText().toString());
        assertEquals("10 SMS and 5 emails", messages.getText().toString());
    }
}
