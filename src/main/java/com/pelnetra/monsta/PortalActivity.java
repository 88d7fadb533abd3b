/*
 * Hosts every screen in one container beside a navigation drawer. Screens are swapped by
 * transactFragment, which keeps no back stack, or by showFragment, which keeps one and still works
 * after the state is saved. A connectivity receiver lives from onCreate to onDestroy and
 * re-announces a regained network locally as "connected", so that screens can fetch again;
 * HomeTest relies on this for the home balance.
 */
package com.pelnetra.monsta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

import com.pelnetra.monsta.enums.SendType;
import com.pelnetra.monsta.fragments.HomeFragment;
import com.pelnetra.monsta.fragments.SendMessageFragment;

/**
 * The main activity: a drawer beside the container in which the screens are shown.
 */
public class PortalActivity extends FragmentActivity implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawer;
    private NavigationView navigationView;

    /**
     * Tells the screens through the local broadcast "connected" that a network is there again.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means none is up, so losing the network sends nothing.
            if (cm.getActiveNetworkInfo() != null) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("connected"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portal);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // This registration must stay paired with the unregister in onDestroy, or the receiver
        // outlives the activity.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // On recreation the fragment manager restores the shown screen, so a new home screen is
        // added only on a first start.
        if (savedInstanceState == null) {
            transactFragment(new HomeFragment());
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.nav_home) {
            transactFragment(new HomeFragment());
        } else if (item.getItemId() == R.id.nav_send) {
            Fragment fragment = new SendMessageFragment();
            Bundle args = new Bundle();
            // The drawer's send item always opens the SMS variant. The screen reads the type back
            // from this argument.
            args.putString("SendType", SendType.SMS.toString());
            fragment.setArguments(args);
            transactFragment(fragment);
        }
        // Returning true marks the tapped item as the selected one.
        drawer.closeDrawers();
        return true;
    }

    /**
     * Shows the fragment in place of the current screen.
     */
    public void transactFragment(Fragment fragment) {
        // A plain commit throws IllegalStateException once the state has been saved, so this
        // method is for calls made while the activity is in the foreground.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Shows the fragment in place of the current screen; Back returns to the screen before. The
     * lost battle calls it from a timer, also while the app is in the background.
     */
    public void showFragment(Fragment fragment) {
        // commitAllowingStateLoss accepts the change after onSaveInstanceState. The change can be
        // lost if the activity is later recreated from that saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    public void setActivityTitleAndNavView(int titleRes, int navItemId) {
        setTitle(titleRes);
        // Lets a screen set the title and the checked drawer item to match itself; the drawer test
        // expects "Send SMS" with nav_send checked.
        navigationView.setCheckedItem(navItemId);
    }
}
