package com.renbera.general;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part: starts the launcher activity under the manifest's application and prints what it lists. */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

	@Test
	public void start() {
		ListAdapter modules = Robolectric.buildActivity(ModuleListActivity.class).setup().get().getListAdapter();
		for (int i = 0; i < modules.getCount(); i++) {
			System.out.println("module: " + modules.getItem(i));
		}
	}
}
