/*
 * Parses the "modules" array of the raw JSON resource into MyModule values once per process, then
 * gives every caller the same list. getInstance builds the single instance under the class lock,
 * the constructor does all reading and parsing, and getModules and getSingleModule only read the
 * list afterwards.
 */
package com.renbera.configuration;

import android.content.Context;

import com.renbera.general.CommonUtilities;
import com.renbera.general.MyModule;
import com.renbera.general.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The app's modules, read once from res/raw/modules.json. */
public class ConfigurationManager {

	private static ConfigurationManager instance;

	private final List<MyModule> modules = new ArrayList<MyModule>();

	private ConfigurationManager(Context context) {
		try (InputStream in = context.getResources().openRawResource(R.raw.modules)) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token.
			String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			JSONArray items = new JSONObject(json).getJSONArray("modules");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// An entry that lacks id, type or title throws JSONException and ends the loop, so
				// modules parsed before it stay and later ones are dropped.
				modules.add(new MyModule(item.getString("id"), item.getString("type"), item.getString("title")));
			}
		} catch (IOException | JSONException e) {
			CommonUtilities.logException(context, e);
		}
	}

	public static synchronized ConfigurationManager getInstance(Context context) {
		if (instance == null) {
			instance = new ConfigurationManager(context.getApplicationContext());
		}
		return instance;
	}

	public List<MyModule> getModules() {
		return modules;
	}

	/** The module with this id, or null. */
	public MyModule getSingleModule(String id) {
		for (MyModule module : modules) {
			// The first match in file order wins.
			if (module.getId().equals(id)) {
				return module;
			}
		}
		return null;
	}

}
