/*
 * The module's entry screen, which takes one of two paths chosen by intent extras. With a
 * participant under the map extra, it hands that participant's address to a map app and closes.
 * Otherwise a ParticipantRetriever GETs the participants for this app id off the main thread,
 * optionally filters them by client code and shows them as rows. Tapping a row opens
 * KLWRestaurantDetailsActivity with that participant and this module's id.
 */
package com.renbera.modules.kidslivewell;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renbera.general.BaseModule;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.modules.kidslivewell.model.KLWParticipant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The module's screen: lists the participants, or only those sharing the client code of the one
 * under "nearby_participants". One under "mapview_participant" is handed to the map app instead.
 */
public class KLWSearchActivity extends ListActivity {

    private String modId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modId = getIntent().getStringExtra(BaseModule.MODULE_ID_KEY);

        KLWParticipant mapped = (KLWParticipant) getIntent().getSerializableExtra("mapview_participant");
        if (mapped != null) {
            // The fields are joined as "street, city, state zip".
            String address = mapped.street + ", " + mapped.city + ", " + mapped.state + " " + mapped.zip;
            // A geo:0,0 URI with a q parameter asks the map app to search for the query rather
            // than show fixed coordinates; Uri.encode escapes the spaces and commas.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
            // finish and return keep this screen off the back stack and skip the participant
            // fetch.
            finish();
            return;
        }

        KLWParticipant nearby = (KLWParticipant) getIntent().getSerializableExtra("nearby_participants");
        new ParticipantRetriever(nearby == null ? null : nearby.client_code).execute();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent = new Intent(this, KLWRestaurantDetailsActivity.class);
        // The row object is the KLWParticipant itself, passed as a Serializable extra.
        intent.putExtra(KLWRestaurantDetailsActivity.PARTICIPANT, (KLWParticipant) list.getItemAtPosition(position));
        intent.putExtra(BaseModule.MODULE_ID_KEY, modId);
        startActivity(intent);
    }

    /** Fetches the participants; with a client code, keeps only those sharing it. */
    private class ParticipantRetriever extends AsyncTask<Void, Void, ArrayList<KLWParticipant>> {

        private final String url;
        private final String clientCode;

        ParticipantRetriever(String clientCode) {
            this.clientCode = clientCode;
            // The URL is built on the calling thread, because it reads string resources before the
            // task runs.
            url = CommonUtilities.getBaseUrl(KLWSearchActivity.this) + "api/klw/participants/" + getString(R.string.appID);
        }

        @Override
        protected ArrayList<KLWParticipant> doInBackground(Void... params) {
            ArrayList<KLWParticipant> participants = new ArrayList<KLWParticipant>();
            try {
                JSONArray items = new JSONObject(CommonUtilities.readUrl(url)).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    KLWParticipant participant = KLWParticipant.fromJson(items.getJSONObject(i));
                    // Calling equals on the filter value means a participant whose client code is
                    // null simply does not match.
                    if (clientCode == null || clientCode.equals(participant.client_code)) {
                        participants.add(participant);
                    }
                }
            } catch (IOException | JSONException e) {
                // The rows shown are whatever was parsed before the error.
                CommonUtilities.logException(KLWSearchActivity.this, e);
            }
            return participants;
        }

        @Override
        protected void onPostExecute(ArrayList<KLWParticipant> participants) {
            // This runs on the main thread, and each row shows the participant's client name
            // through toString.
            setListAdapter(new ArrayAdapter<KLWParticipant>(KLWSearchActivity.this,
                    android.R.layout.simple_list_item_1, participants));
        }
    }
}
