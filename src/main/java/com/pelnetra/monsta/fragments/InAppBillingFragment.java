/*
 * Shows one list row per pack title, and a tap buys the pack id at the same position, so pack_ids
 * and pack_titles must match in order and length. BillingStandIn.purchase reports a product and a
 * token, and a null token means there was no payment. A token is sent with App.creditPurchase, and
 * the balance that comes back is stored with App.saveBalance.
 */
package com.pelnetra.monsta.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnetra.monsta.App;
import com.pelnetra.monsta.R;

import billing.BillingStandIn;

/**
 * The billing screen: lists the message packs. A pack is bought through the store's billing
 * service, and a paid purchase is credited by the server, whose new balance is saved.
 */
public class InAppBillingFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final String[] packs = getResources().getStringArray(R.array.pack_ids);
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.pack_titles)));
        list.setOnItemClickListener((parent, view, position, id) -> buy(packs[position]));
        return list;
    }

    void buy(String pack) {
        BillingStandIn.purchase(getActivity(), pack, (productId, purchaseToken) -> {
            if (purchaseToken == null) {
                makeToast(R.string.purchase_failed);
                return;
            }
            // Uses App.context rather than the activity, because these answers can arrive after
            // the fragment is detached, when getActivity returns null.
            App.creditPurchase(App.context, productId, purchaseToken, response -> {
                App.saveBalance(App.context, response);
                makeToast(R.string.purchase_done);
            }, error -> App.crashlyticsLog(error, getActivity()));
        });
    }

    private void makeToast(int text) {
        Toast.makeText(App.context, text, Toast.LENGTH_LONG).show();
    }
}
