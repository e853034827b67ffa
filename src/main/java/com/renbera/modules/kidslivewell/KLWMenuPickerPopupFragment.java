/*
 * A dialog that lists the dishes of a KLWDishesAdapter; tapping one passes that dish to showDish
 * on the hosting KLWRestaurantDetailsActivity. Call setAdapter before the dialog is created,
 * because onCreateDialog builds the list from that field.
 */
package com.renbera.modules.kidslivewell;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** Lists the dishes; the picked one is shown by the details screen. */
public class KLWMenuPickerPopupFragment extends DialogFragment {

    private KLWDishesAdapter adapter;

    public static KLWMenuPickerPopupFragment newInstance() {
        return new KLWMenuPickerPopupFragment();
    }

    public void setAdapter(KLWDishesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Menu choices")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    // The cast requires the host to be a KLWRestaurantDetailsActivity, and which
                    // is the tapped row's index into the adapter.
                    public void onClick(DialogInterface dialog, int which) {
                        ((KLWRestaurantDetailsActivity) getActivity()).showDish(adapter.getItem(which));
                    }
                })
                .create();
    }
}
