/*
 * A Robolectric test that starts the module list, checks its three titles in order, taps each row
 * and checks the started intent's target class. For the first two screens it also launches the
 * screen with that intent and checks that the feature_title view shows the module's title.
 */
package com.renbera.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.modules.checkin.CheckinActivity;
import com.renbera.modules.kidslivewell.KLWSearchActivity;
import com.renbera.modules.notifications.NotificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleListActivityTest {

	@Test
	public void tappingEachModuleOpensItsScreenWithItsTitle() {
		ModuleListActivity start = Robolectric.buildActivity(ModuleListActivity.class).setup().get();
		ListView list = start.getListView();
		String[] titles = { "Check-in", "Notifications", "Kids LiveWell" };
		Class<?>[] screens = { CheckinActivity.class, NotificationsActivity.class, KLWSearchActivity.class };
		// The count and order come from res/raw/modules.json, so editing that file changes what
		// this test expects.
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], list.getAdapter().getItem(i));
			list.performItemClick(null, i, i);
			Intent opened = shadowOf(start).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			// Only indices 0 and 1 are launched; KLWSearchActivity is checked by its intent alone.
			if (i < 2) {
				Class<? extends Activity> screen = screens[i].asSubclass(Activity.class);
				TextView title = Robolectric.buildActivity(screen, opened).setup().get().findViewById(R.id.feature_title);
				assertEquals(titles[i], title.getText().toString());
			}
		}
	}
}
