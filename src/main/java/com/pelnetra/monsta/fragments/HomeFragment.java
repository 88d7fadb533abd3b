/*
 * Shows the user's remaining SMS and email message counts, read from a private preferences file
 * and refreshed by a balance request when the view is built and whenever a local "connected"
 * broadcast arrives while no request is pending. init wires the views, the send and buy buttons, a
 * self-rescheduling prank label and a click-count easter egg on the logo and version text. On the
 * thirty-first version tap, runSecret starts a battle in which logo taps lower the Monsta's hit
 * points and a background thread lowers the player's. Sending first checks the count for the
 * chosen type and shows an empty balance dialog when it is zero or less.
 */
package com.pelnetra.monsta.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetra.monsta.App;
import com.pelnetra.monsta.PortalActivity;
import com.pelnetra.monsta.R;
import com.pelnetra.monsta.dialogs.EmptyBalanceDialog;
import com.pelnetra.monsta.dialogs.SecretDialog;
import com.pelnetra.monsta.enums.SendType;

import java.util.Random;

/**
 * Home screen with the messages balance view.
 */

public class HomeFragment extends Fragment {

    private static final String TAG = HomeFragment.class.getSimpleName();

    ProgressBar pbMonstaHp, pbPlayerHp;
    Button btnBuy;
    TextView tvSendEmail, tvTotalMessages, tvLabel;
    TextView tvSendSms, tvMessages, tvVersion;
    ProgressBar mProgressBar;
    ImageView mLogo;
    String[] pranks;
    /**
     * Easter egg counters; the shown code never resets them, so each milestone message fires at
     * most once per fragment instance.
     */
    int logoClicks = 0, versionClicks = 0;
    LinearLayout llSecret;
    App mApp;
    SharedPreferences prefs;
    /**
     * Set while a balance request is in flight so the broadcast receiver doesn't start a second
     * one; both the success and error callbacks clear it.
     */
    private boolean isBalanceLoading = false;

