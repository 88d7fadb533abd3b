/*
 * Shows a title-less dialog saying how many SMS are missing to send a message, using a requested
 * count and a balance passed in the fragment arguments. onCreateView binds the views and reads the
 * arguments before calling updateLayout, so the counts are set by the time the text is built. The
 * close controls dismiss, and the buy button dismisses and opens the in-app billing screen on the
 * host PortalActivity.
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

public class InsufficientSmsDialog extends DialogFragment {
    ImageButton ibClose;
    Button btnBuy;
    Button btnClose;
    TextView tvLabel;
    TextView tvText;
    ImageView logoUpset;
    SharedPreferences prefs;
    int smsBalance = 0;
    int smsCount = 0;
    /**
     * A public no-argument constructor lets the framework re-create the fragment; data comes in
     * through the arguments bundle instead.
     */
    public InsufficientSmsDialog(){

    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        prefs = getActivity().getApplicationContext().getSharedPreferences("SenditPrefsFile", Context.MODE_PRIVATE);

        View view = inflater.inflate(R.layout.insufficient_sms_dialog, container);
        // Requested before the window receives its content, since a later request throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ibClose = view.findViewById(R.id.b_x_close);
        btnBuy = view.findViewById(R.id.b_buy);
        btnClose = view.findViewById(R.id.b_close);
        tvText = view.findViewById(R.id.tv_total_messages);
        logoUpset = view.findViewById(R.id.img_logo_upset);
        tvLabel = view.findViewById(R.id.label);


        // With no arguments, both counts keep their initial value of 0 and the dialog shows 0
        // missing; a key missing from a present bundle also reads as 0.
        Bundle b = getArguments();
        if(b != null)
        {
            smsCount = b.getInt("sms_input_count");
            smsBalance = b.getInt("sms_balance");
        }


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
    /**
     * The missing count is requested minus balance, e.g. 5 requested with a balance of 2 shows 3;
     * the result is not clamped, so a balance above the request gives a negative number.
     */
    private void updateLayout(){

        // Show how many SMS are missing to send the message
        tvText.setText(String.format(getResources().getString(R.string.insufficient_sms_text), (smsCount - smsBalance)));
    }
    void goToBuy(){
        // Dismisses, then hands off to the host; any host that is not a PortalActivity makes the
        // cast throw.
        dismiss();
        ((PortalActivity) getActivity()).transactFragment(new InAppBillingFragment());
    }
}
