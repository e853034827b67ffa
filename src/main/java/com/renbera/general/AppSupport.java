/*
 * Maps a configured module's type string to the screen class that shows it, and builds the
 * launching intent. The intent carries the module's title and id under the keys that
 * A3BannerNotificationActivity and BaseModule define.
 */
package com.renbera.general;

import android.app.Activity;
import android.content.Intent;

import com.renbera.modules.checkin.CheckinActivity;
import com.renbera.modules.kidslivewell.KLWSearchActivity;
import com.renbera.modules.notifications.NotificationsActivity;

public class AppSupport {

	/** The intent that opens the module's screen, or null for a type this app lacks. */
	public static Intent pairModuleIntent(MyModule module, Activity activity) {
		Class<?> screen;
		switch (module.getType()) {
		case "checkin":
			screen = CheckinActivity.class;
			break;
		case "notifications":
			screen = NotificationsActivity.class;
			break;
		case "kidslivewell":
			screen = KLWSearchActivity.class;
			break;
		default:
			// The match is case-sensitive, so "Checkin" also lands here.
			return null;
		}
		Intent intent = new Intent(activity, screen);
		intent.putExtra(A3BannerNotificationActivity.MODULE_TITLE_KEY, module.getTitle());
		intent.putExtra(BaseModule.MODULE_ID_KEY, module.getId());
		return intent;
	}

}
