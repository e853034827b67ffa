/*
 * Robolectric tests of the notifications screen for module 102, with the default time zone fixed
 * to America/Chicago and the notification list answer replaced before each test. open() builds the
 * screen and waits until the list has an adapter and one child view per item, so rows can be read
 * by index. The tests check texts, local times, unread dots and arrows, and the dialog a tap
 * opens. They also check the module started from a linked notification, the per-user list used
 * when a profile is saved, and the error when the server never answers.
 */
package com.renbera.modules.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.R;
import com.renbera.general.StandIn;
import com.renbera.modules.checkin.CheckinActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

	@Rule
	public StandIn standIn = new StandIn();

	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		// Formatted times depend on the default zone, so it is fixed here and restored after each
		// test to keep other tests in the same JVM unaffected.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
		// Three notifications: one linked to module 101, one with a null module, and one with no
		// module id and a date that cannot be parsed.
		standIn.put("api/push/retrieve/demo", "{\"items\":["
				+ "{\"id\":\"n1\",\"message\":\"Picnic on Sunday\",\"scheduled_date\":\"2026-12-01 12:30:00\",\"module_id\":\"101\"},"
				+ "{\"id\":\"n2\",\"message\":\"Welcome\",\"scheduled_date\":\"2026-11-20 2:15:00\",\"module_id\":null},"
				+ "{\"id\":\"n3\",\"message\":\"Soon\",\"scheduled_date\":\"next week\"}]}");
	}

	@After
	public void tearDown() throws Exception {
		TimeZone.setDefault(zone);
	}

	/** Opens the screen as the start screen does, and waits for the list. */
	private static ListView open() throws InterruptedException {
		NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class, StandIn.moduleIntent("102")).setup().get();
		ListView list = activity.findViewById(R.id.notifications_table);
		StandIn.await(() -> list.getAdapter() != null);
		// The adapter can be set before its rows exist; waiting for one child per item lets
		// callers use getChildAt for every notification.
		StandIn.await(() -> list.getChildCount() == list.getAdapter().getCount());
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int visibility(View row, int id) {
		return row.findViewById(id).getVisibility();
	}

	@Test
	public void listsMessagesLocalTimesUnreadDotsAndArrowsForLinkedOnes() throws Exception {
		ListView list = open();
		assertEquals(3, list.getChildCount());
		String[] messages = { "Picnic on Sunday", "Welcome", "Soon" };
		// The expected times are the server times taken as UTC and shown six hours behind in
		// Chicago winter time: 12:30 becomes 6:30 AM, and 2:15 becomes 8:15 PM on the day before;
		// the unparsable date gives an empty time.
		String[] times = { "12/01/26, 6:30 AM", "11/19/26, 8:15 PM", "" };
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(messages[i], text(row, R.id.notification_item_text));
			assertEquals(times[i], text(row, R.id.notification_item_time));
			assertEquals(View.VISIBLE, visibility(row, R.id.notification_item_unread));
			// Only the first notification has a module id, and only it shows an arrow.
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, visibility(row, R.id.notification_arrow));
		}
	}

	@Test
	public void tapMarksReadForGoodAndViewOpensTheLinkedModule() throws Exception {
		ListView list = open();
		// Row 1 has no linked module, so its dialog hides the positive button.
		list.getChildAt(1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		dialog.dismiss();

		list.getChildAt(0).performClick();
		// For the linked first row the positive button, run by idle(), opens module 101, the
		// check-in screen, with its title under MODULE_TITLE_KEY.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf((NotificationsActivity) list.getContext()).getNextStartedActivity();
		assertEquals(CheckinActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Check-in", opened.getStringExtra(A3BannerNotificationActivity.MODULE_TITLE_KEY));

		// A new screen shows the two tapped notifications as read, so the read state outlives the
		// activity that showed them; the untouched third still has its dot.
		ListView reopened = open();
		int[] dots = { View.GONE, View.GONE, View.VISIBLE };
		for (int i = 0; i < 3; i++) {
			assertEquals(dots[i], visibility(reopened.getChildAt(i), R.id.notification_item_unread));
		}
	}

	@Test
	public void withAProfileTheUsersOwnNotificationsAreListed() throws Exception {
		StandIn.saveProfile("u-42");
		// With profile u-42 saved, the list comes from the path ending in that user id, and only
		// its one item is shown.
		standIn.put("api/push/retrieve/demo/u-42", "{\"items\":[{\"id\":\"p1\",\"message\":\"Just for you\",\"scheduled_date\":\"2026-12-02 1:00:00\"}]}");
		ListView list = open();
		assertEquals(1, list.getChildCount());
		assertEquals("Just for you", text(list.getChildAt(0), R.id.notification_item_text));
	}

	@Test
	public void aServerThatDoesNotAnswerGivesTheTroubleConnectingDialog() throws Exception {
		standIn.after();
		// The socket must bind 8080, which has to be free here or the constructor throws; it never
		// accepts, so the screen's request gets no answer and must end in the trouble dialog once
		// the progress dialog is gone.
		try (ServerSocket silent = new ServerSocket(8080, 5, InetAddress.getByName("127.0.0.1"))) {
			Robolectric.buildActivity(NotificationsActivity.class, StandIn.moduleIntent("102")).setup();
			StandIn.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			assertEquals("We're having trouble connecting. Please try again later.",
					((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
		}
	}
}
