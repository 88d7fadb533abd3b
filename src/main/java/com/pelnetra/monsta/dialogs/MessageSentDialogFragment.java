/*
 * Shows a title-less confirmation dialog after a message is sent, with an animated logo and the
 * remaining SMS and email balances read from the shared preferences file. onCreateView binds the
 * views, starts the animation, fills in the balances and wires the buttons. Either close control
 * sends the host back to the home screen before dismissing, while the buy button dismisses and
 * opens the in-app billing screen instead.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnetra.monsta.PortalActivity;
import com.pelnetra.monsta.R;
import com.pelnetra.monsta.fragments.HomeFragment;
import com.pelnetra.monsta.fragments.InAppBillingFragment;

public class MessageSentDialogFragment extends DialogFragment {
    ImageButton ibClose;
    Button btnBuy;
    Button btnClose;
    TextView tvTotalMessages;
    TextView tvMessages;
    ImageView logoLol;
    SharedPreferences prefs;

    /**
     * A public no-argument constructor lets the framework re-create the fragment after a
     * configuration change.
     */
    public MessageSentDialogFragment(){

    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.message_sent_dialog, container);
        // Requested before the dialog window receives its content, since a later request throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ibClose = view.findViewById(R.id.b_x_close);
        btnBuy = view.findViewById(R.id.b_buy);
        btnClose = view.findViewById(R.id.b_close);
        tvTotalMessages = view.findViewById(R.id.tv_total_messages);
        tvMessages = view.findViewById(R.id.tv_messages);
        logoLol = view.findViewById(R.id.img_logo_lol);



        // Started before the view is returned, so the animation runs once the logo is first drawn.
        Animation lol = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.lol);
        logoLol.startAnimation(lol);

        // Must come after the text views are bound, because updateBalance writes into them.
        updateBalance();

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBuy();
            }
        });

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The instanceof check skips navigation when the host is not a PortalActivity or
                // getActivity() is null; the dialog is dismissed either way.
                if(getActivity() instanceof PortalActivity){
                    PortalActivity pa = (PortalActivity)getActivity();
                    pa.transactFragment(new HomeFragment());
                }
                getDialog().dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() instanceof PortalActivity){
                    PortalActivity pa = (PortalActivity)getActivity();
                    pa.transactFragment(new HomeFragment());
                }
                getDialog().dismiss();
            }
        });

        return view;
    }
    private void updateBalance(){
        // A missing key reads as 0; e.g. 3 SMS and 4 email show a total of 7, and then both counts
        // in that order.
        prefs = getActivity().getApplicationContext().getSharedPreferences("SenditPrefsFile", Context.MODE_PRIVATE);
        int smsCount = prefs.getInt("sms", 0);
        int emailCount = prefs.getInt("email", 0);

        tvTotalMessages.setText(String.format(getResources().getString(R.string.total_messages_left), (smsCount + emailCount)));
        tvMessages.setText(String.format(getResources().getString(R.string.messages_left), smsCount, emailCount));
    }
    void goToBuy(){
        // Unlike the close buttons, there is no instanceof check here, so a host that is not a
        // PortalActivity makes the cast throw.
        dismiss();
        ((PortalActivity) getActivity()).transactFragment(new InAppBillingFragment());
    }
}