    /**
     * Loads the balance of messages
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isBalanceLoading) {
                getBalance();
            }
        }
    };
    /**
     * Both start at 100. A logo tap takes 1 from monstaHp and the battle thread takes 5 from
     * playerHp about every 1250 ms, so the player loses after 20 hits, roughly 24 seconds, unless
     * the Monsta is tapped 100 times first.
     */
    private int monstaHp = 100;
    private int playerHp = 100;
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSmsCount and getEmailCount read the "sms" and "email" ints from this file.
        prefs = App.context.getSharedPreferences("SenditPrefsFile", Context.MODE_PRIVATE);
        // Registered here and unregistered in onDestroy, so broadcasts can arrive while no view
        // exists; updateLayout's visibility check keeps the callback from touching views then.
        LocalBroadcastManager.getInstance(App.context).registerReceiver(
                mReceiver, new IntentFilter("connected"));

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main, container, false);
        // Without this, onCreateOptionsMenu is not called and the share item never appears.
        setHasOptionsMenu(true);

        init(view);

        return view;
    }

    private void getBalance() {
        isBalanceLoading = true;
        App.getBalance(App.context, response -> {
            isBalanceLoading = false;
            // The response is stored before the redraw because updateLayout reads only the
            // preferences, not the response.
            App.saveBalance(App.context, response);
            updateLayout();
        }, error -> {
            isBalanceLoading = false;
            // On failure the layout is left as is, showing the last saved counts.
            App.crashlyticsLog(error, getActivity());

        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Ends the prank chain that init started for this view; a new view starts its own.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so no broadcast reaches this fragment after it
        // is destroyed.
        LocalBroadcastManager.getInstance(App.context).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((PortalActivity) getActivity()).setActivityTitleAndNavView(R.string.app_name, R.id.nav_home);
        // Redraws from the stored counts without a network call, so returning from another screen
        // shows what was last saved.
        updateLayout();
    }

    /**
     * Updates the balance of messages
     */
    private void updateLayout() {
        // The balance callback and onResume can run when the view is not shown; returning early
        // leaves the text views untouched then.
        if (isDetached() || !isVisible()) {
            return;
        }
        // Example: sms 3 and email 2 give a total of 5 here and a detail line built from 3 and 2
        // below.
        tvTotalMessages.setText(String.format(getResources().getString(R.string.total_messages_left), getSmsCount() + getEmailCount()));
        tvMessages.setText(String.format(getResources().getString(R.string.messages_left), getSmsCount(), getEmailCount()));
    }

    /**
     * Initiates the layout and sets the necessary variables.
     *
     * @param view The inflated view of the fragment.
     */
    void init(View view) {
        mProgressBar = view.findViewById(R.id.progressBar);
        mLogo = view.findViewById(R.id.img_logo_blink);
        tvTotalMessages = view.findViewById(R.id.tv_total_messages);
        tvMessages = view.findViewById(R.id.tv_messages);
        tvVersion = view.findViewById(R.id.tv_version);
        llSecret = view.findViewById(R.id.ll_secret);
        pbMonstaHp = view.findViewById(R.id.pb_monsta_hp);
        pbPlayerHp = view.findViewById(R.id.pb_player_hp);
        tvLabel = view.findViewById(R.id.tv_label);
        tvSendSms = view.findViewById(R.id.tv_write_sms);
        tvSendEmail = view.findViewById(R.id.tv_write_email);
        btnBuy = view.findViewById(R.id.b_buy);

        tvSendEmail.setOnClickListener(v -> goToSend(SendType.EMAIL));
        tvSendSms.setOnClickListener(v -> goToSend(SendType.SMS));

        btnBuy.setOnClickListener(v -> goToBuy());

        // pranks must be loaded before zorroSpeech, which picks an index from its length.
        pranks = App.context.getResources().getStringArray(R.array.pranks);
        getBalance();
        zorroSpeech();
        setTvVersion();
        // The result is ignored; the call only shows a toast when no active network exists.
        isNetworkConnected();
    }

    private void setTvVersion() {
        String ver = "v";
        try {
            // If the package lookup throws, the label is just "v".
            ver += App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvVersion.setText(ver);

        // Each logo tap raises logoClicks; only the counts 1, 4 and 10 do anything, and the count
        // keeps rising past them.
        mLogo.setOnClickListener(v -> {
            logoClicks++;
            if (logoClicks == 1) {
                makeToast("I'm a Mmmonsta! Better do not touch me!");
            }

            if (logoClicks == 4) {
                tvVersion.setVisibility(View.VISIBLE);
                makeToast("Ok, here's your version code. But, plz, don't touch it.");
                // Attached on the fourth logo tap. versionClicks is read before it is incremented,
                // so case 0 is the first tap on the version text and case 30 the thirty-first.
                tvVersion.setOnClickListener(v1 -> {
                    switch (versionClicks) {
                        case 0:
                            break;
                        case 1:
                            Snackbar.make(tvVersion, "Let's assume i didn't see that...", Snackbar.LENGTH_LONG).show();
                            break;
                        case 5:
                            Snackbar.make(tvVersion, "Already " + versionClicks + " times. It's time to stop. ", Snackbar.LENGTH_LONG).show();
                            break;
                        case 10:
                            Snackbar.make(tvVersion, "Stubborn, right? And yes, i speak english only.", Snackbar.LENGTH_LONG).show();
                            break;
                        case 20:
                            Snackbar.make(tvVersion, "Not tired yet?", Snackbar.LENGTH_LONG).show();
                            break;
                        case 25:
                            Snackbar.make(tvVersion, "Please stop it! I don't know what can happen!!!", Snackbar.LENGTH_LONG).show();
                            break;
                        case 28:
                            Snackbar.make(tvVersion, "I lied! I know what can happen! I'm gonna beat ya!", Snackbar.LENGTH_LONG).show();
                            break;
                        case 30:
                            Snackbar.make(tvVersion, "You asked for it yourself! I do not have any weaknesses!", Snackbar.LENGTH_LONG).show();
                            // versionClicks keeps rising after this, so later taps fall to the
                            // default branch and this case is reached only once per fragment.
                            runSecret();
                            break;
                        default:
                            Snackbar.make(tvVersion, "Well, you clicked " + versionClicks + " times. And I don't care...", Snackbar.LENGTH_LONG).show();
                            break;
                    }
                    versionClicks++;
                });
            }

            if (logoClicks == 10) {
                makeToast("Some strange symbols: " + App.getDeviceID(App.context));
            }
        });
    }

    /**
     * Only checks that getActiveNetworkInfo returns a network; a non-null result counts as
     * connected without looking at its state.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() != null)
            return true;
        else
            makeToast(getString(R.string.error_network));
        return false;
    }

    /**
     * Shows a long toast with the given text.
     *
     * @param text The message text of the toast.
     */
    private void makeToast(String text) {
        Toast.makeText(App.context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Enables the moving logo animation.
     */
    void animateLogo() {
        // The blink resource is cast to AnimationDrawable below, so it must inflate to one.
        mLogo.setBackgroundResource(R.drawable.blink);
        AnimationDrawable animation = (AnimationDrawable) mLogo.getBackground();
        animation.start();
    }

    /**
     * Shows a random prank message in the label after a random delay and schedules the next one.
     */
    private void zorroSpeech() {
        Random r = new Random();
        int timerMin = 6000;
        int timerMax = 18000;
        // nextInt(12001) yields 0 to 12000, so the delay is between 6000 and 18000 ms inclusive.
        int timeBetweenSpeech = r.nextInt(timerMax - timerMin + 1) + timerMin;
        // The prank is chosen before the wait; pranks must hold at least one entry, since
        // nextInt(0) throws.
        final int prankIndex = r.nextInt(pranks.length);

        // Posted on the fragment's handler, on the main thread, which onDestroyView clears.
        handler.postDelayed(new Runnable() {
            public void run() {

                tvLabel.setText(pranks[prankIndex]);
                // Rescheduling from inside the runnable keeps exactly one pending message until
                // onDestroyView removes it.
                zorroSpeech();
            }
        }, timeBetweenSpeech);
    }

    /**
     * Opens the in-app billing screen to buy messages.
     */
    void goToBuy() {
        ((PortalActivity) getActivity()).showFragment(new InAppBillingFragment());
    }

    void showEmptyBalanceDialog() {
        EmptyBalanceDialog dialogFragment = new EmptyBalanceDialog();
        dialogFragment.show(getActivity().getFragmentManager(), "empty_balance_dialog");
    }

    private int getSmsCount() {
        // A missing key counts as 0, so before any balance is saved both send buttons lead to the
        // empty balance dialog.
        return prefs.getInt("sms", 0);
    }

    private int getEmailCount() {
        return prefs.getInt("email", 0);
    }

    /**
     * Opens the send message screen for the given type, or the empty balance dialog.
     */
    void goToSend(SendType sendType) {
        // A count of zero or below blocks only that type; for example, sms 0 and email 4 still
        // lets email through.
        if (sendType == SendType.SMS && getSmsCount() <= 0) {
            showEmptyBalanceDialog();
            return;
        }

        if (sendType == SendType.EMAIL && getEmailCount() <= 0) {
            showEmptyBalanceDialog();
            return;
        }

        Fragment fragment = new SendMessageFragment();
        Bundle args = new Bundle();
        // The enum name, "SMS" or "EMAIL", is passed as a string under the key "SendType".
        args.putString("SendType", sendType.toString());
        fragment.setArguments(args);
        ((PortalActivity) getActivity()).showFragment(fragment);
    }

    /**
     * Shows secret menu with battle of the player and Monsta(logo).
     */
    void runSecret() {
        // This single animation instance is started on four views, and its listener also disables
        // and hides btnBuy, which slides left instead.
        Animation animHide = AnimationUtils.loadAnimation(App.context, R.anim.opacity_out);

        llSecret.startAnimation(AnimationUtils.loadAnimation(App.context, R.anim.opacity_in));
        // Both bars get the current hit points before the fight starts.
        llSecret.setVisibility(View.VISIBLE);
        pbMonstaHp.setProgress(monstaHp);
        pbPlayerHp.setProgress(playerHp);
        animateLogo();
        btnBuy.startAnimation(AnimationUtils.loadAnimation(App.context, R.anim.slide_left));
        mLogo.startAnimation(AnimationUtils.loadAnimation(App.context, R.anim.shake_scale));

        // While the fade runs, the covered views stop taking clicks; at its end they become
        // INVISIBLE and keep their space in the layout.
        animHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tvVersion.setClickable(false);
                btnBuy.setClickable(false);
                tvSendSms.setClickable(false);
                tvLabel.setClickable(false);
                tvTotalMessages.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "Animation ended...");
                tvVersion.setVisibility(View.INVISIBLE);
                btnBuy.setVisibility(View.INVISIBLE);
                tvSendSms.setVisibility(View.INVISIBLE);
                tvLabel.setVisibility(View.INVISIBLE);
                tvTotalMessages.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        tvSendSms.startAnimation(animHide);
        tvLabel.startAnimation(animHide);
        tvTotalMessages.startAnimation(animHide);
        tvVersion.startAnimation(animHide);

        // Replaces the easter egg listener, so further logo taps only damage the Monsta; once
        // monstaHp reaches 0 the secret dialog opens and a fresh HomeFragment is shown.
        mLogo.setOnClickListener(v -> {
            monstaHp -= 1;
            pbMonstaHp.setProgress(monstaHp);
            if (monstaHp <= 0) {
                makeToast("Oh noooo, this can't be true!");
                SecretDialog dialogFragment = new SecretDialog();
                dialogFragment.show(getActivity().getFragmentManager(), "secret_dialog");
                ((PortalActivity) getActivity()).showFragment(new HomeFragment());
            }
        });
        // The loop runs off the main thread and changes playerHp there, but every view change is
        // posted through handler.
        new Thread(new Runnable() {
            public void run() {
                // Checking monstaHp here ends the loop at most one sleep after the player wins by
                // tapping.
                while (playerHp > 0 && monstaHp > 0) {
                    playerHp -= 5;
                    Log.d(TAG, "Player HP: " + playerHp);
                    if (playerHp <= 0) {
                        handler.post(new Runnable() {
                            public void run() {
                                makeToast("Muahahah, you loose! Better luck next time xDDD");
                                // A home screen that the drawer has replaced has no activity any more.
                                if (isAdded()) {
                                    ((PortalActivity) getActivity()).showFragment(new HomeFragment());
                                }
                            }
                        });

                        break;
                    }
                    try {
                        // Sets the pace of the fight at one 5-point hit per 1250 ms.
                        Thread.sleep(1250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            // Reads playerHp when this runs on the main thread, not when it was
                            // posted.
                            pbPlayerHp.setProgress(playerHp);
                        }
                    });

                }
            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_share) {
            try {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_gp));
                String shareText = getString(R.string.recommend);
                // The recommendation text is followed by a store link built from this app's
                // package name.
                shareText = shareText + "https://play.google.com/store/apps/details?id=" + App.context.getPackageName() + " \n\n";
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(i, getString(R.string.choose_one)));
            } catch (Exception e) {

            }
            // The item counts as handled even when the empty catch above has swallowed an
            // exception.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
