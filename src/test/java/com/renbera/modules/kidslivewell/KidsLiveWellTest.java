/*
 * Robolectric tests of module 103's participant search and details screens, moving between them
 * through the intents each one starts. search() builds the search screen and waits for its list
 * adapter. details() taps a search row, builds the details screen from the started intent and
 * waits until its loaders finish. The tests then click buttons and menu items and check texts,
 * visibilities, the dish nutrition grid and the map and browser intents.
 */
package com.renbera.modules.kidslivewell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.BaseModule;
import com.renbera.general.R;
import com.renbera.general.StandIn;
import com.renbera.modules.kidslivewell.model.KLWParticipant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class KidsLiveWellTest {

	@Rule
	public StandIn standIn = new StandIn();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The search screen opened with the intent, once it lists the participants. */
	private static ListView search(Intent intent) throws InterruptedException {
		ListView list = Robolectric.buildActivity(KLWSearchActivity.class, intent).setup().get().getListView();
		StandIn.await(() -> list.getAdapter() != null);
		return list;
	}

	private static Intent started(View view) {
		// The view's context is its activity, whose shadow records the next intent it started.
		return shadowOf((Activity) view.getContext()).getNextStartedActivity();
	}

	/** The details of the participant at this row of the module's search screen, once its dishes are loaded. */
	private static KLWRestaurantDetailsActivity details(int row) throws InterruptedException {
		ListView list = search(StandIn.moduleIntent("103"));
		// A null view with the row as both position and id runs the list's item click handler as a
		// tap would.
		list.performItemClick(null, row, row);
		KLWRestaurantDetailsActivity details = Robolectric.buildActivity(KLWRestaurantDetailsActivity.class, started(list)).setup().get();
		// The dishes load through the support loader manager, so no running loaders means the menu
		// and dish views are ready.
		StandIn.await(() -> !details.getSupportLoaderManager().hasRunningLoaders());
		return details;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void searchListsTheParticipantsAndOpensTheTappedOne() throws Exception {
		ListView list = search(StandIn.moduleIntent("103"));
		// Three participants are listed; the intent for row 1 carries that participant as a
		// serializable extra under PARTICIPANT, together with the module id.
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 1, 1);
		Intent opened = started(list);
		assertEquals(KLWRestaurantDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Garden Grill East", ((KLWParticipant) opened.getSerializableExtra(KLWRestaurantDetailsActivity.PARTICIPANT)).client_name);
		assertEquals("103", opened.getStringExtra(BaseModule.MODULE_ID_KEY));
	}

	@Test
	public void detailsShowTheParticipantAndThePickedDishWithItsNutritionGrid() throws Exception {
		KLWRestaurantDetailsActivity details = details(0);
		assertEquals("Garden Grill", text(details, R.id.restaurant_name));
		assertEquals("12 Main St\nSpringfield, IL 62701", text(details, R.id.restaurant_address));
		assertEquals("Fresh fruit with every kids meal.", text(details, R.id.restaurant_description));
		assertEquals(View.GONE, details.findViewById(R.id.website_button_wrapper).getVisibility());
		ImageView image = details.findViewById(R.id.restaurant_image);
		// The image is set after the texts, so the test waits for it before going on.
		StandIn.await(() -> image.getDrawable() != null);

		details.findViewById(R.id.menu_choices).performClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu offers three dishes; choosing item 1 fills the dish texts and shows the grid
		// with five entries.
		assertEquals(3, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1);
		idle();
		assertEquals("Veggie Wrap", text(details, R.id.dish_name));
		assertEquals("Whole wheat wrap with hummus.", text(details, R.id.dish_description));
		GridView grid = details.findViewById(R.id.nutrition_info);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(5, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, null);
		cell.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// The grid's height is set to three rows, each one measured cell plus 5; a cell measured
		// at 40 pixels, for example, gives 3 × 45 = 135.
		assertEquals(3 * (cell.getMeasuredHeight() + 5), grid.getLayoutParams().height);
	}

	@Test
	public void mapViewAndMoreLocationsGoThroughTheSearchScreen() throws Exception {
		KLWRestaurantDetailsActivity details = details(0);
		details.findViewById(R.id.map_view).performClick();
		Intent toMap = started(details.findViewById(R.id.map_view));
		assertEquals("103", toMap.getStringExtra(BaseModule.MODULE_ID_KEY));
		// Built from the map button's intent, the search screen at once starts a geo intent whose
		// query is the address on one line; Uri.decode undoes the encoding of spaces and commas.
		KLWSearchActivity search = Robolectric.buildActivity(KLWSearchActivity.class, toMap).setup().get();
		Intent map = shadowOf(search).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=12 Main St, Springfield, IL 62701", Uri.decode(map.getDataString()));

		details.findViewById(R.id.more_locations).performClick();
		Intent toNearby = started(details.findViewById(R.id.more_locations));
		assertEquals("103", toNearby.getStringExtra(BaseModule.MODULE_ID_KEY));
		// Opened from more locations, the search screen lists two entries instead of the module's
		// three.
		ListView nearby = search(toNearby);
		assertEquals(2, nearby.getAdapter().getCount());
		assertEquals("Garden Grill", nearby.getAdapter().getItem(0).toString());
		assertEquals("Garden Grill East", nearby.getAdapter().getItem(1).toString());
	}

	@Test
	public void participantWithoutAddressOffersItsWebsite() throws Exception {
		// Row 2 has no address, so the address and both the map and more-locations buttons are
		// hidden.
		KLWRestaurantDetailsActivity details = details(2);
		assertEquals(View.GONE, details.findViewById(R.id.restaurant_address).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.map_view_button_wrapper).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.more_locations_button_wrapper).getVisibility());
		details.findViewById(R.id.website).performClick();
		idle();
		// The website button first asks in a dialog; its positive button runs through the main
		// looper, so idle() comes before the browser intent is read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent browser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8080/sunny", browser.getDataString());
	}

	@Test
	public void withoutParticipantOnlyTheDataAccessErrorShows() throws Exception {
		// An intent with no participant gives only the Data Access Error dialog with the loading
		// failure text, and no loader with id 0 is ever created.
		KLWRestaurantDetailsActivity details = Robolectric.buildActivity(KLWRestaurantDetailsActivity.class, new Intent()).setup().get();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Data Access Error", shadowOf(dialog).getTitle().toString());
		assertEquals(details.getString(R.string.klw_loading_restaurant_failure),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertNull(details.getSupportLoaderManager().getLoader(0));
	}
}
