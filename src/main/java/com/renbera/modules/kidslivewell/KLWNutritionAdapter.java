/*
 * A grid adapter over one dish's nutrition pairs. setData swaps in the dish's list, and getView
 * fills each klw_nutrition_cell with a pair's name and value.
 */
package com.renbera.modules.kidslivewell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.kidslivewell.model.KLWDish;

/** A grid cell per nutrition fact of one dish: its name and value. */
public class KLWNutritionAdapter extends ArrayAdapter<String[]> {

    public KLWNutritionAdapter(Context context) {
        super(context, R.layout.klw_nutrition_cell);
    }

    public void setData(KLWDish dish) {
        clear();
        addAll(dish.nutrition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused when the grid offers one, and a new one is inflated only
        // otherwise; attachToRoot false leaves adding the cell to the grid.
        View cell = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.klw_nutrition_cell, parent, false);
        // Index 0 is the name and index 1 the value, as KLWDish.fromJson builds them.
        String[] fact = getItem(position);
        ((TextView) cell.findViewById(R.id.nutrition_name)).setText(fact[0]);
        ((TextView) cell.findViewById(R.id.nutrition_value)).setText(fact[1]);
        return cell;
    }
}
