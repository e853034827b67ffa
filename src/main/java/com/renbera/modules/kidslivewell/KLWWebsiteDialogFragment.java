/*
 * A confirmation dialog that shows a URL; Open sends the URL to the system as a view intent, and
 * Cancel just dismisses. The URL travels in the arguments bundle, so create the dialog with
 * newInstance.
 */
package com.renbera.modules.kidslivewell;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/** Offers to open the participant's website in the browser. */
public class KLWWebsiteDialogFragment extends DialogFragment {

    public static KLWWebsiteDialogFragment newInstance(String url) {
        KLWWebsiteDialogFragment frag = new KLWWebsiteDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The value is final so that the click listener can capture it.
        final String url = getArguments().getString("url");
        return new AlertDialog.Builder(getActivity())
                .setTitle("Visit website")
                .setMessage(url)
                .setPositiveButton("Open", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The system picks the app that opens it from the URI's scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
