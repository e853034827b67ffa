/*
 * Shows a check-in form as one ListView whose rows an inner adapter builds, lets the user attach a
 * gallery or camera photo, and posts the form with location and device identifier as a multipart
 * request. onCreate fills a Checkin object from this activity's private preferences. onResume
 * copies the stored profile into it, shows a progress dialog and starts CampusRetriever, whose
 * result in setCampusDropdown decides whether a campus spinner row appears and closes the dialog.
 * Typed values reach the shared Checkin only when a field loses focus, so the check-in button
 * clears focus before performCheckin saves counts and campus and starts CheckinUpdater. Both
 * background tasks report through the shared timedOut flag and the shared progress dialog, which
 * checkinDone reads and closes.
 */
package com.renbera.modules.checkin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.CommonUtilities;
import com.renbera.general.R;
import com.renbera.general.api.adapters.CampusSpinnerAdapter;
import com.renbera.general.api.model.Campus;
import com.renbera.general.api.model.Checkin;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.modules.profile.ProfileActivity;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinActivity extends A3BannerNotificationActivity {

	// Row constants
	private final static int PICTURE_ROW = 0;
	/**
	 * The row constants name positions as laid out when a picture is selected; without one the
	 * picture row is absent and each position shows what the next constant names, e.g. position 1
	 * then shows the profile button of PROFILE_ROW.
	 */
	private final static int PROFILE_HEADER = 1;
	private final static int PROFILE_ROW = 2;
	private final static int ATTENDANCE_HEADER = 3;
	private final static int ADULT_COUNT_ROW = 4;
	private final static int CHILD_COUNT_ROW = 5;
	private final static int EVENT_DETAILS_HEADER = 6;
	private final static int CAMPUS_ROW = 7;
	private final static int EVENT_ROW = 8;
	private final static int COMMENTS_ROW = 9;
	/**
	 * getCount returns ROW_COUNT only when a campus spinner is shown, otherwise one less, so the
	 * last position is COMMENTS_ROW (9) or EVENT_ROW (8).
	 */
	private final static int ROW_COUNT = 10;

	// view type constants
	private final static int VIEW_TYPE_PICTURE = 0;
	private final static int VIEW_TYPE_HEADER = 1;
	private final static int VIEW_TYPE_DATA_ENTRY = 2;
	private final static int VIEW_TYPE_SPINNER = 3;
	private final static int VIEW_TYPE_BUTTON = 4;
	/**
	 * Returned by getViewTypeCount so the ListView keeps a separate recycle pool per type and
	 * getView only receives convertViews inflated from the layout of that same type.
	 */
	private final static int VIEW_TYPE_COUNT = 5;

	// preference keys
	public static final String PREF_KEY_ADULT_COUNT = "adult_count";
	/**
	 * Keys in this activity's private preferences, written by performCheckin and read back in
	 * onCreate and setCampusDropdown to prefill the next check-in.
	 */
	public static final String PREF_KEY_CHILD_COUNT = "child_count";
	public static final String PREF_KEY_CAMPUS_ID = "campus_id";

	// intent request codes
	private static final int GALLERY_REQUEST = 1887;
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture;
	 * results with any other code are ignored there.
	 */
	private static final int CAMERA_REQUEST = 1888;

	/**
	 * Device identifier from ActivityMonitor, sent with each check-in.
	 */
	private String identifier;
	private CheckinAdapter checkinAdapter;
	/**
	 * Photo after rotation and scaling to 800 pixels wide; it is shown in the picture row and
	 * JPEG-encoded for the upload.
	 */
	private Bitmap selectedPicture;
	/**
	 * File URI handed to the camera as EXTRA_OUTPUT; onActivityResult reads the captured photo
	 * back from it, so it must be set before the camera intent starts.
	 */
	private Uri photoUri;
	/**
	 * Set true in onResume once the stored profile has an id; it gates the check-in button and
	 * chooses the profile button's label.
	 */
	private boolean hasProfile;
	private Button checkinButton;
	/**
	 * Drives the row layout in getItemViewType and whether CheckinUpdater attaches the photo; it
	 * is true only while selectedPicture holds a successfully processed image.
	 */
	private boolean isPictureSelected = false;
	/**
	 * Progress dialog shared by the campus load and the check-in upload; each show replaces the
	 * reference, and setCampusDropdown and checkinDone dismiss whichever one is current.
	 */
	private ProgressDialog dialog;

	/**
	 * Written by either background task on its worker thread and read by checkinDone after
	 * CheckinUpdater finishes; each task resets it to false when it starts.
	 */
	private boolean timedOut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_activity);
		
		Bundle bundle = getIntent().getExtras();	
		TextView titleView = (TextView) findViewById(R.id.feature_title);
		// The launching intent must carry extras holding the module title under MODULE_TITLE_KEY.
		titleView.setText(bundle.getString(MODULE_TITLE_KEY));
		
		// get device identifier
		ActivityMonitor monitor = new ActivityMonitor(this);
		identifier = monitor.getIdentifier();

		// prefill data
		Checkin checkinData = new Checkin();
		// getPreferences reads storage private to this activity, so these values come only from
		// earlier check-ins on this screen; missing keys give empty strings, which the rows show
		// as blank fields.
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
		checkinData.setAdultCount(sharedPref.getString(PREF_KEY_ADULT_COUNT, ""));
		checkinData.setChildCount(sharedPref.getString(PREF_KEY_CHILD_COUNT, ""));
		checkinData.setCampusId(sharedPref.getString(PREF_KEY_CAMPUS_ID, ""));
		
		// stock adapter
		checkinAdapter = new CheckinAdapter(this, R.id.checkin_table, new ArrayList<Object>());
		// The empty list passed to the adapter is never filled: getCount, getItemViewType and
		// getView are overridden and build every row from checkinData and the adapter's fields.
		checkinAdapter.checkinData = checkinData;

		// bind adapter to view
		ListView checkinList = (ListView)findViewById(R.id.checkin_table);
		// Lets the EditText and Spinner inside rows take focus instead of the list rows
		// themselves.
		checkinList.setItemsCanFocus(true);
		checkinList.setAdapter(checkinAdapter);
		checkinList.setDivider(null);
	    // Any touch on the list hides the keyboard and clears focus, which saves the focused
	    // field; returning false leaves the touch to the list so scrolling still works.
	    checkinList.setOnTouchListener(new View.OnTouchListener() {
	    	public boolean onTouch(View v, MotionEvent event) {
	    		hideKeyboard();
	    		return false;
	    	}
	    });
		
		// determine whether or not profile has been filled out
		hasProfile = false;

		// check-in button
		checkinButton = (Button)findViewById(R.id.checkin_save_button);
	
		checkinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Clearing focus first fires the focused field's focus listener, which copies its
				// text into checkinData; without this the last typed value would be missing from
				// the upload.
				hideKeyboard();
				
				// Without a profile the user is sent to ProfileActivity; coming back reruns
				// onResume, which checks the profile again.
				if(hasProfile) {
					
					performCheckin(checkinAdapter.checkinData);
					
				} else {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("Complete your profile to check-in.");
					builder.setCancelable(true);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Intent profileIntent = new Intent(context, ProfileActivity.class);
									startActivity(profileIntent);
								}
							});
					AlertDialog alert = builder.create();
					alert.show();			
					
				}
				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// determine profile status every time we resume
		dialog = ProgressDialog.show(this, "", "Loading...", true, false);

		// The dialog shown above can't be cancelled and stays until setCampusDropdown runs after
		// the campus load started below. A profile counts as complete when its end-user id is
		// non-null and non-empty; its name, email and phone are then copied into checkinData for
		// the upload.
		EndUser profile = ((ApplicationHandler) getApplication()).getProfile();
		if (profile.getEndUserId() != null && !profile.getEndUserId().equalsIgnoreCase("")) {
			hasProfile = true;
			
			Checkin data = checkinAdapter.checkinData;
			data.setFirstName(profile.getFirstName());
			data.setLastName(profile.getLastName());
			data.setEmailAddress(profile.getEmail());
			data.setPhoneNumber(profile.getPhoneNumber());
			
			// Label for the profile button row, first and last name joined by one space; the
			// button shows it only while hasProfile is true.
			checkinAdapter.profileName = data.getFirstName() + " " + data.getLastName();
			checkinAdapter.notifyDataSetChanged();
		}
	
		// Runs on every resume, so campuses are reloaded each time the screen returns from the
		// profile, gallery or camera screens.
		retrieveCampuses();
		
	}

	@Override
	protected void onDestroy() {
		// a campus load that ends after a rotation then leaves this gone window alone
		dialog.dismiss();
		super.onDestroy();
	}
	
	private void retrieveCampuses() {
		// get the list of campuses for this org
		CampusRetriever campusRetriever = new CampusRetriever(this);
		// The task's parsed list arrives in setCampusDropdown on the UI thread.
		campusRetriever.execute();
	}
	
	private void performCheckin(Checkin data) {
	
		// remember data entry here for next time
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
		// Counts and campus id are committed for prefilling the next check-in before the upload
		// starts, so they are kept even if the upload fails.
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(PREF_KEY_ADULT_COUNT, data.getAdultCount());
		editor.putString(PREF_KEY_CHILD_COUNT, data.getChildCount());
		editor.putString(PREF_KEY_CAMPUS_ID, data.getCampusId());

		// A null result, when no provider, permission or last fix is available, leaves latitude
		// and longitude unset, and CheckinUpdater then omits both fields.
		LatLng location = getCurrentLocation();
		if (location != null) {
			data.setLatitude(String.valueOf(location.latitude));
			data.setLongitude(String.valueOf(location.longitude));
		}
		data.setDeviceIdentifier(identifier);

		editor.commit();

		// re-show the progress dialog
		dialog = ProgressDialog.show(this, "", "Loading...", true, false);

		// perform update process in background
		CheckinUpdater updater = new CheckinUpdater(data, getApplicationContext());
		// The task runs off the UI thread and ends in checkinDone, which dismisses the dialog
		// shown just above.
		updater.execute();

	}
	
	/**
	 * which is the index of the tapped item: 0 opens the gallery, 1 the camera, 2 removes a
	 * selected picture, 3 closes. The add-photo menu built in getView has Cancel at index 2, which
	 * lands in the remove branch and, with no picture selected, only dismisses the dialog.
	 */
	private void handlePictureOptions(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			// select from gallery
			Intent gallery = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(gallery, GALLERY_REQUEST);
			break;
		case 1:
			// take picture
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			try {
				// The capture goes to a new temporary JPEG in the app's external cache directory,
				// and its file URI is kept in photoUri for onActivityResult.
				File tempImage = File.createTempFile("temp", ".jpg", getExternalCacheDir());
				photoUri = Uri.fromFile(tempImage);
			} catch (Exception e) {
				CommonUtilities.logException(this, e);
				// without a file the camera would write nowhere, or over an earlier picture
				break;
			}
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(cameraIntent, CAMERA_REQUEST);
			break;
		case 2:
			// remove image
			if (isPictureSelected) {
				removePicture();	
			}
			dialog.dismiss();
			break;
		case 3:
			// cancel
			dialog.dismiss();
			break;
		default:
			break;
		}		
	}
	
	/**
	 * Clearing isPictureSelected changes the layout in getItemViewType: the picture row disappears
	 * and the add-photo button row returns.
	 */
	private void removePicture() {
		
		// remove the selected image
		isPictureSelected = false;
		selectedPicture = null;

		// reset the placeholder image
		ImageView photo = (ImageView) findViewById(R.id.checkin_picture);
		photo.setImageDrawable(getResources().getDrawable(R.drawable.checkin_profile_placeholder));

		checkinAdapter.notifyDataSetChanged();
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results and other request codes leave the current picture untouched.
		if (resultCode == RESULT_OK && (requestCode == GALLERY_REQUEST || requestCode == CAMERA_REQUEST)) {

			// Cleared up front so that any exception below leaves no picture and the check after
			// the catch sets isPictureSelected to false.
			selectedPicture = null;

			try {

				Uri imageUri;
				Bitmap bitMap;
				
				if (requestCode == GALLERY_REQUEST) {

					// A gallery pick returns a content URI; a stream that can't be decoded gives a
					// null bitmap, which throws at getWidth below and ends in the error dialog.
					imageUri = data.getData();

					InputStream is = getContentResolver().openInputStream(imageUri);
					bitMap = BitmapFactory.decodeStream(is);
					is.close();
				
				} else {
					
					imageUri = photoUri;					
					// The camera wrote its file to photoUri, set in handlePictureOptions before
					// the capture started.
					bitMap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
					
				}

				//determine the correct orientation for the bitmap
				Matrix matrix = new Matrix();
				
				String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};
				// For content URIs the media store gives the rotation in degrees directly. When
				// the resolver returns no cursor, as the code expects for the camera's file URI,
				// the EXIF tag of the file at the URI's path maps to 90, 180 or 270 degrees, and
				// any other tag leaves the matrix unrotated.
				Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
				if(cursor != null) {
					//most likely gallery source
					cursor.moveToFirst();
					int orientationColumnIndex = cursor.getColumnIndex(filePathColumn[1]);
					int orientationDegrees = cursor.getInt(orientationColumnIndex);
	                matrix.postRotate(orientationDegrees);   
	                cursor.close();
				} else {
					//most likely camera source
					String picturePath = imageUri.getPath();
					if(picturePath != null) {
						ExifInterface exif = new ExifInterface(picturePath);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                        	matrix.postRotate(90);
                        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                        	matrix.postRotate(180);
                        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                        	matrix.postRotate(270);
					}
					
				}
				// Applies the rotation by copying the bitmap through the matrix; a 90 or 270
				// degree turn swaps width and height, e.g. 1600x1200 becomes 1200x1600.
				bitMap = Bitmap.createBitmap(bitMap, 0, 0, bitMap.getWidth(), bitMap.getHeight(), matrix, true);
				
				// Resize the image so we don't loose too much quality, but also don't upload a huge picture...
				double aspectRatio = (double) bitMap.getHeight()/bitMap.getWidth();
				// Width is fixed at 800 pixels and height keeps the aspect ratio: 1200x1600 gives
				// ratio 1.333 and height 1066 after truncation, 1600x1200 gives 800x600, and
				// images narrower than 800 are enlarged.
				int scaledHeight = (int)(800 * aspectRatio);
				selectedPicture = Bitmap.createScaledBitmap(bitMap, 800, scaledHeight, true);
				
			} catch (Exception e) {
				
				CommonUtilities.logException(this, e);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("The selected photo couldn't be loaded. Please choose another.");
				builder.setCancelable(true);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();				
			
			}
			

			// A picture counts as selected only when decoding, rotating and scaling all succeeded;
			// a failed load also drops the earlier picture.
			if (selectedPicture != null) {
				isPictureSelected = true;
			} else {
				isPictureSelected = false;
			}

			// Rebuilds the rows so the picture row and the order of the other rows follow the new
			// isPictureSelected.
			checkinAdapter.notifyDataSetChanged();
		}

		
	
	}
	
	/**
	 * Runs on the UI thread from CheckinUpdater.onPostExecute.
	 */
	private void checkinDone() {
		
		// dismiss dialog
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		
		// be sure to dismiss the keyboard if it's currently
		// being shown
		this.hideKeyboard();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (timedOut) {
			// nothing was sent, so the screen stays open for another try
			builder.setMessage("We're having trouble connecting. Please try again later.");
			builder.setCancelable(true);
			builder.create().show();
			return;
		}
		// Success is acknowledged with a dialog that can't be cancelled, so the only way out is
		// OK, which also finishes the activity.
		builder.setMessage("Your check-in was successful.");
		builder.setCancelable(false);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						CheckinActivity.this.finish();
					}
				});
		
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Besides hiding the soft keyboard, clearing the focused view's focus fires its focus
	 * listener, which is how the row EditTexts store their text in checkinData; with nothing
	 * focused it does nothing.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			View focus = getCurrentFocus();
			if(focus != null) {
				imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				focus.clearFocus();
			}
	}
	
    /**
     * Returns the last known fix of the best provider, or null when no provider is found, the
     * location permission is missing or no fix exists. Empty Criteria with enabledOnly false lets
     * getBestProvider pick even a disabled provider. A null fix makes the read below throw a
     * NullPointerException, which is caught to give the null result.
     */
    private LatLng getCurrentLocation() {

    	LatLng latLng = null;

    	// get current location
    	LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    	Criteria criteria = new Criteria();
    	String bestProvider = locationManager.getBestProvider(criteria, false);

    	if (bestProvider != null) {
    		try {
				Location location = locationManager.getLastKnownLocation(bestProvider);
				try {
					latLng = new LatLng(location.getLatitude(), location.getLongitude());
				} catch (NullPointerException e) {
					CommonUtilities.logException(this, e);
				}
    		} catch(SecurityException se) {
    			CommonUtilities.logException(this, se);
    		} catch (Exception e) {
    			CommonUtilities.logException(this, e);
    		}
    	}

    	return latLng;

    }
	
	/**
	 * Called by CampusRetriever.onPostExecute with whatever was parsed, possibly an empty list
	 * after a network or parse error. With no campuses the campus row is dropped and checkinData
	 * keeps its campus id unchanged; with exactly one it is chosen and its id stored without a
	 * spinner; with two or more the spinner row appears and the saved id is passed on for
	 * preselection.
	 */
	private void setCampusDropdown(ArrayList<Campus> campuses) {
		
		// determine how to drive campus/event
		switch (campuses.size()) {
		case 0:
			checkinAdapter.selectedCampus = null;
			checkinAdapter.hasCampuses = false;
			break;
		case 1:
			checkinAdapter.selectedCampus = campuses.get(0);
			checkinAdapter.checkinData.setCampusId(checkinAdapter.selectedCampus.getCampusId());
			checkinAdapter.hasCampuses = false;
			break;
		default:
			checkinAdapter.hasCampuses = true;
			checkinAdapter.campuses = campuses; // this will show the dropdown
	
			// prefill campus data
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			String campusId = sharedPref.getString(PREF_KEY_CAMPUS_ID, "");
			checkinAdapter.prefillCampus = campusId;

			break;
		}

		// Closes the progress dialog opened in onResume, whatever the outcome of the load.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		checkinAdapter.notifyDataSetChanged();
	
	}
	
	/**
	 * Builds each row on demand from checkinData, hasCampuses and the activity's
	 * isPictureSelected; the activity sets the public fields directly and calls
	 * notifyDataSetChanged to rebuild.
	 */
	public class CheckinAdapter extends ArrayAdapter<Object> {

		private LayoutInflater inflater;
		public ArrayList<Campus> campuses;
		/**
		 * True only with two or more campuses; it adds the spinner row and moves the event and
		 * comments fields down one position.
		 */
		public boolean hasCampuses = false;
		public Campus selectedCampus;
		/**
		 * Campus id saved in preferences, used to preselect the spinner when checkinData has no
		 * campus id.
		 */
		public String prefillCampus;
		public Checkin checkinData;
		/**
		 * Shown on the profile button only while hasProfile is true; onResume replaces it with the
		 * profile's name.
		 */
		public String profileName = "Add my info";

		public CheckinAdapter(Context context, int textViewResourceId, ArrayList<Object> objects) {

			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {

			// this allows us to not show the spinner/campus row when we don't
			// have any choices for them
			if (hasCampuses) {
				return ROW_COUNT;
			} else {
				return ROW_COUNT - 1;
			}

		}

		@Override
		public int getViewTypeCount() {
			return VIEW_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int rowNumber) {

			// Without a picture and with campuses, positions 0 to 9 give: profile title, profile
			// button, attendance title, adult count, child count, details title, add-photo button,
			// campus spinner, event name, comments. With a picture, position 0 is the picture and
			// the add-photo button is gone.
			int viewType = 0;

			switch (rowNumber) {
			case PICTURE_ROW:
				if(!isPictureSelected) {
					viewType = VIEW_TYPE_HEADER;
				} else {
					viewType = VIEW_TYPE_PICTURE;
				}
				break;
			case PROFILE_HEADER:
				if(!isPictureSelected) {
					viewType = VIEW_TYPE_BUTTON;
				} else {
					viewType = VIEW_TYPE_HEADER;
				}				
				break;
			case PROFILE_ROW:
				if(!isPictureSelected) {
					viewType = VIEW_TYPE_HEADER;
				} else {
					viewType = VIEW_TYPE_BUTTON;
				}				
				break;
			case ATTENDANCE_HEADER:
				if(!isPictureSelected) {
					viewType = VIEW_TYPE_DATA_ENTRY;
				} else {
					viewType = VIEW_TYPE_HEADER;
				}				
				break;
			case ADULT_COUNT_ROW:
				viewType = VIEW_TYPE_DATA_ENTRY;
				break;
			case CHILD_COUNT_ROW:
				if(isPictureSelected) {
					viewType = VIEW_TYPE_DATA_ENTRY;
				} else {
					viewType = VIEW_TYPE_HEADER;
				}								
				break;
			case EVENT_DETAILS_HEADER:
				if(!isPictureSelected) {
					viewType = VIEW_TYPE_BUTTON;
				} else {
					viewType = VIEW_TYPE_HEADER;
				}								
				break;
			case CAMPUS_ROW:
				if (hasCampuses) {
					viewType = VIEW_TYPE_SPINNER;
				} else {
					viewType = VIEW_TYPE_DATA_ENTRY;
				}
				break;
			case EVENT_ROW:
				viewType = VIEW_TYPE_DATA_ENTRY;
				break;
			case COMMENTS_ROW:
				viewType = VIEW_TYPE_DATA_ENTRY;
				break;
			}

			return viewType;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row;

			// The view type picks the layout to inflate or reuse, and the position then picks the
			// content; recycled rows keep old text, filters and listeners, so the branches set
			// them again on every call.
			int rowType = getItemViewType(position);

			switch (rowType) {
			case VIEW_TYPE_HEADER:
				HeaderViewHolder headerHolder;
				if (convertView == null) {
					row = inflater.inflate(R.layout.edit_table_header, parent, false);
					headerHolder = new HeaderViewHolder();
					headerHolder.title = (TextView)row.findViewById(R.id.edit_header_title);
					row.setTag(headerHolder);
				} else {
					row = convertView;
					headerHolder = (HeaderViewHolder)row.getTag();
				}
				// Header titles by position: 0 or 1 show the profile title, 2 or 3 the attendance
				// title, 5 or 6 the details title, depending on whether the picture row is
				// present.
				switch (position) {
				case PICTURE_ROW:
				case PROFILE_HEADER:
					headerHolder.title.setText(R.string.checkin_profile_header);
					break;
				case PROFILE_ROW:
				case ATTENDANCE_HEADER:
					headerHolder.title.setText(R.string.checkin_attendance_header);
					break;
				case CHILD_COUNT_ROW:
				case EVENT_DETAILS_HEADER:
					headerHolder.title.setText(R.string.checkin_detail_header);
					break;
				}
				break;
			case VIEW_TYPE_DATA_ENTRY:
				InputViewHolder inputHolder;
				if (convertView == null) {
					row = inflater.inflate(R.layout.edit_table_input_row, parent, false);
					inputHolder = new InputViewHolder();
					inputHolder.label = (TextView) row.findViewById(R.id.edit_table_input_label);
					inputHolder.input = (EditText) row.findViewById(R.id.edit_table_input_field);	
					row.setTag(inputHolder);
				} else {
					row = convertView;
					inputHolder = (InputViewHolder)row.getTag();
				}
				
				// The divider under a field is shown after the adult count and the event name, and
				// hidden after the child count and the comments.
				View divider = row.findViewById(R.id.edit_table_input_divider);

				switch (position) {
				// Without a picture, position 3 is the adult count.
				case ATTENDANCE_HEADER:
					inputHolder.label.setText(R.string.checkin_adult_count_label);
					divider.setVisibility(View.VISIBLE);
					
					// set value
					if(checkinData != null && checkinData.getAdultCount() != null &&
							!(checkinData.getAdultCount().equalsIgnoreCase(""))) {
						inputHolder.input.setText(checkinData.getAdultCount());						
					} else {
						inputHolder.input.setText("");
					}

					// configure save functionality
					inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    		public void onFocusChange(View v, boolean hasFocus) {
			    			if(!hasFocus) {
			    				EditText fieldInput = (EditText)v;
			    				checkinAdapter.checkinData.setAdultCount(fieldInput.getText().toString());
			    			}
			    		}
			    	});
			    
					// max of 2 digits
					inputHolder.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
					// Number input with the two-character filter keeps counts to at most two
					// digits.
					inputHolder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
					inputHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					
					break;
				case ADULT_COUNT_ROW:
					// Position 4 holds the child count without a picture and the adult count with
					// one; the listener checks isPictureSelected when focus leaves, so it stores
					// into whichever count the row shows at that moment.
					if(!isPictureSelected) {
						inputHolder.label.setText(R.string.checkin_child_count_label);
						divider.setVisibility(View.GONE);
						// set value
						if(checkinData != null && checkinData.getChildCount() != null &&
								!(checkinData.getChildCount().equalsIgnoreCase(""))) {
							inputHolder.input.setText(checkinData.getChildCount());						
						} else {
							inputHolder.input.setText("");
						}
	
						// configure save functionality
						inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				    		public void onFocusChange(View v, boolean hasFocus) {
				    			if(!hasFocus) {
				    				EditText fieldInput = (EditText)v;
				    				if(isPictureSelected) { // profile picture in top row
				    					checkinAdapter.checkinData.setAdultCount(fieldInput.getText().toString());
				    				} else {
				    					checkinAdapter.checkinData.setChildCount(fieldInput.getText().toString());
				    				}
				    			}
				    		}
				    	});
				    
						inputHolder.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
						inputHolder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
						inputHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					} else {
						inputHolder.label.setText(R.string.checkin_adult_count_label);
						divider.setVisibility(View.VISIBLE);
						// set value
						if(checkinData != null && checkinData.getAdultCount() != null &&
								!(checkinData.getAdultCount().equalsIgnoreCase(""))) {
							inputHolder.input.setText(checkinData.getAdultCount());						
						} else {
							inputHolder.input.setText("");
						}
	
						// configure save functionality
						inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				    		public void onFocusChange(View v, boolean hasFocus) {
				    			if(!hasFocus) {
				    				EditText fieldInput = (EditText)v;
				    				if(isPictureSelected) { // profile picture in top row
				    					checkinAdapter.checkinData.setAdultCount(fieldInput.getText().toString());
				    				} else {
				    					checkinAdapter.checkinData.setChildCount(fieldInput.getText().toString());
				    				}
				    			}
				    		}
				    	});
				    
						inputHolder.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
						inputHolder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
						inputHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);						
					}
					break;
				case CHILD_COUNT_ROW:
					inputHolder.label.setText(R.string.checkin_child_count_label);
					divider.setVisibility(View.GONE);

					// set value
					if(checkinData != null && checkinData.getChildCount() != null &&
							!(checkinData.getChildCount().equalsIgnoreCase(""))) {
						inputHolder.input.setText(checkinData.getChildCount());						
					} else {
						inputHolder.input.setText("");
					}

					// configure save functionality
					inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    		public void onFocusChange(View v, boolean hasFocus) {
			    			if(!hasFocus) {
			    				EditText fieldInput = (EditText)v;
			    				checkinAdapter.checkinData.setChildCount(fieldInput.getText().toString());
			    			}
			    		}
			    	});

					inputHolder.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
					inputHolder.input.setInputType(InputType.TYPE_CLASS_NUMBER);
					inputHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					break;
				case CAMPUS_ROW:
					// Position 7 is a text field only when there is no spinner, so here it holds
					// the event name.
					inputHolder.label.setText(R.string.checkin_event_label);
					divider.setVisibility(View.VISIBLE);

					// set value
					if(checkinData != null && checkinData.getEventName() != null &&
							!(checkinData.getEventName().equalsIgnoreCase(""))) {
						inputHolder.input.setText(checkinData.getEventName());						
					} else {
						inputHolder.input.setText("");
					}

					// configure event name field
					inputHolder.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(26) });
					inputHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);
					inputHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				
					// configure save functionality
					inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    		public void onFocusChange(View v, boolean hasFocus) {
			    			if(!hasFocus) {
			    				EditText fieldInput = (EditText)v;
			    				checkinAdapter.checkinData.setEventName(fieldInput.getText().toString());
			    			}
			    		}
			    	});
				    
					break;
				case EVENT_ROW:
					// Position 8 is the event name after a spinner row, otherwise it is the last
					// row and holds the comments.
					if(hasCampuses) {
						// event name field
						inputHolder.label.setText(R.string.checkin_event_label);
						divider.setVisibility(View.VISIBLE);

						// set value
						if(checkinData != null && checkinData.getEventName() != null &&
								!(checkinData.getEventName().equalsIgnoreCase(""))) {
							inputHolder.input.setText(checkinData.getEventName());						
						} else {
							inputHolder.input.setText("");
						}

						// configure event name field
						inputHolder.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(26) });
						inputHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);
						inputHolder.input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
					
						// configure save functionality
						inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				    		public void onFocusChange(View v, boolean hasFocus) {
				    			if(!hasFocus) {
				    				EditText fieldInput = (EditText)v;
				    				checkinAdapter.checkinData.setEventName(fieldInput.getText().toString());
				    			}
				    		}
				    	});						
					} else {
						// there is no campus, probably the only row we need will be the comments field
						inputHolder.label.setText(R.string.checkin_comments_label);
						divider.setVisibility(View.GONE);

						// set value
						if(checkinData != null && checkinData.getComments() != null &&
								!(checkinData.getComments().equalsIgnoreCase(""))) {
							inputHolder.input.setText(checkinData.getComments());						
						} else {
							inputHolder.input.setText("");
						}

						// configure comments field
						inputHolder.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(150) });
						inputHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);
						// IME_ACTION_DONE marks the comments as the last field, while the other
						// fields use Next.
						inputHolder.input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
						// configure save functionality
						inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				    		public void onFocusChange(View v, boolean hasFocus) {
				    			if(!hasFocus) {
				    				EditText fieldInput = (EditText)v;
				    				checkinAdapter.checkinData.setComments(fieldInput.getText().toString());
				    			}
				    		}
				    	});
					}
					break;
				case COMMENTS_ROW:
					// comments field
					inputHolder.label.setText(R.string.checkin_comments_label);
					divider.setVisibility(View.GONE);

					// set value
					if(checkinData != null && checkinData.getComments() != null &&
							!(checkinData.getComments().equalsIgnoreCase(""))) {
						inputHolder.input.setText(checkinData.getComments());						
					} else {
						inputHolder.input.setText("");
					}

					// configure comments field
					inputHolder.input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(150) });
					inputHolder.input.setInputType(InputType.TYPE_CLASS_TEXT);
					inputHolder.input.setImeOptions(EditorInfo.IME_ACTION_DONE);
	
					// configure save functionality
					inputHolder.input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    		public void onFocusChange(View v, boolean hasFocus) {
			    			if(!hasFocus) {
			    				EditText fieldInput = (EditText)v;
			    				checkinAdapter.checkinData.setComments(fieldInput.getText().toString());
			    			}
			    		}
			    	});

					break;
				}
				break;
			case VIEW_TYPE_SPINNER:
				SpinnerViewHolder spinnerHolder;
				if (convertView == null) {
					row = inflater.inflate(R.layout.edit_table_input_spinner_row, parent, false);
					spinnerHolder = new SpinnerViewHolder();
					spinnerHolder.label = (TextView) row.findViewById(R.id.edit_table_spinner_label);
					spinnerHolder.input = (Spinner) row.findViewById(R.id.edit_table_input_spinner);
					row.setTag(spinnerHolder);
				} else {
					row = convertView;					
					spinnerHolder = (SpinnerViewHolder)row.getTag();
				}

				spinnerHolder.label.setText(R.string.checkin_campus_label);

				// A new CampusSpinnerAdapter is built on each bind from the current campuses list,
				// which setCampusDropdown fills before hasCampuses lets this view type occur.
				CampusSpinnerAdapter campusAdapter = new CampusSpinnerAdapter(context, campuses);
				spinnerHolder.input.setAdapter(campusAdapter);

				// determine campus id
				String campusMatch = "";
				// The id already in checkinData wins over the saved preference; an empty match or
				// no match leaves the spinner at the adapter's default selection.
				if(checkinData != null && checkinData.getCampusId() != null &&
						!(checkinData.getCampusId().equalsIgnoreCase(""))) {
					campusMatch = checkinData.getCampusId();
				} else {
					campusMatch = prefillCampus;
				}
					
				// set spinner selection to appropriate campus
				if (!campusMatch.equalsIgnoreCase("")) {
					// loop through and set appropriately
					for (Campus campus : campuses) {
						// Ids are compared ignoring case, and the first match wins.
						if (campus.getCampusId().equalsIgnoreCase(campusMatch)) {
							spinnerHolder.input.setSelection(campuses.indexOf(campus));
							break;
						}
					}
				}

		    	// dismiss the keyboard when the spinner is touched
		    	spinnerHolder.input.setOnTouchListener(new View.OnTouchListener() {
			    	public boolean onTouch(View v, MotionEvent event) {
			    		hideKeyboard();
			    		return false;
			    	}
			    });
		    	
				// Each selection writes the chosen campus id into checkinData and sets the shown
				// text to size 20.
				spinnerHolder.input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
						((TextView)adapter.getChildAt(0)).setTextSize(20);
						Campus selectedCampus = campuses.get(position);
						checkinData.setCampusId(selectedCampus.getCampusId());
					}					
					public void onNothingSelected(AdapterView<?> parent) { }
				});
				
				break;
			case VIEW_TYPE_PICTURE:
				if (convertView == null) {
					row = inflater.inflate(R.layout.checkin_picture_row, parent, false);
				} else {
					row = convertView;
				}

				// The layout's placeholder stays unless a picture exists; the bitmap is cropped to
				// fill the image view.
				ImageView checkinPicture = (ImageView) row.findViewById(R.id.checkin_picture);

				if (selectedPicture != null) {
					checkinPicture.setImageBitmap(selectedPicture);
					checkinPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}

				// Tapping the picture offers all four options in the order handlePictureOptions
				// expects.
				checkinPicture.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						hideKeyboard();

						final String[] options = { "Select from gallery", "Take picture", "Remove Picture", "Cancel" };

						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("Change or remove your check-in picture")
						.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								handlePictureOptions(dialog, which);
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});

				break;
			case VIEW_TYPE_BUTTON:
				ButtonViewHolder buttonViewHolder;
				if (convertView == null) {
					row = inflater.inflate(R.layout.edit_table_button_row, parent, false);
					buttonViewHolder = new ButtonViewHolder();
					buttonViewHolder.actionButton = (Button) row.findViewById(R.id.edit_table_button);
					row.setTag(buttonViewHolder);
				} else {
					row = convertView;
					buttonViewHolder = (ButtonViewHolder)row.getTag();
				}

				View buttonDivider = row.findViewById(R.id.edit_table_button_divider);

				// fixed row height for button rows
				ViewGroup.LayoutParams params = row.getLayoutParams();
				// Button rows are fixed at 40 density-independent pixels converted for the current
				// screen, e.g. 80 pixels at a density of 2.0.
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
				row.setLayoutParams(params);

				// format related on position
				switch (position) {
				// Without a picture the profile button is at position 1 (PROFILE_HEADER), with one
				// at position 2 (PROFILE_ROW), so both cases build the same button.
				case PROFILE_HEADER:
				case PROFILE_ROW:
					// add profile name behavior if we have info
					buttonDivider.setVisibility(View.GONE);
					if(hasProfile) {
						buttonViewHolder.actionButton.setText(profileName);
					} else {
						buttonViewHolder.actionButton.setText(R.string.checkin_profile_button);
					}
					buttonViewHolder.actionButton.setTextColor(Color.BLACK);
					buttonViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent profileIntent = new Intent(context, ProfileActivity.class);
							startActivity(profileIntent);
						}
					});
					break;
				// Position 6 is a button only when no picture is selected, so this add-photo
				// button exists only before a picture is chosen.
				case EVENT_DETAILS_HEADER:
					buttonDivider.setVisibility(View.VISIBLE);
					buttonViewHolder.actionButton.setText(R.string.checkin_add_photo_button);
					buttonViewHolder.actionButton.setTextColor(Color.BLACK);
					buttonViewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							hideKeyboard();

							final String[] options;

							if (isPictureSelected) {
								options = new String[4];
							} else {
								options = new String[3];
							}

							options[0] = "Select from gallery";
							options[1] = "Take picture";
							options[2] = "Cancel";

							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("Add a picture to your check-in")
							.setItems(options, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									handlePictureOptions(dialog, which);
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
					break;
				}
				break;
			default:
				row = new View(context);
			}

			return row;
		}

	}
	
	/**
	 * Downloads the campus list for this app id from the setup API and hands the parsed list to
	 * setCampusDropdown on the UI thread.
	 */
	private class CampusRetriever extends AsyncTask<String, Void, String> {

		String DEFAULT_ENCODING = "UTF-8";
		URL url;
		Context context;

		ArrayList<Campus> retrievedCampuses = new ArrayList<Campus>();

		public CampusRetriever(Context context) {
			try {

				// base url for the api
				String baseUrl = CommonUtilities.getBaseUrl(context);
				// The request URL is the configured base URL followed by api/setup/campuses/ and
				// the appID string resource.
				url = new URL(baseUrl + "api/setup/campuses/" + context.getString(R.string.appID));
				
				// set state
				this.context = context;
				
			} catch (MalformedURLException e) {
				CommonUtilities.logException(context, e);
			}

		}

		@Override
		protected String doInBackground(String... args) {
			
			String response = null;

			// Reset before the request so a timeout left by an earlier task does not carry over.
			timedOut = false;
			// 10000 milliseconds, ten seconds, for connecting and for each read.
			int timeout = 10000;

			try {

				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
				InputStream in = new BufferedInputStream(urlConnection
						.getInputStream());

				try {
					// The whole body is read line by line into one string, each line ending in a
					// newline, which JSONObject parses below.
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, DEFAULT_ENCODING), 8);
					StringBuilder sb = new StringBuilder();
					String line = "";
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
					response = sb.toString();
				} catch (IOException e) {
					CommonUtilities.logException(context, e);
				} finally {
					in.close();
				}

			} catch (SocketTimeoutException e) {
				// A timeout leaves response null, so the campus list stays empty.
				timedOut = true;
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
			}

			if (response != null) {
				
				try {
					// Expected shape: an object with result.items, an array whose entries carry id
					// and title strings; a parse error part-way through keeps the campuses added
					// before it.
					JSONObject responseObject = new JSONObject(response);
					JSONObject result = responseObject.getJSONObject("result");

					if (result != null) {
						JSONArray campuses = result.getJSONArray("items");

						for (int i = 0; i < campuses.length(); i++) {

							JSONObject campus = campuses.getJSONObject(i);
								
							Campus c = new Campus();
							c.setCampusId(campus.getString("id"));
							c.setCampusName(campus.getString("title"));					
							retrievedCampuses.add(c);
							
						}
					}

				} catch (JSONException e) {
					CommonUtilities.logException(context, e);
				}
				
			}

			// The parsed list travels through the retrievedCampuses field rather than the return
			// value.
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Always called, so the progress dialog closes even after a failed load, which is
			// handled as zero campuses.
			setCampusDropdown(retrievedCampuses);
		}
		
	}

	/**
	 * Posts the check-in as a multipart form to the checkin API and reports back through timedOut
	 * and checkinDone.
	 */
	private class CheckinUpdater extends AsyncTask<String, Void, String> {

		String url;
		Checkin data;
		Context context;

		public CheckinUpdater(Checkin checkinData, Context context) {
			// The Checkin object is the one the adapter edits, held by reference; the upload reads
			// it on the worker thread.
			this.data = checkinData;
			
			// update url
			String baseUrl = CommonUtilities.getBaseUrl(context);
			url = baseUrl + "api/checkin/" + context.getString(R.string.appID);
			
			// set state
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {

			timedOut = false;
			HttpClient httpClient = new DefaultHttpClient();

			try {

				// configure connection; ten seconds for connecting and reading, as for the campuses
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
				HttpPost httpPost = new HttpPost(url);
				
				// compose request
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				
				// we have a profile, so use that data
				builder.addTextBody("first_name", data.getFirstName());
				builder.addTextBody("last_name", data.getLastName());
				builder.addTextBody("phone", data.getPhoneNumber());
				builder.addTextBody("email", data.getEmailAddress());			
				
				builder.addTextBody("count_adult", data.getAdultCount());
				builder.addTextBody("count_child", data.getChildCount());
				builder.addTextBody("event_name", data.getEventName());
				builder.addTextBody("comments", data.getComments());
				builder.addTextBody("campus_id", data.getCampusId());	
				// Only the coordinates are optional here: they are added only when performCheckin
				// found a location.
				if (data.getLatitude() != null && data.getLongitude() != null) {
					builder.addTextBody("user_latitude", data.getLatitude());
					builder.addTextBody("user_longitude", data.getLongitude());
				}
				builder.addTextBody("identifier", data.getDeviceIdentifier());
				
				// add the picture if we have one
				if (isPictureSelected) {

					// Variation fields of 100 by 100 go with the photo, which is JPEG-encoded at
					// quality 90 and sent as the file part named temp.jpg.
					builder.addTextBody("variations[0][height]", "100");
					builder.addTextBody("variations[0][width]", "100");

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					selectedPicture.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					// This local array shadows the Checkin field data until the end of the block.
					byte[] data = bos.toByteArray();
					builder.addPart("file", new ByteArrayBody(data, "image/jpeg", "temp.jpg"));
				}

				httpPost.setEntity(builder.build());

				// execute request
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity responseEntity = httpResponse.getEntity();

				// The response body is only drained; reaching this point without an exception
				// leaves timedOut false, which checkinDone shows as success.
				responseEntity.consumeContent();

			} catch (SocketTimeoutException e) {
				timedOut = true;
			} catch (IOException e) {
				CommonUtilities.logException(context, e);
				// any other network failure is reported like a timeout
				timedOut = true;
			} finally {
				// Shutting down the connection manager releases the client's connections whether
				// the request succeeded or failed.
				httpClient.getConnectionManager().shutdown();
			}

			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground, so checkinDone can show and dismiss
			// dialogs.
			super.onPostExecute(result);
			
			// dismiss the progress dialog
			checkinDone();

		}

	}

	// holder references for different view types
	static class ButtonViewHolder {
		/**
		 * Holders cache a row's child views once, at inflation, and are stored as the row's tag;
		 * the button's text and click listener are set again on each bind.
		 */
		Button actionButton;
	}

	static class HeaderViewHolder {
		TextView title;
	}

	static class InputViewHolder {
		/**
		 * One EditText serves whichever field the position maps to, so its filters, input type and
		 * listener are set again on each bind.
		 */
		EditText input;
		TextView label;
	}

	static class SpinnerViewHolder {
		Spinner input;
		TextView label;
	}

}
