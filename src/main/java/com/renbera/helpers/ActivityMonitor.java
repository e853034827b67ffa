package com.renbera.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Identifies this installation of the app. */
public class ActivityMonitor {

	private static final String PREF_FILE = "activity_monitor";
	private static final String PREF_KEY_IDENTIFIER = "identifier";

	private final Context context;

	public ActivityMonitor(Context context) {
		this.context = context;
	}

	/** A random UUID made on the first call and kept in preferences. */
	public String getIdentifier() {
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		String identifier = pref.getString(PREF_KEY_IDENTIFIER, null);
		if (identifier == null) {
			identifier = UUID.randomUUID().toString();
			pref.edit().putString(PREF_KEY_IDENTIFIER, identifier).commit();
		}
		return identifier;
	}

}
