/*
 * An alert dialog whose title and message travel in the fragment's arguments bundle; create it
 * with newInstance so that onCreateDialog can read them back.
 */
package com.renbera.modules.kidslivewell;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** A title, a message and OK. */
public class KLWBasicDialogFragment extends DialogFragment {

    public static KLWBasicDialogFragment newInstance(String title, String message) {
        KLWBasicDialogFragment frag = new KLWBasicDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        // Arguments survive when the framework recreates the fragment, which fields set by hand
        // would not.
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton("OK", null)
                .create();
    }
}
