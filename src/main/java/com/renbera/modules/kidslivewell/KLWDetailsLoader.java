/*
 * A loader that fetches one participant's dishes from the backend off the main thread. The client
 * code comes from the bundle under KLWRestaurantDetailsActivity's key. loadInBackground GETs the
 * base url plus api/klw/dishes/ plus that code, reads the "items" array and turns each entry into
 * a KLWDish.
 */
package com.renbera.modules.kidslivewell;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.renbera.general.CommonUtilities;
import com.renbera.modules.kidslivewell.model.KLWDish;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Loads the dishes of the participant whose client code the bundle holds. */
public class KLWDetailsLoader extends AsyncTaskLoader<List<KLWDish>> {

    private final String clientCode;

    public KLWDetailsLoader(Context context, Bundle args) {
        super(context);
        clientCode = args.getString(KLWRestaurantDetailsActivity.LOADER_CLIENTCODE_ARG);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start of loading refetches.
        forceLoad();
    }

    /** The dishes, or as many as were read before a failure. */
    @Override
    public List<KLWDish> loadInBackground() {
        List<KLWDish> dishes = new ArrayList<KLWDish>();
        try {
            String response = CommonUtilities.readUrl(
                    CommonUtilities.getBaseUrl(getContext()) + "api/klw/dishes/" + clientCode);
            JSONArray items = new JSONObject(response).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                dishes.add(KLWDish.fromJson(items.getJSONObject(i)));
            }
        } catch (IOException | JSONException e) {
            // Network and JSON errors are logged instead of thrown, so the result is an empty or
            // partial list rather than null.
            CommonUtilities.logException(getContext(), e);
        }
        return dishes;
    }
}
