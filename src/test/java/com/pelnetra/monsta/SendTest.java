/*
 * Drives the SMS and email screens end to end: the part counter, the country code and number
 * parsing, contact suggestions and picking, the send checks and the charge for a sent message. It
 * also checks what the user sees when they go back or leave the app before the server answers.
 * Contacts come from ContactsStandIn, registered as the contacts provider, and sent messages are
 * read from server.messages.
 */
package com.pelnetra.monsta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetra.monsta.dialogs.ErrorDialogFragment;
import com.pelnetra.monsta.dialogs.MessageSentDialogFragment;
import com.pelnetra.monsta.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import contacts.ContactsStandIn;
import server.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class SendTest extends AppTestCase {
    /**
     * The application context, used for colors, strings and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void thePartCounterCounts67CharacterPartsAndTurnsRedWhenTheBalanceIsShort() {
        server.balance(DEVICE)[0] = 1;
        open(R.id.tv_write_sms);
        type(R.id.et_fun, "a".repeat(67));
        // 67 characters fit one part, and with 1 SMS left the counter stays grey.
        assertEquals("67 characters, 67 per part, 1 parts", text(R.id.tv_count_input));
        assertEquals(app.getColor(R.color.sendit_dark_grey), ((TextView) find(R.id.tv_count_input)).getCurrentTextColor());
        type(R.id.et_fun, "a".repeat(68));
        assertEquals("68 characters, 67 per part, 2 parts", text(R.id.tv_count_input));
        // 68 characters need 2 parts, more than the 1 SMS left, so the counter turns red.
        assertEquals(app.getColor(R.color.sendit_red), ((TextView) find(R.id.tv_count_input)).getCurrentTextColor());
    }

    @Test
    public void theSimCountrySetsTheCodeAndAPickedCountryReparsesTheNumber() {
        // With the SIM country "de", the screen must preselect +49.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        open(R.id.tv_write_sms);
        assertEquals("+49", text(R.id.tv_country));
        type(R.id.et_sms_recipient, "+33612345678");
        // Searching "fra" must narrow the list to "France +33" as its first item.
        pickCountry("fra", "France +33");
        assertEquals("+33", text(R.id.tv_country));
        // Picking France strips the +33 from the field, leaving 612345678, while the hint shows
        // the full number.
        assertEquals("612345678", text(R.id.et_sms_recipient).replaceAll("\\D", ""));
        assertEquals("To: +33612345678", ((TextInputLayout) find(R.id.til_number)).getHint().toString());
    }

    @Test
    public void aNumberWithoutTheCodeIsWarnedOfAndSentOnlyAfterConfirming() {
        open(R.id.tv_write_sms);
        type(R.id.et_sms_recipient, "612345678");
        type(R.id.et_fun, "hello");
        pickCountry("germ", "Germany +49");
        // Picking Germany for a number without a code shows this snackbar with the combined
        // number.
        assertEquals("Check phone:\n+49612345678", text(android.support.design.R.id.snackbar_text));
        send();
        // While the snackbar is shown, send opens no confirmation.
        assertNull(dialog("error_dialog"));

        // After the snackbar's action, send asks for confirmation through the error dialog, and
        // nothing is sent before OK.
        click(android.support.design.R.id.snackbar_action);
        send();
        ErrorDialogFragment confirm = dialog("error_dialog");
        assertEquals(0, server.messages.size());
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.messages.size() == 1);
        // The message goes out to the code followed by the typed number.
        assertEquals("+49612345678", server.messages.get(0).to);
    }

    @Test
    public void typingSuggestsContactsNumbersAndAddresses() {
        contact("Ann", "phones", "+1 202 555 0123", "emails", "ann@example.org");
        // The second contact repeats the first address with different case.
        contact("Ann's other", "emails", "ANN@example.org");
        open(R.id.tv_write_sms);
        assertEquals("+1 202 555 0123", suggestions(R.id.et_sms_recipient).get("Phone"));
        // Back returns home before the email screen is opened.
        activity.onBackPressed();
        click(R.id.tv_write_email);
        // suggestions asserts a single row, so the two addresses that differ only in case must
        // come up as one.
        assertEquals("ann@example.org", suggestions(R.id.et_email_recipient).get("Email"));
    }

    @Test
    public void deniedContactsShowTheError() {
        open(R.id.tv_write_sms);
        // The screen requested READ_CONTACTS when it opened; answering with a denial must show
        // this toast.
        answerContactsRequest(PackageManager.PERMISSION_DENIED);
        assertToast(R.string.error_read_contacts);
    }

    @Test
    public void grantedContactsBringTheSuggestions() {
        open(R.id.tv_write_email);
        // The contact is added after the screen opened, so the suggestion can only come from
        // loading after the grant.
        contact("Ann", "emails", "ann@example.org");
        answerContactsRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals("ann@example.org", suggestions(R.id.et_email_recipient).get("Email"));
    }

    @Test
    public void thePickedContactsNumberFillsTheField() {
        long one = contact("Ann", "phones", "+1 202 555 0123");
        long two = contact("Bob", "phones", "+1 202 555 0101", "phones", "+1 202 555 0102");
        long none = contact("Cy", "emails", "cy@example.org");
        open(R.id.tv_write_sms);
        pickContact(R.id.b_sms_contact, one);
        assertEquals("2025550123", text(R.id.et_sms_recipient).replaceAll("\\D", ""));
        pickContact(R.id.b_sms_contact, two);
        // Bob has two numbers, so the screen asks which one through this chooser.
        android.support.v7.app.AlertDialog chooser = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 is the second number, 0102.
        chooser.getListView().performItemClick(null, 1, 1);
        assertEquals("2025550102", text(R.id.et_sms_recipient).replaceAll("\\D", ""));
        pickContact(R.id.b_sms_contact, none);
        // A contact without a number gives a toast and leaves the field as it was.
        assertToast(R.string.error_find_number);
    }

    @Test
    public void thePickedContactsAddressFillsTheField() {
        long one = contact("Ann", "emails", "ann@example.org");
        long none = contact("Cy", "phones", "+1 202 555 0123");
        open(R.id.tv_write_email);
        pickContact(R.id.b_email_contact, one);
        assertEquals("ann@example.org", text(R.id.et_email_recipient));
        pickContact(R.id.b_email_contact, none);
        assertToast(R.string.error_find_email);
    }

    @Test
    public void sendingAnSmsChargesTheBalanceAndShowsWhatIsLeft() {
        writeSms("hello");
        send();
        waitFor(() -> dialog("message_sent_dialog") != null);
        MessageServer.Message sms = server.messages.get(0);
        // The typed 2025550123 goes out with +1 as +12025550123, together with the text and the
        // device ID.
        assertEquals("+12025550123 hello " + DEVICE, sms.to + " " + sms.text + " " + sms.device);
        View sent = ((MessageSentDialogFragment) dialog("message_sent_dialog")).getView();
        // The dialog shows the server's new balance: 9 SMS + 5 emails = 14.
        assertEquals("14 messages left", text(sent, R.id.tv_total_messages));
        assertEquals("9 SMS and 5 emails", text(sent, R.id.tv_messages));
        sent.findViewById(R.id.b_close).performClick();
        assertTrue(screen() instanceof HomeFragment);

        writeSmsFromHome("hello");
        sendAndBeforeTheAnswer(activity::onBackPressed);
        // Going back before the answer still saves the new balance of 8 SMS, but must open no
        // dialog.
        waitFor(() -> prefs().getInt("sms", 0) == 8);
        assertNull(dialog("message_sent_dialog"));

        writeSmsFromHome("hello");
        sendAndBeforeTheAnswer(this::goToTheBackground);
        // In the background the balance is saved as 7, and the sent dialog must appear only after
        // resuming.
        waitFor(() -> prefs().getInt("sms", 0) == 7);
        controller.start().resume();
        waitFor(() -> dialog("message_sent_dialog") != null);
    }

    @Test
    public void anSmsIsNotSentWithoutNumberTextNetworkOrTheServersConsent() {
        open(R.id.tv_write_sms);
        type(R.id.et_fun, "hello");
        send();
        // Without a number, the wrong-number hint appears before the text is checked.
        assertToast(R.string.hint_wrong_sms);
        type(R.id.et_sms_recipient, "2025550123");
        // A text of only a space counts as empty.
        type(R.id.et_fun, " ");
        send();
        assertToast(R.string.hint_empty_text);
        type(R.id.et_fun, "hello");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, send stops with a toast before any request. The saved network is
        // put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        send();
        assertToast(R.string.error_network_unavailable);
        shadowOf(cm).setActiveNetworkInfo(network);
        server.balance(DEVICE)[0] = 0;
        // With 0 SMS on the server, the request is refused, nothing is sent and the generic error
        // dialog opens.
        send();
        waitFor(() -> dialog("error_dialog") != null);
        assertEquals(0, server.messages.size());
        AlertDialog error = (AlertDialog) ((ErrorDialogFragment) dialog("error_dialog")).getDialog();
        assertEquals(app.getString(R.string.error), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK closes the error dialog.
        assertNull(dialog("error_dialog"));

        sendAndBeforeTheAnswer(this::goToTheBackground);
        // The refusal sent in the background is logged a second time; the first refusal made the
        // first entry. Its dialog waits for the resume.
        waitFor(() -> ShadowLog.getLogsForTag("App").size() == 2);
        controller.start().resume();
        error = (AlertDialog) ((ErrorDialogFragment) dialog("error_dialog")).getDialog();
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sendAndBeforeTheAnswer(activity::onBackPressed);
        // A refusal that arrives after Back is logged, as the third entry, but opens no dialog.
        waitFor(() -> ShadowLog.getLogsForTag("App").size() == 3);
        assertNull(dialog("error_dialog"));
    }

    @Test
    public void sendingAnEmailSendsTheLowerCasedSenderAndSubject() {
        open(R.id.tv_write_email);
        type(R.id.et_sender, "Me@Example.ORG");
        type(R.id.et_subject, "Hi");
        type(R.id.et_email_recipient, "ann@example.org");
        type(R.id.et_fun, "hello");
        send();
        waitFor(() -> dialog("message_sent_dialog") != null);
        MessageServer.Message email = server.messages.get(0);
        // The sender goes out lower-cased, while the subject keeps its case.
        assertEquals("me@example.org Hi ann@example.org hello", email.sender + " " + email.subject + " " + email.to + " " + email.text);
        // One email is charged: 5 − 1 = 4.
        assertEquals("10 SMS and 4 emails", text(((MessageSentDialogFragment) dialog("message_sent_dialog")).getView(), R.id.tv_messages));
    }

    @Test
    public void anEmailIsNotSentWithoutAddressOrText() {
        open(R.id.tv_write_email);
        // "ann@" has no domain and is rejected with the email hint.
        type(R.id.et_email_recipient, "ann@");
        type(R.id.et_fun, "hello");
        send();
        assertToast(R.string.hint_wrong_email);
        type(R.id.et_email_recipient, "ann@example.org");
        type(R.id.et_fun, "");
        send();
        assertToast(R.string.hint_empty_text);
        assertEquals(0, server.messages.size());
    }

    /**
     * Sends and takes the step before the server answers, as the user can while the network is slow.
     */
    private void sendAndBeforeTheAnswer(Runnable step) {
        synchronized (server) {
            send();
            step.run();
            // idle runs inside the lock, so the step takes effect in the UI while the server's
            // answer is still held back.
            idle();
        }
    }

    private void pickCountry(String search, String country) {
        type(R.id.et_search, search);
        ListView list = find(R.id.lv_country_codes);
        // Filtering runs asynchronously, so this waits until the list has shrunk below 10 items
        // before reading the first one.
        waitFor(() -> list.getAdapter().getCount() < 10);
        assertEquals(country, list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        idle();
    }

    private void answerContactsRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The screen must have asked for READ_CONTACTS first. The result is then handed to the
        // activity as the system would hand it.
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        idle();
    }

    private Map<?, ?> suggestions(int id) {
        AutoCompleteTextView field = find(id);
        // Suggestions load asynchronously, so the adapter appears only later. Exactly one row is
        // expected, a Map keyed by kind such as "Phone" or "Email".
        waitFor(() -> field.getAdapter() != null);
        assertEquals(1, field.getAdapter().getCount());
        return (Map<?, ?>) field.getAdapter().getItem(0);
    }

    private void pickContact(int button, long contact) {
        click(button);
        // The button must start ACTION_PICK for a result, which is answered here with the
        // contact's URI, as a contacts app would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact)));
        idle();
    }

    /**
     * Adds a contact to the contacts stand-in, with kind ("phones" or "emails") and value pairs.
     */
    private long contact(String name, String... data) {
        // Granted here so that the app may read the contacts added below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContentResolver resolver = app.getContentResolver();
        // The provider is registered on the first call in a test only.
        if (resolver.acquireContentProviderClient(ContactsContract.AUTHORITY) == null) {
            Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The new contact's ID is parsed from the URI returned by the insert.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, values));
        for (int i = 0; i < data.length; i += 2) {
            values = new ContentValues();
            values.put(ContactsContract.Data.CONTACT_ID, id);
            values.put(ContactsContract.Data.DATA1, data[i + 1]);
            // Each data row goes under the path named by its kind, tied to the contact by
            // CONTACT_ID.
            resolver.insert(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, data[i]), values);
        }
        return id;
    }
}
