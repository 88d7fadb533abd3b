/*
 * Composes and sends one SMS or one email through App's send helpers. onCreateView reads the
 * "SendType" argument and sets up either the SMS layout or the email layout. In SMS mode, the
 * recipient is built from a country code and the typed number. The country code is guessed from
 * the SIM, chosen from a sliding-panel list, or taken from a parsed number. parsePhone normalises
 * picked or typed numbers with libphonenumber, and getSmsTo turns the country code plus the field
 * into a "+digits" string. Contact suggestions load on a worker thread once READ_CONTACTS is
 * granted. The send menu item validates input, balance and network, then calls sendSms or
 * sendEmail, and the Volley listeners end the send by clearing isSending, stopping the logo
 * animation and showing a result dialog.
 */
package com.pelnetra.monsta.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.pelnetra.monsta.App;
import com.pelnetra.monsta.PortalActivity;
import com.pelnetra.monsta.R;
import com.pelnetra.monsta.adapters.CountryCodeAdapter;
import com.pelnetra.monsta.dialogs.ErrorDialogFragment;
import com.pelnetra.monsta.dialogs.InsufficientSmsDialog;
import com.pelnetra.monsta.dialogs.MessageSentDialogFragment;
import com.pelnetra.monsta.enums.SendType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SendMessageFragment extends Fragment {
    /**
     * Request codes for the two contact-picker launches, so onActivityResult can tell an email
     * pick from an SMS pick.
     */
    private static final int REQ_CONTACTS_EMAIL = 202;
    private static final int REQ_CONTACTS_SMS = 101;
    private static final String TAG = SendMessageFragment.class.getSimpleName();
    /**
     * Passed to requestPermissions by checkPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 101;
    FirebaseAnalytics mFirebaseAnalytics;
    TextInputLayout tilNumber;
    PhoneNumberUtil phoneUtil;
    /**
     * Static, so every instance shares one panel reference. onCreateView assigns it, and the panel
     * listeners, the country list click and onDestroy all use it.
     */
    static SlidingUpPanelLayout mSlidingUpPanelLayout;
    /**
     * Rows of R.array.CountryCodes. setUserCountryCode splits each row at commas and reads the
     * dialing code from the first field and the ISO country from the second.
     */
    private String[] countryCodes;
    private AutoCompleteTextView etEmail;
    private AutoCompleteTextView etSmsNum;
    private EditText etSender;
    private EditText etSubject;
    private TextInputEditText etFun;
    private ImageButton bSmsContact;
    private ImageButton bEmailContact;
    private ProgressBar mProgressBar;
    private ImageView mLogo;
    private AnimationDrawable logoAnimation;
    private SendType eSendType;
    /**
     * Number of SMS parts the current text needs, recomputed on every edit of etFun. The send
     * action compares it with the stored balance, and showInsufficientSmsDialog passes it on.
     */
    private int smsInputCount = 0;
    private TextView tvCountInput;
    private TextView tvCountry;
    private ListView lvCountryCodes;
    private EditText etSearch;
    /**
     * Dial prefix including "+", starting at "+1" until the SIM lookup, a list click or parsePhone
     * replaces it. getSmsTo strips it from the typed text so it is not sent twice.
     */
    private String currentCountryCode = "+1";
    @SuppressWarnings("FieldCanBeLocal")
    private SimpleAdapter mSmsAdapter;
    @SuppressWarnings("FieldCanBeLocal")
    private SimpleAdapter mEmailAdapter;
    private ArrayList<Map<String, String>> mSmsList = new ArrayList<>();
    private ArrayList<Map<String, String>> mEmailList = new ArrayList<>();
    /**
     * The "Check phone" snackbar made by parsePhone. While it is shown or queued, the send action
     * refuses to send.
     */
    private Snackbar snackbar;
    /**
     * Set by parsePhone when the formatted number lacks the current country code. It makes the
     * send action ask for confirmation before sending.
     */
    private boolean showAlertNumberDialog;
    /**
     * Remembers whether the number field or the text field had focus last, so collapsing the
     * country panel can return focus there.
     */
    private boolean isSmsFocus = false;
    /**
     * Blocks a second send while one is pending. sendSms and sendEmail set it, and messageSent and
     * both showErrorDialog variants clear it.
     */
    private boolean isSending = false;
    /**
     * Private preferences file whose "sms" entry getSmsBalance reads.
     */
    private SharedPreferences prefs;
    /**
     * Kept in a field so onDestroy can remove it from the static panel.
     */
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound first because both init methods and setupActionBar use the fields
        // assigned here.
        View view = inflater.inflate(R.layout.activity_send_message, container, false);
        setHasOptionsMenu(true);
        mProgressBar = view.findViewById(R.id.progressBar);
        etSender = view.findViewById(R.id.et_sender);
        etSubject = view.findViewById(R.id.et_subject);
        etSmsNum = view.findViewById(R.id.et_sms_recipient);
        etEmail = view.findViewById(R.id.et_email_recipient);
        etFun = view.findViewById(R.id.et_fun);
        bSmsContact = view.findViewById(R.id.b_sms_contact);
        bEmailContact = view.findViewById(R.id.b_email_contact);
        tvCountry = view.findViewById(R.id.tv_country);
        tvCountInput = view.findViewById(R.id.tv_count_input);
        lvCountryCodes = view.findViewById(R.id.lv_country_codes);
        etSearch = view.findViewById(R.id.et_search);
        mSlidingUpPanelLayout = view.findViewById(R.id.sliding_layout);
        tilNumber = view.findViewById(R.id.til_number);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        setupActionBar();
        // With no argument or an empty "SendType", neither layout is set up and eSendType stays
        // null. An unknown value shows the error dialog instead.
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString("SendType"))) {
            if (getArguments().getString("SendType").equals(SendType.SMS.toString())) {
                // SMS mode hides the email field here, while email mode hides the SMS field inside
                // initEmailLayout.
                view.findViewById(R.id.email_recipient_text_input_layout).setVisibility(View.GONE);
                initSmsLayout(view);
            } else if (getArguments().getString("SendType").equals(SendType.EMAIL.toString())) {
                initEmailLayout(view);
            } else {
                showErrorDialog();
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        // Any type other than EMAIL, including an unset one, gets the SMS title.
        super.onResume();
        ((PortalActivity) getActivity()).setActivityTitleAndNavView(eSendType == SendType.EMAIL ? R.string.title_activity_send_email : R.string.title_send_sms, R.id.nav_send);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so the parser and the preferences are ready before
        // any listener can call parsePhone or getSmsBalance.
        phoneUtil = PhoneNumberUtil.getInstance();
        prefs = App.context.getSharedPreferences("SenditPrefsFile", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroy() {
        // Only SMS mode registers a panel listener, so in email mode there is nothing to remove.
        if (panelSlideListener != null) {
            mSlidingUpPanelLayout.removePanelSlideListener(panelSlideListener);
        }
        super.onDestroy();
    }

    /**
     * Sets up SMS mode by hiding the sender and subject fields. It wires the country panel and the
     * part counter, then loads country codes before setCountryList, because setUserCountryCode
     * reads countryCodes. Finally it attaches the recipient field's watchers and focus listeners.
     */
    private void initSmsLayout(final View view) {
        etSubject.setVisibility(View.GONE);
        etSender.setVisibility(View.GONE);
        eSendType = SendType.SMS;
        tvCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the country label opens the panel, and the state listener below then
                // moves focus to the search box.
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
        panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {

            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Expanding focuses the search box, and collapsing
                // restores focus to the last input.
                switch (newState) {
                    case EXPANDED:
                        etSearch.requestFocus();
                        break;
                    case ANCHORED:
                        break;

                    case COLLAPSED:
                        if (isSmsFocus) {
                            etSmsNum.requestFocus();
                        } else {
                            etFun.requestFocus();
                        }
                        break;
                    case DRAGGING:
                        break;
                    case HIDDEN:
                        break;
                }
            }
        };
        mSlidingUpPanelLayout.addPanelSlideListener(panelSlideListener);
        // If the permission is missing, checkPermissions requests it and returns false.
        // onRequestPermissionsResult loads the list once the user grants it.
        if (checkPermissions()) {
            PopulateSmsList();
        }
        countryCodes = getResources().getStringArray(R.array.CountryCodes);
        tvCountInput.setVisibility(View.VISIBLE);
        // Starting values for the counter: 0 characters, 67 per part and 1 part, matching what the
        // formula below gives for an empty field.
        tvCountInput.setText(String.format(getString(R.string.input_count), 0, 67, 1));

        etFun.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The division is on ints, so Java truncates
                // toward zero. An empty field gives (0 - 1) / 67 = 0, so it still counts as 1
                // part. At 67 characters it is 66 / 67 + 1 = 1 part, at 68 it is 67 / 67 + 1 = 2,
                // and at 135 it is 134 / 67 + 1 = 3.
                smsInputCount = (etFun.length() - 1) / 67 + 1;
                tvCountInput.setText(String.format(getString(R.string.input_count), etFun.length(), 67, smsInputCount));
                // The counter turns red when the stored balance cannot cover the parts. For
                // example, a balance of 2 with 135 characters (3 parts) shows red.
                if (getSmsBalance() < smsInputCount) {
                    tvCountInput.setTextColor(ContextCompat.getColor(App.context, R.color.sendit_red));
                } else {
                    tvCountInput.setTextColor(ContextCompat.getColor(App.context, R.color.sendit_dark_grey));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setCountryList();

        bSmsContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkPermissions()) {
                        startContactPicker(SendType.SMS);
                    }
                } else {
                    startContactPicker(SendType.SMS);
                }
            }
        });
        etSmsNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The hint shows the number exactly as getSmsTo would send it, refreshed on every
                // keystroke.
                tilNumber.setHint(getString(R.string.hint_sms_to) + " " + getSmsTo());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Spacing this formatter adds never reaches the sent number, because getSmsTo strips every
        // non-digit.
        etSmsNum.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        etSmsNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // A separate underline view turns green while the field has focus and grey
                    // otherwise. Gaining focus also marks the number field as the one to restore.
                    view.findViewById(R.id.v_et_underline).setBackgroundColor(ContextCompat.getColor(App.context, R.color.m_green));
                    isSmsFocus = true;
                } else {
                    view.findViewById(R.id.v_et_underline).setBackgroundColor(ContextCompat.getColor(App.context, R.color.sendit_dark_grey));
                }
            }
        });
        etFun.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Only gaining focus changes the flag. Losing focus leaves it as it was.
                    isSmsFocus = false;
                }
            }
        });
    }

    /**
     * Sets up email mode: hides the SMS recipient field, loads address suggestions if contacts are
     * readable, and wires the contact button.
     */
    private void initEmailLayout(View view) {
        view.findViewById(R.id.sms_recipient_text_input_layout).setVisibility(View.GONE);
        // onResume sets the title again through PortalActivity every time the fragment resumes.
        getActivity().setTitle(getResources().getString(R.string.title_activity_send_email));
        eSendType = SendType.EMAIL;
        if (checkPermissions()) {
            PopulateEmailList();
        }
        bEmailContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Android M and later the picker opens only if contacts are already readable.
                // Otherwise checkPermissions asks for the permission, and a grant loads the
                // suggestion list without opening the picker.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkPermissions()) {
                        startContactPicker(SendType.EMAIL);
                    }
                } else {
                    startContactPicker(SendType.EMAIL);
                }
            }
        });
    }

    private void startContactPicker(SendType sendType) {
        // ACTION_PICK on the contacts URI returns a contact URI whose last path segment is the
        // contact id used in onActivityResult.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        switch (sendType) {
            case SMS:
                startActivityForResult(contactPickerIntent, REQ_CONTACTS_SMS);
                break;
            case EMAIL:
                startActivityForResult(contactPickerIntent, REQ_CONTACTS_EMAIL);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant loads suggestions for the current mode, and a denial only shows a toast.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (eSendType == SendType.SMS) {
                        PopulateSmsList();
                    } else {
                        PopulateEmailList();
                    }
                } else {
                    makeToast(getString(R.string.error_read_contacts));
                }
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick returns without touching any field.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CONTACTS_SMS:
                    Cursor cursorPhone = null;
                    String phoneNumber = "";
                    List<String> allNumbers = new ArrayList<>();
                    try {
                        Uri result = data.getData();
                        // The contact id from the picked URI is passed as a selection argument to
                        // find that contact's phone rows.
                        String id = result.getLastPathSegment();

                        cursorPhone = App.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                new String[]{id}, null);
                        //noinspection ConstantConditions
                        int phoneIdx = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

                        // Every row's number is collected, and phoneNumber ends up holding the
                        // last one read.
                        if (cursorPhone.moveToFirst()) {
                            //noinspection NullPointerException
                            while (!cursorPhone.isAfterLast()) {
                                phoneNumber = cursorPhone.getString(phoneIdx);
                                allNumbers.add(phoneNumber);
                                cursorPhone.moveToNext();
                            }
                        } else {
                            Toast.makeText(App.context, R.string.error_find_number, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Can't read the picked contact's numbers", e);
                    } finally {
                        // The catch above logs any exception from the lookup, so this block
                        // always runs with whatever numbers were read before the failure.
                        if (cursorPhone != null) {
                            cursorPhone.close();
                        }
                        // The dialog items are the numbers collected before any failure.
                        final CharSequence[] items = allNumbers.toArray(new String[allNumbers.size()]);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.dialog_choose_number));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                String selectedNumber = items[item].toString();
                                etSmsNum.setText(parsePhone(selectedNumber));
                                etSmsNum.setSelection(etSmsNum.getText().length());
                            }
                        });
                        AlertDialog alert = builder.create();
                        // The chooser appears only for two or more numbers. With exactly one,
                        // phoneNumber is that number. With none, parsePhone("") returns "" and the
                        // field is cleared.
                        if (allNumbers.size() > 1) {
                            alert.show();
                        } else {
                            etSmsNum.setText(parsePhone(phoneNumber));
                            etSmsNum.setSelection(etSmsNum.getText().length());
                        }
                        // An empty phoneNumber means no row was read, either because the contact
                        // has no numbers or because the lookup failed first.
                        if (phoneNumber.length() == 0) {
                            Toast.makeText(App.context, R.string.error_find_number, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case REQ_CONTACTS_EMAIL:
                    Cursor cursorEmail = null;
                    String email = "";
                    List<String> allEmails = new ArrayList<>();

                    try {
                        Uri result = data.getData();
                        String id = result.getLastPathSegment();

                        cursorEmail = App.context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                                new String[]{id}, null);
                        //noinspection ConstantConditions
                        int emailIdx = cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                        // Same collection as for phones: allEmails gets every address, and email
                        // keeps the last one.
                        if (cursorEmail.moveToFirst()) {
                            //noinspection NullPointerException
                            while (!cursorEmail.isAfterLast()) {
                                email = cursorEmail.getString(emailIdx);
                                allEmails.add(email);
                                cursorEmail.moveToNext();
                            }

                        } else {
                            Toast.makeText(App.context, R.string.error_find_email, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Can't read the picked contact's addresses", e);
                    } finally {
                        if (cursorEmail != null) {
                            cursorEmail.close();
                        }

                        final CharSequence[] items = allEmails.toArray(new String[allEmails.size()]);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.dialog_choose_email));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                String selectedEmail = items[item].toString();
                                etEmail.setText(selectedEmail);
                            }
                        });
                        AlertDialog alert = builder.create();
                        // Same rule as for numbers, except that addresses go into the field
                        // unparsed.
                        if (allEmails.size() > 1) {
                            alert.show();
                        } else {
                            etEmail.setText(email);
                        }
                        if (email.length() == 0) {
                            Toast.makeText(App.context, R.string.error_find_email, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns true whenever getActiveNetworkInfo gives a non-null value. Otherwise it shows the
     * error toast itself, so callers only test the result.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() != null) {
            return true;
        }
        makeToast(getString(R.string.error_network_unavailable));
        return false;
    }

    private void makeToast(String text) {
        Toast.makeText(App.context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Fills the country panel list, wires selection and search filtering, then sets the starting
     * code from the SIM.
     */
    private void setCountryList() {
        final CountryCodeAdapter adapter = new CountryCodeAdapter(App.context, android.R.layout.simple_spinner_item);
        lvCountryCodes.setAdapter(adapter);
        lvCountryCodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Collapsing the panel lets the state listener return focus to the last input
                // before the field is rewritten.
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                currentCountryCode = adapter.getCode(position);
                tvCountry.setText(currentCountryCode);
                // If the typed text already holds the new code, an older warning snackbar is
                // dismissed. parsePhone below may still show a new one.
                if (etSmsNum.getText().toString().contains(currentCountryCode)) {
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }
                // Re-parses the current text. If the text carries its own "+" prefix, parsePhone
                // can replace the code just chosen with the parsed one.
                etSmsNum.setText(parsePhone(etSmsNum.getText().toString()));
                etSmsNum.setSelection(etSmsNum.getText().length());
                tilNumber.setHint(getString(R.string.hint_sms_to) + " " + getSmsTo());
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each edit of the search box refilters the adapter's country rows.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        setUserCountryCode();
    }

    /**
     * Upper-cases the SIM's country ISO and matches it against the second field of each
     * countryCodes row, stopping at the first match. With a SIM ISO of "gb" and a row "44,GB", the
     * code becomes "+44". With no match, the previous code stays, "+1" by default.
     */
    public void setUserCountryCode() {
        TelephonyManager manager = (TelephonyManager) App.context.getSystemService(Context.TELEPHONY_SERVICE);
        //get the country ISO
        String countryIso = manager.getSimCountryIso().toUpperCase();

        for (int i = 0; i < countryCodes.length; i++) {
            String[] parts = countryCodes[i].split(",");
            // Both sides are trimmed, so a space after the comma in a row still matches.
            if (parts[1].trim().equals(countryIso.trim())) {
                currentCountryCode = "+" + parts[0];
                break;
            }
        }
        tvCountry.setText(currentCountryCode);
    }

    /**
     * Returns true only if READ_CONTACTS is already granted. Otherwise it starts the asynchronous
     * request and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        boolean granted = false;
        if (ContextCompat.checkSelfPermission(App.context,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_CONTACTS},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            granted = true;
        }
        return granted;
    }

    private String getEmail() {
        return etEmail.getText().toString().trim();
    }

    /**
     * Builds the send number from the country label and the typed text. Example: label "+44" and
     * text "+44 7700 900123" give "7700 900123" after removing the code, then "+447700 900123"
     * after joining, then "447700900123" after stripping non-digits, and finally "+447700900123".
     * Because the strip also removes "+", the check below always adds it back.
     */
    private String getSmsTo() {
        String smsNumber = tvCountry.getText().toString();
        if (etSmsNum.getText() != null) {
            String textNum = etSmsNum.getText().toString().replace(currentCountryCode, "").trim();
            smsNumber += textNum;
        }
        smsNumber = smsNumber.replaceAll("\\D+", "");
        if (!smsNumber.contains("+")) {
            smsNumber = "+" + smsNumber;
        }
        return smsNumber;
    }

    void showInsufficientSmsDialog() {
        InsufficientSmsDialog dialogFragment = new InsufficientSmsDialog();

        Bundle args = new Bundle();
        // The dialog receives both the parts needed and the current balance through its arguments.
        args.putInt("sms_input_count", smsInputCount);
        args.putInt("sms_balance", getSmsBalance());
        dialogFragment.setArguments(args);

        dialogFragment.show(getActivity().getFragmentManager(), "insufficient_sms_dialog");
    }

    private int getSmsBalance() {
        // Returns 0 when no balance has been stored, so any SMS needing a part then counts as
        // insufficient.
        return prefs.getInt("sms", 0);
    }

    private String getSender() {
        String value = "";
        if (etSender.getText() != null) {
            // The sender is lower-cased before it is passed to App.sendEmail.
            value = etSender.getText().toString().toLowerCase();
        }
        return value;
    }

    private String getText() {
        String value = "";
        if (etFun.getText() != null) {
            value = etFun.getText().toString();
        }
        return value;
    }

    private String getSubject() {
        String value = "";
        if (etSubject.getText() != null) {
            value = etSubject.getText().toString();
        }
        return value;
    }

    /**
     * Checks the address first and the text second, showing one toast for the first check that
     * fails.
     */
    boolean checkEmailInputs() {
        boolean valid = true;
        if (isEmailValid()) {
            if (isEmpty(etFun)) {
                Toast.makeText(App.context, R.string.hint_empty_text, Toast.LENGTH_LONG).show();
                valid = false;
            }
        } else {
            Toast.makeText(App.context, R.string.hint_wrong_email, Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    private boolean checkSmsInputs() {
        boolean valid = true;
        if (isSmsValid()) {
            if (isEmpty(etFun)) {
                Toast.makeText(App.context, R.string.hint_empty_text, Toast.LENGTH_LONG).show();
                valid = false;
            }
        } else {
            Toast.makeText(App.context, R.string.hint_wrong_sms, Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }

    private boolean isEmpty(EditText editText) {
        // Text made only of whitespace counts as empty.
        return editText.getText().toString().trim().equals("");
    }

    private boolean isEmailValid() {
        CharSequence email = etEmail.getText().toString().trim();
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isSmsValid() {
        // The phone pattern is applied to the "+digits" form from getSmsTo, not to the raw field
        // text.
        return Patterns.PHONE.matcher(getSmsTo()).matches();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_send_message, menu);
    }

    void setMenuIconColor(Menu menu, int color) {
        MenuItem sendItem = menu.findItem(R.id.action_send);
        Drawable newIcon = sendItem.getIcon();
        // mutate keeps the tint on this drawable instead of on any drawable sharing its state.
        newIcon.mutate().setColorFilter(ContextCompat.getColor(App.context, color), PorterDuff.Mode.SRC_IN);
        sendItem.setIcon(newIcon);
    }

    /**
     * Swaps the static logo that setupActionBar put in mLogo for the sending animation.
     * messageSent and messageSentError stop it again.
     */
    void animateLogo() {
        mLogo.setBackgroundResource(R.drawable.sending_anim);
        logoAnimation = (AnimationDrawable) mLogo.getBackground();
        logoAnimation.start();
    }

    /**
     * Animates the bar from its current progress to the target over one second. Sends move it to
     * 75, success to 100 and an error back to 0.
     */
    private void animateProgress(int progressMax) {
        ObjectAnimator animation = ObjectAnimator.ofInt(mProgressBar, "progress", progressMax);
        animation.setDuration(1000);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_send:
                // While the check-phone snackbar is visible or queued, a tap on send only turns
                // its action red and returns false at once, without asking the superclass.
                if (snackbar != null && snackbar.isShownOrQueued()) {
                    snackbar.setActionTextColor(ContextCompat.getColor(App.context, R.color.sendit_red));
                    return handled;
                } else {
                    // A tap during a pending send leaves handled false, so the item falls through
                    // to the superclass.
                    if (!isSending) {
                        // The bar is shown and reset before validation, so it appears even when a
                        // check below fails.
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(0);
                        switch (eSendType) {
                            case SMS:
                                if (checkSmsInputs() && isNetworkConnected()) {
                                    // Uses the part count kept current by etFun's watcher.
                                    if (getSmsBalance() < smsInputCount) {
                                        showInsufficientSmsDialog();
                                    } else {
                                        // When parsePhone flagged the number, the confirmation
                                        // dialog shows the full number, and only its OK button
                                        // sends.
                                        if (showAlertNumberDialog) {
                                            showErrorDialog(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    sendSms();
                                                }
                                            });
                                        } else {
                                            sendSms();
                                        }
                                    }
                                }
                                break;
                            case EMAIL:
                                if (checkEmailInputs() && isNetworkConnected()) {
                                    sendEmail();
                                }
                                break;
                        }
                        // Counts as handled even when validation failed, since the checks have
                        // already shown their own toasts.
                        handled = true;
                    }
                }
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Starts the animations and sets isSending before calling App.sendSms. The result comes back
     * through responseListener or errorListener.
     */
    private void sendSms() {
        animateLogo();
        animateProgress(75);
        isSending = true;
        App.sendSms(App.context, getText(), getSmsTo(), responseListener, errorListener);
        Bundle params = new Bundle();
        // Logs an "Action" analytics event whose parameter key names the channel.
        params.putString("Sms", "Sent sms");
        mFirebaseAnalytics.logEvent("Action", params);
    }

    private void sendEmail() {
        animateLogo();
        animateProgress(75);
        isSending = true;
        App.sendEmail(App.context, getSender(), getSubject(), getText(), getEmail(), responseListener, errorListener);
        Bundle params = new Bundle();
        params.putString("Email", "Email sms");
        mFirebaseAnalytics.logEvent("Action", params);
    }

    private void setupActionBar() {
        // The logo view is inflated even when the activity has no framework action bar, so mLogo
        // is always set for animateLogo.
        ActionBar ab = getActivity().getActionBar();
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        LayoutInflater inflator = (LayoutInflater) App.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflator.inflate(R.layout.action_bar_send, null);
        mLogo = v.findViewById(R.id.img_logo_sending);
        mLogo.setBackgroundResource(R.drawable.monsta_green);

        if (ab != null) {
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setCustomView(v, layoutParams);
            ab.setHomeButtonEnabled(false);
        }
    }

    void showMessageSentDialog() {
        MessageSentDialogFragment dialogFragment = new MessageSentDialogFragment();
        // The answer can come after the user has left this screen, and then there is no activity,
        // or while the app is in the background, and then the dialog shows on its return.
        if (isAdded()) {
            getActivity().getFragmentManager().beginTransaction().add(dialogFragment, "message_sent_dialog").commitAllowingStateLoss();
        }
    }

    /**
     * Confirmation before an SMS send: the title is the full number from getSmsTo, and OK runs the
     * given listener. It resets isSending, and sendSms sets it again if the user confirms.
     */
    void showErrorDialog(final View.OnClickListener listenerOk) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", getSmsTo());
        bundle.putString("message", "You are going to send message to this number.");
        dialogFragment.setArguments(bundle);
        dialogFragment.setOnOkClickListener(listenerOk);
        dialogFragment.show(getActivity().getFragmentManager(), "error_dialog");
        isSending = false;
    }

    /**
     * Error dialog used for an unknown send type and for failed sends. It shows no arguments and
     * always clears isSending, even when the fragment is no longer added.
     */
    void showErrorDialog() {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // As for the sent dialog: the server's error can come after the user has left, or while
        // the app is in the background.
        if (isAdded()) {
            getActivity().getFragmentManager().beginTransaction().add(dialogFragment, "error_dialog").commitAllowingStateLoss();
        }
        isSending = false;
    }

    // MESSAGE RECEIVED
    Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // The balance from the response is saved before success is reported, so the counter
            // colour and the next balance check use the new value.
            App.saveBalance(App.context, response);
            messageSent();
        }
    };

    /**
     * Ends a successful send: clears isSending, fills the bar and shows the sent dialog before
     * stopping the logo animation.
     */
    public void messageSent() {
        isSending = false;
        Log.d(TAG, "Listener... message sent!");
        animateProgress(100);
        showMessageSentDialog();
        logoAnimation.stop();
    }

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The error dialog is shown first, then the error is logged with the activity, which
            // is null once the fragment is detached.
            messageSentError();
            App.crashlyticsLog(error, getActivity());
        }
    };

    /**
     * Ends a failed send by showing the error dialog, stopping the logo animation and emptying the
     * bar.
     */
    public void messageSentError() {
        showErrorDialog();
        logoAnimation.stop();
        animateProgress(0);
    }

    /**
     * Loads SMS suggestions on a worker thread: clears the list, walks all contacts, runs a second
     * query for each contact that has phone numbers, and adds one Name/Phone map per number. A
     * contact with two numbers gives two rows. The adapter is then bound on the UI thread.
     */
    public void PopulateSmsList() {
        new Thread(new Runnable() {
            @SuppressLint("InlinedApi")
            @Override
            public void run() {
                mSmsList.clear();
                Cursor people = App.context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                while (people.moveToNext()) {
                    String contactName = people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String contactId = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasPhone = people.getString(people.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    // Contacts whose HAS_PHONE_NUMBER value is not above zero skip the second
                    // query.
                    if ((Integer.parseInt(hasPhone) > 0)) {
                        Cursor phones = App.context.getContentResolver().query(

                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                                null,
                                null);
                        while (phones.moveToNext()) {
                            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            Map<String, String> NamePhoneType = new HashMap<>();
                            NamePhoneType.put("Name", contactName);
                            NamePhoneType.put("Phone", phoneNumber);
                            mSmsList.add(NamePhoneType);
                        }
                        phones.close();
                    }
                }
                people.close();
                // If the fragment has been detached, getActivity is null and the loaded list is
                // never bound.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSmsAdapter = new SimpleAdapter(App.context, mSmsList, R.layout.item_contact_sms,
                                    new String[]{"Name", "Phone"}, new int[]{R.id.ccontName, R.id.ccontNo});
                            etSmsNum.setAdapter(mSmsAdapter);
                            etSmsNum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {
                                    // A suggestion's number goes through parsePhone, so choosing
                                    // it can also change the country label and code.
                                    String selectedNumber = (String) ((Map) av.getItemAtPosition(index)).get("Phone");
                                    etSmsNum.setText(parsePhone(selectedNumber));
                                    etSmsNum.setSelection(etSmsNum.getText().length());
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Keeps a "+" if present, strips other non-digits, and parses first with no region, which
     * succeeds only for "+" numbers. On failure it retries with the default locale's upper-cased
     * language code as the region. A success formats the number internationally and updates both
     * the country label and currentCountryCode. Example: "+44 7700 900123" becomes "+44 7700
     * 900123", the code becomes "+44", and the stripped result is "7700 900123". Input that
     * neither parse accepts stays as bare digits, triggers the snackbar and sets
     * showAlertNumberDialog.
     */
    private String parsePhone(String phone) {
        String number = "";

        if (!TextUtils.isEmpty(phone)) {
            boolean containsPlus = phone.contains("+");
            number = phone.replaceAll("\\D+", ""); // Remove all non-digits

            if (containsPlus) {
                number = "+" + number;
            }
            try {
                Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, "");
                number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                // Side effect: parsing also moves the country label, so later getSmsTo calls use
                // the parsed code.
                tvCountry.setText("+" + numberProto.getCountryCode());
                currentCountryCode = "+" + numberProto.getCountryCode();
                Log.e(TAG, "Recognized international (" + Locale.getDefault().getLanguage().toUpperCase() + ") phone: " + number);
            } catch (NumberParseException e) {
                e.printStackTrace();
                try {
                    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, Locale.getDefault().getLanguage().toUpperCase());
                    number = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    tvCountry.setText("+" + numberProto.getCountryCode());
                    currentCountryCode = "+" + numberProto.getCountryCode();
                    Log.e(TAG, "Parsed local (" + Locale.getDefault().getLanguage().toUpperCase() + ") phone number: " + number + " Current country code: " + currentCountryCode);
                } catch (NumberParseException ex2) {
                    ex2.printStackTrace();
                    Log.e(TAG, "Can't recognize phone: " + number);
                }
            }

            // A new snackbar is built for any non-empty input and replaces the reference the send
            // action checks. Its text joins the code and the number with no separator.
            snackbar = Snackbar.make(etSmsNum, "Check phone:\n" + currentCountryCode + number, Snackbar.LENGTH_INDEFINITE);
            snackbar.setActionTextColor(ContextCompat.getColor(App.context, R.color.sendit_white));
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
            // Only a formatted number that contains the current code is trusted: the code is
            // removed, any warning is cleared and sending needs no confirmation.
            if (number.contains(currentCountryCode)) {
                number = number.replace(currentCountryCode, "").trim();
                showAlertNumberDialog = false;
                snackbar.dismiss();
            } else {
                if (snackbar.isShownOrQueued()) {
                    snackbar.dismiss();
                }
                snackbar.show();
                showAlertNumberDialog = true;
            }
        }
        // Empty or null input returns "" without touching the country, snackbar or flag.
        Log.d(TAG, "Returning phone:" + number);
        return number;
    }

    public void PopulateEmailList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mEmailList.clear();
                HashSet<String> emlRecsHS = new HashSet<>();
                Context context = App.context;
                ContentResolver cr = context.getContentResolver();
                String[] PROJECTION = new String[]{
                        ContactsContract.RawContacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_ID,
                        ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID,};
                String order = "CASE WHEN "
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                        + ContactsContract.Contacts.DISPLAY_NAME
                        + ", "
                        + ContactsContract.CommonDataKinds.Email.DATA
                        + " COLLATE NOCASE";
                String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
                Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
                if (cur.moveToFirst()) {
                    do {
                        // Indexes follow PROJECTION: 1 is the display name and 3 is the address.
                        String name = cur.getString(1);
                        String emlAddr = cur.getString(3);
                        Map<String, String> NameEmail = new HashMap<>();
                        NameEmail.put("Name", name);
                        NameEmail.put("Email", emlAddr);

                        // HashSet.add returns false for an address already seen in lower case, so
                        // that later row is dropped.
                        if (emlRecsHS.add(emlAddr.toLowerCase())) {
                            mEmailList.add(NameEmail);
                        }
                    } while (cur.moveToNext());
                }

                cur.close();

                // As with SMS suggestions, a detached fragment drops the loaded list.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mEmailAdapter = new SimpleAdapter(App.context, mEmailList, R.layout.item_contact_email,
                                    new String[]{"Name", "Email"}, new int[]{R.id.ccontName, R.id.ccontNo});
                            etEmail.setAdapter(mEmailAdapter);
                            etEmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {
                                    // A chosen suggestion's raw address goes into the field with
                                    // the cursor at its end.
                                    String email = (String) ((Map) av.getItemAtPosition(index)).get("Email");
                                    etEmail.setText(email);
                                    etEmail.setSelection(etEmail.getText().length());
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }
}
