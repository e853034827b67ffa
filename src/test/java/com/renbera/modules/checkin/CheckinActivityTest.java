/*
 * Robolectric tests of the check-in screen, opened with the module intent for id 101 and driven
 * through its views. rows() turns the list into a label string, row() finds a row's view by its
 * label, and type() and pick() act on rows found that way. checkIn() presses the button and reads
 * back the fields recorded under checkins/1 in standIn.data. Which rows exist depends on the
 * profile saved with StandIn.saveProfile and on the campus answer put for CAMPUSES. Pictures come
 * from generated JPEG files with a set EXIF orientation, so scaling and rotation show in the pixel
 * sizes.
 */
package com.renbera.modules.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.R;
import com.renbera.general.StandIn;
import com.renbera.general.api.model.EndUser;
import com.renbera.modules.profile.ProfileActivity;

import host.MediaScanner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The tall screen lets the list lay out every row as a child view; rows() and row() only see
 * children, so a shorter screen could drop lower rows such as Comments from the label string.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CheckinActivityTest {

	/**
	 * Path of the campus list answer; the first test replaces it with a one-campus answer to make
	 * the Campus row go away.
	 */
	private static final String CAMPUSES = "api/setup/campuses/demo";

	@Rule
	public StandIn standIn = new StandIn();

	/** Opens the screen as the start screen does, and waits for the campus answer. */
	private static CheckinActivity open() throws InterruptedException {
		CheckinActivity activity = Robolectric.buildActivity(CheckinActivity.class, StandIn.moduleIntent("101")).setup().get();
		// Returning only once the latest dialog has closed means callers can read rows() at once
		// and see the rows built from the campus answer.
		StandIn.await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return activity;
	}

	/** The labels and titles of the rows, top to bottom. */
	private static String rows(Activity activity) {
		ListView list = activity.findViewById(R.id.checkin_table);
		StringBuilder rows = new StringBuilder();
		// Each row is tried against four label ids in turn: input, spinner, section header, then
		// button. A row with none of them is written as "picture", which the picture tests expect
		// first. Every entry ends in '|', so a list reads like "Your Profile|Add my
		// info|...|Comments|".
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView label = row.findViewById(R.id.edit_table_input_label);
			if (label == null) label = row.findViewById(R.id.edit_table_spinner_label);
			if (label == null) label = row.findViewById(R.id.edit_header_title);
			if (label == null) label = row.findViewById(R.id.edit_table_button);
			rows.append(label == null ? "picture" : label.getText()).append('|');
		}
		return rows.toString();
	}

	/** The row view whose label or title reads text. */
	private static View row(Activity activity, String text) {
		ListView list = activity.findViewById(R.id.checkin_table);
		// The row's position is the index of its label in rows(); split drops the empty piece
		// after the last '|'. A label not present gives index -1, and getChildAt then returns
		// null, which pick() uses to tell that the Add Photo row is gone. With duplicate labels
		// the first row is used.
		return list.getChildAt(Arrays.asList(rows(activity).split("\\|")).indexOf(text));
	}

	private static void type(Activity activity, String label, String text) {
		EditText input = row(activity, label).findViewById(R.id.edit_table_input_field);
		// Focusing before setting the text and clearing focus afterwards makes the edit look like
		// a user entering and leaving the field, so handling tied to focus changes runs as on a
		// device.
		input.requestFocus();
		input.setText(text);
		input.clearFocus();
	}

	private static String message() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as the work posted by a dialog button
		// click, before the next assertion looks at their effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the check-in button and waits for the stand-in's record of the check-in. */
	private Properties checkIn(Activity activity) throws Exception {
		activity.findViewById(R.id.checkin_save_button).performClick();
		// The progress dialog shown while sending is itself an alert dialog, so the wait passes
		// over it and stops at the first other dialog that is showing.
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Your check-in was successful.", message());
		Properties sent = new Properties();
		// Folder 1 is read, so the check-in must be the first one recorded in the test's data
		// folder.
		try (FileReader in = new FileReader(standIn.data.resolve("checkins/1/fields.properties").toFile())) {
			sent.load(in);
		}
		return sent;
	}

	@Test
	public void campusRowOnlyForSeveralCampuses() throws Exception {
		CheckinActivity activity = open();
		assertEquals("Check-in", ((TextView) activity.findViewById(R.id.feature_title)).getText().toString());
		// With the default two-campus answer the Campus row sits between Add Photo and Event;
		// without a saved profile the profile row reads Add my info.
		assertEquals("Your Profile|Add my info|Attendance|Adults|Children|Event Details|Add Photo|Campus|Event|Comments|", rows(activity));
		Spinner spinner = row(activity, "Campus").findViewById(R.id.edit_table_input_spinner);
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("South Campus", spinner.getAdapter().getItem(1).toString());

		// A one-campus answer removes the Campus row, yet the check-in below still sends that
		// campus's id c1 though nothing was chosen.
		standIn.put(CAMPUSES, "{\"result\":{\"items\":[{\"id\":\"c1\",\"title\":\"North Campus\"}]}}");
		assertEquals("Your Profile|Add my info|Attendance|Adults|Children|Event Details|Add Photo|Event|Comments|", rows(open()));
		StandIn.saveProfile("u-1");
		assertEquals("c1", checkIn(open()).getProperty("campus_id"));
	}

	@Test
	public void withoutProfileTheButtonsOpenTheProfileWhichIsShownOnReturn() throws Exception {
		ActivityController<CheckinActivity> controller =
				Robolectric.buildActivity(CheckinActivity.class, StandIn.moduleIntent("101")).setup();
		CheckinActivity activity = controller.get();
		StandIn.await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// No profile is saved, so pressing check-in asks for one instead of sending.
		activity.findViewById(R.id.checkin_save_button).performClick();
		assertEquals("Complete your profile to check-in.", message());
		// The positive button's handler runs through the main looper, so idle() must come before
		// the started profile intent can be read.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent profileIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
		row(activity, "Add my info").findViewById(R.id.edit_table_button).performClick();
		assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		String[] typed = { "Ann", "Lee", "ann@example.org", "555-0100" };
		int[] fields = { R.id.profile_first_name, R.id.profile_last_name, R.id.profile_email, R.id.profile_phone };
		// The profile screen is built from the intent the dialog started, so it runs as if opened
		// from check-in.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
		for (int i = 0; i < 4; i++) {
			((EditText) profile.findViewById(fields[i])).setText(typed[i]);
		}
		profile.findViewById(R.id.profile_save_button).performClick();
		assertTrue(profile.isFinishing());

		// Pausing and resuming returns to the check-in screen, which then shows a row titled with
		// the saved first and last name where Add my info was.
		controller.pause().resume();
		StandIn.await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNotNull(row(activity, "Ann Lee"));

		// a later save keeps the end user id and shows what was saved
		EndUser saved = ((ApplicationHandler) RuntimeEnvironment.getApplication()).getProfile();
		profile = Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
		assertEquals("555-0100", ((EditText) profile.findViewById(R.id.profile_phone)).getText().toString());
		((EditText) profile.findViewById(R.id.profile_last_name)).setText("Park");
		profile.findViewById(R.id.profile_save_button).performClick();
		EndUser again = ((ApplicationHandler) RuntimeEnvironment.getApplication()).getProfile();
		assertEquals(saved.getEndUserId(), again.getEndUserId());
		assertEquals("Park", again.getLastName());
	}

	@Test
	public void checkInSendsEverythingAndRemembersCountsAndCampus() throws Exception {
		// With a profile saved before opening, the name row is there and check-in sends at once.
		StandIn.saveProfile("u-1");
		CheckinActivity activity = open();
		assertNotNull(row(activity, "Ann Lee"));
		type(activity, "Adults", "2");
		type(activity, "Children", "3");
		type(activity, "Event", "Picnic");
		type(activity, "Comments", "Sunny day");
		((Spinner) row(activity, "Campus").findViewById(R.id.edit_table_input_spinner)).setSelection(1);
		idle();
		// Permission and the GPS fix only exist after the screen is open, so the coordinates sent
		// must have been read after opening.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(39.78);
		here.setLongitude(-89.65);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

		Properties sent = checkIn(activity);
		assertEquals("2", sent.getProperty("count_adult"));
		assertEquals("3", sent.getProperty("count_child"));
		assertEquals("Picnic", sent.getProperty("event_name"));
		assertEquals("Sunny day", sent.getProperty("comments"));
		assertEquals("c2", sent.getProperty("campus_id"));
		assertEquals("39.78", sent.getProperty("user_latitude"));
		assertEquals("-89.65", sent.getProperty("user_longitude"));
		assertEquals("Ann", sent.getProperty("first_name"));
		assertEquals("Lee", sent.getProperty("last_name"));
		assertEquals("ann@example.org", sent.getProperty("email"));
		assertEquals("555-0100", sent.getProperty("phone"));
		// The identifier field must equal what ActivityMonitor gives for this activity.
		assertEquals(new com.renbera.helpers.ActivityMonitor(activity).getIdentifier(), sent.getProperty("identifier"));
		// No picture was chosen, so no file part is recorded.
		assertFalse(standIn.data.resolve("checkins/1/file").toFile().exists());
		// Accepting the success dialog closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());

		// A fresh screen shows the adult and child counts and the campus position of the last
		// check-in.
		CheckinActivity reopened = open();
		assertEquals("2", ((EditText) row(reopened, "Adults").findViewById(R.id.edit_table_input_field)).getText().toString());
		assertEquals("3", ((EditText) row(reopened, "Children").findViewById(R.id.edit_table_input_field)).getText().toString());
		assertEquals(1, ((Spinner) row(reopened, "Campus").findViewById(R.id.edit_table_input_spinner)).getSelectedItemPosition());
	}

	@Test
	public void checkInThatCannotBeSentSaysSoAndKeepsTheScreen() throws Exception {
		StandIn.saveProfile("u-1");
		CheckinActivity activity = open();
		// From here on the send is expected to fail: the screen shows the trouble dialog and stays
		// open.
		standIn.after();
		activity.findViewById(R.id.checkin_save_button).performClick();
		StandIn.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("We're having trouble connecting. Please try again later.", message());
		assertFalse(activity.isFinishing());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// a server that takes the upload but never answers
		try (ServerSocket silent = new ServerSocket(8080, 5, InetAddress.getByName("127.0.0.1"))) {
			activity.findViewById(R.id.checkin_save_button).performClick();
			StandIn.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			assertEquals("We're having trouble connecting. Please try again later.", message());
		}
	}

	/** Picks a picture from the gallery through the add-photo button, or the picture shown. */
	private static void pick(CheckinActivity activity, Uri picture) {
		View add = row(activity, "Add Photo");
		(add == null ? activity.findViewById(R.id.checkin_picture) : add.findViewById(R.id.edit_table_button)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		// The gallery's answer is delivered by hand with the picture's Uri as data, and idle()
		// lets the screen load and show it.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
		idle();
	}

	@Test
	public void galleryPictureIsScaledShownSentAndRemovable() throws Exception {
		StandIn.saveProfile("u-1");
		CheckinActivity activity = open();
		pick(activity, Uri.fromFile(picture(ExifInterface.ORIENTATION_NORMAL)));

		// The picture takes a row at the top and Add Photo leaves the list; 1600 by 1200 is halved
		// to 800 by 600, on screen and in the upload.
		assertEquals("picture|Your Profile|Ann Lee|Attendance|Adults|Children|Event Details|Campus|Event|Comments|", rows(activity));
		assertEquals(800, shownPicture(activity).getWidth());
		assertEquals(600, shownPicture(activity).getHeight());
		type(activity, "Adults", "5");

		Properties sent = checkIn(activity);
		assertEquals("5", sent.getProperty("count_adult"));
		// The picture is recorded under the part name file.
		BufferedImage uploaded = ImageIO.read(standIn.data.resolve("checkins/1/file").toFile());
		assertEquals(800, uploaded.getWidth());
		assertEquals(600, uploaded.getHeight());

		activity.findViewById(R.id.checkin_picture).performClick();
		// In the chooser opened from the shown picture, item 2 removes it, which drops the picture
		// row and brings back Add Photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertEquals("Your Profile|Ann Lee|Attendance|Adults|Children|Event Details|Add Photo|Campus|Event|Comments|", rows(activity));
	}

	private static File picture(int orientation) throws IOException {
		// A black 1600 by 1200 JPEG whose EXIF orientation tag is then set, so tests can check
		// both the scaling to 800 wide and the turning of rotated pictures.
		File file = File.createTempFile("picture", ".jpg");
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	private static Bitmap shownPicture(Activity activity) {
		// The cast needs a BitmapDrawable in the view, so this is only called after a picture was
		// shown.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.checkin_picture)).getDrawable()).getBitmap();
	}

	@Test
	public void cameraPictureIsShown() throws Exception {
		// Registers MediaScanner under the MediaStore authority, so MediaStore calls made during
		// this test reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		CheckinActivity activity = open();
		row(activity, "Add Photo").findViewById(R.id.edit_table_button).performClick();
		// Item 1 of the add-photo chooser is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The camera intent names its output file through EXTRA_OUTPUT; the test moves a generated
		// picture there and returns RESULT_OK with no data, as a camera that wrote to that file
		// does.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(ExifInterface.ORIENTATION_NORMAL).renameTo(photo);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		assertTrue(rows(activity).startsWith("picture|"));
		assertEquals(800, shownPicture(activity).getWidth());
	}

	@Test
	public void exifOrientationTurnsThePictureUprightBeforeScaling() throws Exception {
		CheckinActivity activity = open();
		pick(activity, Uri.fromFile(picture(ExifInterface.ORIENTATION_ROTATE_90)));
		// Turned upright, the picture is 1200 wide and 1600 high; scaling to 800 wide gives 1600 ×
		// 800 / 1200 = 1066.67, shown as 1066. Scaling before turning would instead give 800 by
		// 600 turned to 600 by 800.
		assertEquals(800, shownPicture(activity).getWidth());
		assertEquals(1066, shownPicture(activity).getHeight());
	}

	@Test
	public void pictureThatCannotBeOpenedGivesADialogAndNoPictureRow() throws Exception {
		CheckinActivity activity = open();
		pick(activity, Uri.fromFile(picture(ExifInterface.ORIENTATION_NORMAL)));
		// This second pick goes through the shown picture, since the first pick removed Add Photo;
		// the missing file must give the error dialog and also remove the earlier picture's row.
		pick(activity, Uri.fromFile(new File("/nonexistent/picture.jpg")));
		assertEquals("The selected photo couldn't be loaded. Please choose another.", message());
		assertTrue(rows(activity).startsWith("Your Profile|"));
	}
}
