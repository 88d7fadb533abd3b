/*
 * Checks the dialogs the app opens: the empty-balance dialog with a label for what ran out, the
 * dialog for too few SMS, the sent dialog, the secret dialog, and buying a pack from the billing
 * list. Every buy button must lead to the billing screen and close its dialog.
 */
package com.pelnetra.monsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.pelnetra.monsta.fragments.HomeFragment;
import com.pelnetra.monsta.fragments.InAppBillingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import billing.BillingStandIn;

@RunWith(RobolectricTestRunner.class)
public class DialogTest extends AppTestCase {

    @Test
    public void emptyBalanceShowsTheCountsAndTheLabelOfWhatRanOut() {
        // Setting index 0 to 0 empties the SMS count; with the 5 emails the home screen shows 0 +
        // 5 = 5 messages left.
        server.balance(DEVICE)[0] = 0;
        start();
        View view = openEmptyBalance(R.id.tv_write_sms);
        assertEquals("5 messages left", text(view, R.id.tv_total_messages));
        assertEquals("0 SMS and 5 emails", text(view, R.id.tv_messages));
        assertEquals(activity.getString(R.string.sms_empty), text(view, R.id.label));
        view.findViewById(R.id.b_close).performClick();

        // The later cases change only the stored counts, which the write buttons read, not the
        // server's counts.
        setBalance(0, 0);
        view = openEmptyBalance(R.id.tv_write_sms);
        assertEquals(activity.getString(R.string.all_empty), text(view, R.id.label));
        view.findViewById(R.id.b_x_close).performClick();

        setBalance(3, 0);
        view = openEmptyBalance(R.id.tv_write_email);
        assertEquals(activity.getString(R.string.email_empty), text(view, R.id.label));
        view.findViewById(R.id.b_buy).performClick();
        assertTrue(screen() instanceof InAppBillingFragment);
        assertNull(dialog("empty_balance_dialog"));
    }

    @Test
    public void insufficientSmsShowsHowManyAreMissingAndBuyOpensBilling() {
        server.balance(DEVICE)[0] = 1;
        // 135 characters at 67 per part need 3 parts, since 67 × 2 = 134 is one short. With 1 SMS
        // left, the dialog asks for 2 more.
        writeSms("a".repeat(135));
        send();
        View view = ((DialogFragment) dialog("insufficient_sms_dialog")).getView();
        assertEquals("This message needs 2 more SMS than you have.", text(view, R.id.tv_total_messages));
        view.findViewById(R.id.b_buy).performClick();
        assertTrue(screen() instanceof InAppBillingFragment);
        // Nothing reaches the server while the balance is short.
        assertEquals(0, server.messages.size());
    }

    @Test
    public void messageSentBuyOpensBilling() {
        writeSms("hello");
        send();
        waitFor(() -> dialog("message_sent_dialog") != null);
        ((DialogFragment) dialog("message_sent_dialog")).getView().findViewById(R.id.b_buy).performClick();
        assertTrue(screen() instanceof InAppBillingFragment);
    }

    @Test
    public void theSecretShowsTheDeviceIdAndClosingGoesHome() {
        winBattle();
        View view = ((DialogFragment) dialog("secret_dialog")).getView();
        assertEquals("You beat me! Your device ID: " + DEVICE, text(view, R.id.secret_message));
        view.findViewById(R.id.b_close).performClick();
        assertNull(dialog("secret_dialog"));
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void buyingIsRefusedUnpaidAndAPaidPackIsCredited() {
        start();
        click(R.id.b_buy);
        ListView packs = (ListView) screen().getView();
        // Position 1 picks the pack id at index 1 of pack_ids.
        packs.performItemClick(null, 1, 1);
        assertToast(R.string.purchase_failed);
        // An unpaid purchase leaves the server's 10 SMS unchanged.
        assertEquals(10, server.balance(DEVICE)[0]);
        try {
            BillingStandIn.setPaid(true);
            packs.performItemClick(null, 1, 1);
            // Waits until the server has credited the pack and the balance it returned, 60 SMS,
            // has been saved to preferences.
            waitFor(() -> prefs().getInt("sms", 0) == 60);
        } finally {
            // The paid flag is static and would carry into later tests, so it is reset even when
            // the wait fails.
            BillingStandIn.setPaid(false);
        }
    }

    private View openEmptyBalance(int writeButton) {
        click(writeButton);
        return ((DialogFragment) dialog("empty_balance_dialog")).getView();
    }

    private void setBalance(int sms, int email) {
        // commit writes at once, so the very next tap already reads these counts.
        prefs().edit().putInt("sms", sms).putInt("email", email).commit();
    }
}
