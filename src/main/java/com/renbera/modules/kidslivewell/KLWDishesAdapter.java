/*
 * An array adapter for dish rows; each row's text comes from the dish's toString, which is its
 * name.
 */
package com.renbera.modules.kidslivewell;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.renbera.modules.kidslivewell.model.KLWDish;

import java.util.List;

/** A row per dish, by name. */
public class KLWDishesAdapter extends ArrayAdapter<KLWDish> {

    public KLWDishesAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    public void setData(List<KLWDish> dishes) {
        // Clearing first replaces the old rows, and null leaves the list empty.
        clear();
        if (dishes != null) {
            addAll(dishes);
        }
    }
}
