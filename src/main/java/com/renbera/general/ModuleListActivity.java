/*
 * The launch screen. It takes the module list from ConfigurationManager, shows one row per title,
 * and on a tap asks AppSupport for the matching intent.
 */
package com.renbera.general;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renbera.configuration.ConfigurationManager;

import java.util.ArrayList;
import java.util.List;

/** The start: lists the configured modules by title and opens the tapped one. */
public class ModuleListActivity extends ListActivity {

	private List<MyModule> modules;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		modules = ConfigurationManager.getInstance(this).getModules();
		List<String> titles = new ArrayList<String>();
		for (MyModule module : modules) {
			titles.add(module.getTitle());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// A list position is also the index into modules, because the titles were added in the
		// same order.
		startActivity(AppSupport.pairModuleIntent(modules.get(position), this));
	}

}
