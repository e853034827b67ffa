package com.renbera.general;

import android.app.Application;
import android.content.SharedPreferences;

import com.renbera.general.api.model.EndUser;

/**
 * The application: keeps the user's profile in its own preferences file.
 */
public class ApplicationHandler extends Application {

	public static final String NOTIFICATION_SHARED_PREF = "notification_shared_pref";
	public static final String NOTIFICATION_READ_MESSAGES = "notification_read_messages";

	private static final String PROFILE_SHARED_PREF = "profile_shared_pref";

	/**
	 * The saved profile, read afresh. Before the first save the end user id is null and the other
	 * fields are empty.
	 */
	public EndUser getProfile() {
		SharedPreferences pref = getSharedPreferences(PROFILE_SHARED_PREF, MODE_PRIVATE);
		EndUser profile = new EndUser();
		profile.setEndUserId(pref.getString("end_user_id", null));
		profile.setFirstName(pref.getString("first_name", ""));
		profile.setLastName(pref.getString("last_name", ""));
		profile.setEmail(pref.getString("email", ""));
		profile.setPhoneNumber(pref.getString("phone", ""));
		return profile;
	}

	public void saveProfile(EndUser profile) {
		getSharedPreferences(PROFILE_SHARED_PREF, MODE_PRIVATE).edit()
				.putString("end_user_id", profile.getEndUserId())
				.putString("first_name", profile.getFirstName())
				.putString("last_name", profile.getLastName())
				.putString("email", profile.getEmail())
				.putString("phone", profile.getPhoneNumber())
				.commit();
	}

}
