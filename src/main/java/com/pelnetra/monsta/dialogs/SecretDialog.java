/*
 * Shows a title-less dialog with an animated logo and a message filled with the value
 * App.getDeviceID returns. Both close controls move the host PortalActivity to the home screen and
 * then dismiss. onDismiss also moves to the home screen, so other ways of closing the dialog, such
 * as the back key or a tap outside it, lead there too.
 */
package com.pelnetra.monsta.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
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

import com.pelnetra.monsta.App;
import com.pelnetra.monsta.PortalActivity;
import com.pelnetra.monsta.R;
import com.pelnetra.monsta.fragments.HomeFragment;

public class SecretDialog extends DialogFragment {
    ImageButton ibClose;
    Button btnClose;
    TextView tvSecretMessage;
    ImageView logoLol;

    /**
     * A public no-argument constructor lets the framework re-create the fragment.
     */
    public SecretDialog(){

    }
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.secret_dialog, container);
        // Requested before the window gets its content, since a later request throws.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ibClose = view.findViewById(R.id.b_x_close);
        btnClose = view.findViewById(R.id.b_close);

        tvSecretMessage = view.findViewById(R.id.secret_message);
        logoLol = view.findViewById(R.id.img_logo_lol);

        Animation lol = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.lol);
        logoLol.startAnimation(lol);

        // The secret_message pattern takes one argument: the value App.getDeviceID returns for
        // App.context.
        tvSecretMessage.setText(String.format(App.context.getString(R.string.secret_message), App.getDeviceID(App.context)));
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation happens only for a PortalActivity host; a null or other host skips
                // it, and the dialog is still dismissed.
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
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
         // getActivity() can be null once the fragment is detached, and instanceof is false for
         // null, so this guard covers that case as well.
         if(getActivity() instanceof PortalActivity){
            PortalActivity pa = (PortalActivity)getActivity();
             pa.transactFragment(new HomeFragment());
        }
    }
}
