/*
 * Shows one restaurant passed in the launching intent as a serializable participant: its name,
 * image, kids description, and either an address with map and nearby-location buttons or a website
 * button. If the intent carries no participant, no views are filled and a handler message opens an
 * error dialog instead. Each resume with a restaurant restarts loader 0, which loads dishes for
 * the restaurant's client code. The finished list goes into a new dishes adapter, which the menu
 * button hands to a picker popup. showDish fills the dish name, description and a two-column
 * nutrition grid sized to its rows.
 */
package com.renbera.modules.kidslivewell;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbera.general.BaseModule;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.modules.kidslivewell.model.KLWDish;
import com.renbera.modules.kidslivewell.model.KLWParticipant;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class KLWRestaurantDetailsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<List<KLWDish>>,
        View.OnClickListener, AMPModule {

    /**
     * The handler acts only on this message code and ignores any other.
     */
    private static final int MSG_SHOW_DIALOG = 1367;

    /**
     * Intent extra key under which the caller puts the KLWParticipant; onCreate reads it with
     * getSerializableExtra.
     */
    public static final String PARTICIPANT = "participant_intent";

    /**
     * Bundle key for the client code that onCreateLoader hands to KLWDetailsLoader.
     */
    public static final String LOADER_CLIENTCODE_ARG = "client_code";

    public static final String TAG = KLWRestaurantDetailsActivity.class.getName();
    /**
     * Stays null unless the intent carries a module id or setModId is called; startSearchActivity
     * forwards whatever value it holds.
     */
    private String modId = null;

    /**
     * Null when the intent lacked the participant; onResume and the website click both check it,
     * so no loader starts in that case.
     */
    private KLWParticipant restaurant = null;

    /**
     * Null until the first load finishes; each finished load replaces it with a new adapter, and
     * the menu button passes whatever it holds at click time.
     */
    private KLWDishesAdapter mDishesAdapter = null;

    /**
     * Created with no looper argument, so messages run on the thread that builds the activity; the
     * error dialog is therefore shown from a later message, after onCreate has returned.
     */
    private Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_SHOW_DIALOG) {
                showDialog();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klw_restaurant_details_activity);
        restaurant = (KLWParticipant)getIntent().getSerializableExtra(PARTICIPANT);

        if(restaurant == null) {
            Log.e(TAG, "ERROR:  Restaurant selected is null");
            // The dialog is deferred to the handler rather than shown inline, and none of the
            // views below are filled on this path.
            dialogHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
        }
        else {
            // Not always going to be available but nice to have
            modId = getIntent().getStringExtra(BaseModule.MODULE_ID_KEY);

            ((TextView)findViewById(R.id.restaurant_name)).setText(Html.fromHtml(restaurant.client_name));
            if(restaurant.largeImageLink != null) {
                // Only in-memory caching is requested for the restaurant image on these options.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .build();
                ImageLoader loader = CommonUtilities.getImageLoader(this);
                loader.displayImage(restaurant.largeImageLink, (ImageView)findViewById(R.id.restaurant_image),
                        options, null);
            }
            else {
                findViewById(R.id.restaurant_image).setVisibility(View.GONE);
            }

            // With an address, offer the map and nearby locations; otherwise offer the website
            if(restaurant.street != null && restaurant.city != null) {

                ((TextView)findViewById(R.id.restaurant_address)).setText(Html.fromHtml(restaurant.street + "<br>" + restaurant.city +
                        ", " + restaurant.state + " " + restaurant.zip));
                // This branch needs both street and city to be non-null; state and zip are
                // appended as they stand.
                findViewById(R.id.website_button_wrapper).setVisibility(View.GONE);

                findViewById(R.id.map_view).setOnClickListener(this);
                findViewById(R.id.more_locations).setOnClickListener(this);
            }
            else {
                findViewById(R.id.restaurant_address).setVisibility(View.GONE);
                findViewById(R.id.website).setOnClickListener(this);
                findViewById(R.id.map_view_button_wrapper).setVisibility(View.GONE);
                findViewById(R.id.more_locations_button_wrapper).setVisibility(View.GONE);
            }

            // Wired in both branches, since the menu comes from the loaded dishes rather than from
            // the address.
            findViewById(R.id.menu_choices).setOnClickListener(this);

            if(restaurant.kidsContent != null) {
                ((TextView)findViewById(R.id.restaurant_description)).setText(Html.fromHtml(restaurant.kidsContent));
            }
        }
    }

    private void showDialog() {
        KLWBasicDialogFragment frag =
                KLWBasicDialogFragment.newInstance("Data Access Error", getResources().getString(R.string.klw_loading_restaurant_failure));
        // The tag lets the fragment manager find this dialog again by name.
        frag.show(getSupportFragmentManager(), "restaurant_not_found");
    }

    @Override
    public void onResume() {
        super.onResume();
        if(restaurant != null) {
            // Restarting, rather than initializing, drops the previous loader's data and loads the
            // dishes again on every resume.
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    ////  Loader stuff


    @Override
    public Loader<List<KLWDish>> onCreateLoader(int id, Bundle args) {
        // onResume passes null args, so a fresh Bundle is made here to carry the client code.
        if(args == null)
            args = new Bundle();

        args.putString(LOADER_CLIENTCODE_ARG, restaurant.client_code);

        return new KLWDetailsLoader(this, args);
    }

    @Override
    public void onLoadFinished(Loader<List<KLWDish>> loader, List<KLWDish> response) {
        // A new adapter is built for each load, so a popup already holding the old adapter keeps
        // the older list.
        mDishesAdapter = new KLWDishesAdapter(this);
        mDishesAdapter.setData(response);
    }

    @Override
    public void onLoaderReset(Loader<List<KLWDish>> loader) {
        // Nothing to do
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    ///// Onclick and others

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.website:
                if(restaurant != null && restaurant.website != null) {
                    KLWWebsiteDialogFragment frag = KLWWebsiteDialogFragment.newInstance(restaurant.website);
                    frag.show(getSupportFragmentManager(), "website_dialog_fragment");
                }
                break;
            case R.id.menu_choices:
                KLWMenuPickerPopupFragment frag = KLWMenuPickerPopupFragment.newInstance();
                // Hands over whatever the latest finished load built, or null before the first
                // one.
                frag.setAdapter(mDishesAdapter);
                frag.show(getSupportFragmentManager(), "menu_picker_fragment");
                break;
            case R.id.map_view:
            // Both buttons open the search screen; startSearchActivity tells them apart by the
            // view id.
            case R.id.more_locations:
                startSearchActivity(v.getId());
                break;
            default:
                break;
        }
    }

    /**
     * The restaurant goes under a different extra key per button, so the search screen can tell
     * map view from nearby locations; any other id sends only the module id.
     */
    public void startSearchActivity(Integer id) {
        Intent intent = new Intent(this, KLWSearchActivity.class);
        intent.putExtra(BaseModule.MODULE_ID_KEY, getModId());
        // Send the restaurant struct to the search activity
        if(id == R.id.map_view) {
            intent.putExtra("mapview_participant", restaurant);
        }
        else if(id == R.id.more_locations) {
            intent.putExtra("nearby_participants", restaurant);
        }
        startActivity(intent);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    ////  Dish Shower

    public void showDish(KLWDish dish) {
        findViewById(R.id.dish_name).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.dish_name)).setText(Html.fromHtml(dish.dishName));

        findViewById(R.id.dish_description).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.dish_description)).setText(Html.fromHtml(dish.description));

        GridView gridView = (GridView)findViewById(R.id.nutrition_info);
        gridView.setVisibility(View.VISIBLE);

        // A new adapter on each call replaces the grid's previous dish.
        KLWNutritionAdapter nutritionAdapter = new KLWNutritionAdapter(this);
        nutritionAdapter.setData(dish);
        gridView.setAdapter(nutritionAdapter);
        // Size the grid to fit all its rows - 2 columns
        ViewGroup.LayoutParams params = gridView.getLayoutParams();

        // Measure one item to get the height of a row...
        View v = nutritionAdapter.getView(0,null,null);
        // Unspecified specs let the row report its natural height before it is attached to any
        // parent.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Rows are the item count halved and rounded up, each one the measured first-item height
        // plus 5 pixels: 5 items at 40 px give (2 + 1) * 45 = 135.
        params.height = (nutritionAdapter.getCount() / 2 + (nutritionAdapter.getCount() % 2)) *
            (v.getMeasuredHeight() + 5);
        gridView.setLayoutParams(params);
    }



    /////////////////////////////////////////////////////////////////////////////////////////
    ///////  Getters and Setters

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public void setModId(String modId) {
        this.modId = modId;
    }

    ////////// End Getter/Setters

}
