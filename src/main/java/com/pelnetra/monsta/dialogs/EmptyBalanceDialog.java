/*
 * Shows a title-less dialog saying that a message balance has run out, using the SMS and email
 * counts read from the shared preferences file when the view is created. onCreateView loads the
 * counts, binds the views and wires the buttons, then calls updateLayout, which needs both the
 * counts and the views already set. Both close controls just dismiss, while the buy button
 * dismisses and opens the in-app billing screen on the host PortalActivity.
 */
package com.pelnetra.monsta.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnetra.monsta.PortalActivity;
import com.pelnetra.monsta.R;
import com.pelnetra.monsta.fragments.InAppBillingFragment;

public class EmptyBalanceDialog extends DialogFragment {
    ImageButton ibClose;
    Button btnBuy;
    Button btnClose;
    TextView tvTotalMessages;
    TextView tvLabel;
    TextView tvMessages;
    ImageView logoUpset;
    SharedPreferences prefs;
    int emailCount;
    int smsCount;
    /**
     * A public no-argument constructor lets the framework re-create the fragment, for example
     * after a configuration change.
     */
    public EmptyBalanceDialog(){

    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        prefs = getActivity().getApplicationContext().getSharedPreferences("SenditPrefsFile", Context.MODE_PRIVATE);
        // A missing key reads as 0, so if nothing has been stored yet, both balances count as
        // empty.
        smsCount = prefs.getInt("sms", 0);
        emailCount = prefs.getInt("email", 0);

        View view = inflater.inflate(R.layout.empty_balance_dialog, container);
        // The feature must be requested before the dialog window gets its content, which a
        // DialogFragment sets after onCreateView returns; a later request throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ibClose = view.findViewById(R.id.b_x_close);
        btnBuy = view.findViewById(R.id.b_buy);
        btnClose = view.findViewById(R.id.b_close);
        tvTotalMessages = view.findViewById(R.id.tv_total_messages);
        tvMessages = view.findViewById(R.id.tv_messages);
        logoUpset = view.findViewById(R.id.img_logo_upset);
        tvLabel = view.findViewById(R.id.label);

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBuy();
            }
        });

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        updateLayout();
        return view;
    }
    private void updateLayout(){

        // Both strings are format patterns; the total is sms plus email, e.g. 2 SMS and 5 email
        // shows 7, and the second pattern gets the SMS count and then the email count.
        tvTotalMessages.setText(String.format(getResources().getString(R.string.total_messages_left), (smsCount + emailCount)));
        tvMessages.setText(String.format(getResources().getString(R.string.messages_left), smsCount, emailCount));
        // Pick the label for whichever balance ran out
        if((emailCount == 0) && (smsCount == 0))
        {
            tvLabel.setText(getResources().getString(R.string.all_empty));
        }
        else  if(emailCount == 0)
        {
            // Reached only when email is 0 and sms is not, e.g. sms 4 and email 0.
            tvLabel.setText(getResources().getString(R.string.email_empty));
        }
        else
        {
            // Taken whenever email is above zero, whatever the sms count, e.g. sms 0 and email 3,
            // and also sms 2 and email 3.
            tvLabel.setText(getResources().getString(R.string.sms_empty));

        }
    }
    void goToBuy(){
        // Dismisses first; the host must then be a PortalActivity, or the cast throws
        // ClassCastException.
        dismiss();
        ((PortalActivity) getActivity()).transactFragment(new InAppBillingFragment());
    }
}
