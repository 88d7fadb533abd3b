/*
 * Builds the country picker's items from a resource list and reads the dialing code back from a
 * shown item.
 */
package com.pelnetra.monsta.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelnetra.monsta.R;

import java.util.Locale;

/**
 * Lists the countries of R.array.CountryCodes as "<country name> +<code>". Its filter keeps the
 * items with a word that starts with the typed text, so a name or a code can be searched.
 */
public class CountryCodeAdapter extends ArrayAdapter<String> {

    public CountryCodeAdapter(Context context, int resource) {
        super(context, resource);
        for (String entry : context.getResources().getStringArray(R.array.CountryCodes)) {
            String[] parts = entry.split(",");
            // parts[0] is the dialing code and parts[1] the region that Locale names, giving items
            // such as "Germany +49".
            add(new Locale("", parts[1]).getDisplayCountry() + " +" + parts[0]);
        }
    }

    /**
     * Returns the dialing code, e.g. "+49", of the item shown at the position.
     */
    public String getCode(int position) {
        String item = getItem(position);
        // Takes the text after the last space, so a name that has spaces still yields just the
        // code.
        return item.substring(item.lastIndexOf(' ') + 1);
    }
}
