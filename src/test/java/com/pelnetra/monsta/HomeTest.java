/*
 * Covers the home screen: the balance and its refresh on reconnect, the write and buy buttons, the
 * timed prank label, and the tap counts on the logo and version that start the battle. It also
 * covers how the battle ends in the foreground, on another screen and in the background, plus
 * sharing, the missing-network error and the drawer.
 */
package com.pelnetra.monsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.pelnetra.monsta.fragments.HomeFragment;
import com.pelnetra.monsta.fragments.InAppBillingFragment;
import com.pelnetra.monsta.fragments.SendMessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestCase {

    @Test
    public void reconnectingFetchesTheBalanceAgain() {
        start();
        server.balance(DEVICE)[0] = 3;
        // The connectivity broadcast makes the activity announce "connected", after which home
        // asks again and the total becomes 3 + 5 = 8.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> text(R.id.tv_total_messages).equals("8 messages left"));
    }

    @Test
    public void writeSmsOpensTheEmptyBalanceDialogOrTheSmsScreen() {
        // With a zero SMS balance, the button must open the empty-balance dialog. With 1 SMS it
        // must open the SMS screen, whose email recipient row is hidden.
        checkWrite("sms", R.id.tv_write_sms, R.id.email_recipient_text_input_layout);
    }

    @Test
    public void writeEmailOpensTheEmptyBalanceDialogOrTheEmailScreen() {
        checkWrite("email", R.id.tv_write_email, R.id.sms_recipient_text_input_layout);
    }

    @Test
    public void buyOpensTheBillingScreen() {
        start();
        click(R.id.b_buy);
        assertTrue(screen() instanceof InAppBillingFragment);
    }

    @Test
    public void theLogoSaysARandomPrank() {
        start();
        // 18 s of looper time is long enough for the label to show one of the pranks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.pranks)).contains(text(R.id.tv_label)));
        TextView leftLabel = find(R.id.tv_label);
        click(R.id.b_buy);
        // Once home has been left, the cleared label stays empty, so the prank timer must stop
        // with the home screen.
        leftLabel.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertEquals("", leftLabel.getText().toString());
    }

    @Test
    public void logoTapsShowTheVersionAndTheDeviceIdAndVersionTapsStartTheBattle() {
        start();
        click(R.id.img_logo_blink);
        // The first logo tap shows the warning toast.
        assertEquals("I'm a Mmmonsta! Better do not touch me!", ShadowToast.getTextOfLatestToast());
        for (int i = 2; i <= 4; i++) click(R.id.img_logo_blink);
        // Four logo taps reveal the version label.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_version).getVisibility());
        assertEquals("v1.0", text(R.id.tv_version));
        for (int i = 5; i <= 10; i++) click(R.id.img_logo_blink);
        // The tenth tap shows the device ID.
        assertEquals("Some strange symbols: " + DEVICE, ShadowToast.getTextOfLatestToast());

        click(R.id.tv_version);
        click(R.id.tv_version);
        // Two version taps give only this snackbar; the secret panel stays hidden until the 31st
        // tap.
        assertEquals("Let's assume i didn't see that...", text(android.support.design.R.id.snackbar_text));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_secret).getVisibility());
        for (int i = 3; i <= 31; i++) click(R.id.tv_version);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_secret).getVisibility());
    }

    @Test
    public void hundredLogoTapsWinTheBattle() {
        winBattle();
        assertNotNull(dialog("secret_dialog"));
        assertEquals("Oh noooo, this can't be true!", ShadowToast.getTextOfLatestToast());
        // Winning opens the secret dialog but keeps the home screen in place.
        assertTrue(screen() instanceof HomeFragment);
    }

    @Test
    public void losingTheBattleAfterLeavingHomeLeavesTheUserWhereTheyWent() throws InterruptedException {
        startBattle();
        ((NavigationView) find(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_send, 0);
        idle();
        waitForTheLoss();
        // The loss, coming while the SMS screen is shown, must not replace it.
        assertTrue(screen() instanceof SendMessageFragment);
    }

    @Test
    public void losingTheBattleInTheBackgroundGoesHomeAgain() throws InterruptedException {
        startBattle();
        Fragment battle = screen();
        // The state is saved before the loss, so the loss's screen change has to be committed
        // after the state was saved.
        goToTheBackground();
        waitForTheLoss();
        controller.start().resume();
        // After resuming, home must be shown again as a new fragment, not as the one that showed
        // the battle.
        assertTrue(screen() instanceof HomeFragment && screen() != battle);
    }

    @Test
    public void shareOffersTheRecommendationWithTheStoreLink() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text sits in the plain intent that the chooser wraps as EXTRA_INTENT.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must open with the recommendation and the store link.
        assertTrue(text.startsWith("Send SMS and email with Monsta: https://play.google.com/store/apps/details?id=com.pelnetra.monsta"));
    }

    @Test
    public void noNetworkShowsTheNetworkError() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, starting must end in the error_network toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertToast(R.string.error_network);
    }

    @Test
    public void theDrawerOpensItsScreens() {
        start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_send, 0);
        assertTrue(screen() instanceof SendMessageFragment);
        // The drawer item and the title must follow the shown screen in both directions.
        assertEquals(R.id.nav_send, nav.getCheckedItem().getItemId());
        assertEquals("Send SMS", activity.getTitle().toString());
        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        assertTrue(screen() instanceof HomeFragment);
        assertEquals(R.id.nav_home, nav.getCheckedItem().getItemId());
        assertEquals("Monsta", activity.getTitle().toString());
    }

    /**
     * The player's HP runs out about 24 s of real time after the battle starts.
     */
    private void waitForTheLoss() throws InterruptedException {
        // The sleep is real time, not looper time. waitFor then allows up to 10 s more, covering
        // the loss that comes about 24 s after the start.
        Thread.sleep(20000);
        waitFor(() -> "Muahahah, you loose! Better luck next time xDDD".equals(ShadowToast.getTextOfLatestToast()));
    }

    private void checkWrite(String balance, int writeButton, int hiddenRow) {
        start();
        // The key is "sms" or "email", so only the count for the tested button is set to 0.
        prefs().edit().putInt(balance, 0).commit();
        click(writeButton);
        assertNotNull(dialog("empty_balance_dialog"));
        prefs().edit().putInt(balance, 1).commit();
        click(writeButton);
        assertTrue(screen() instanceof SendMessageFragment);
        assertEquals(View.GONE, find(hiddenRow).getVisibility());
    }
}
