/*
 * The profile form. onCreate fills four text fields from ApplicationHandler.getProfile, and the
 * save button copies them back into that same EndUser, stores it with saveProfile and finishes.
 */
package com.renbera.modules.profile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renbera.general.ApplicationHandler;
import com.renbera.general.R;
import com.renbera.general.api.model.EndUser;

import java.util.UUID;

/** Edits the user's profile; saving keeps it and closes the screen. */
public class ProfileActivity extends Activity {

	private EditText firstName;
	private EditText lastName;
	private EditText email;
	private EditText phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);

		firstName = (EditText) findViewById(R.id.profile_first_name);
		lastName = (EditText) findViewById(R.id.profile_last_name);
		email = (EditText) findViewById(R.id.profile_email);
		phone = (EditText) findViewById(R.id.profile_phone);

		// The cast requires the manifest to declare ApplicationHandler as the application class.
		final ApplicationHandler application = (ApplicationHandler) getApplication();
		// The profile is final so that the click listener updates this exact object, including any
		// id it assigns.
		final EndUser profile = application.getProfile();
		firstName.setText(profile.getFirstName());
		lastName.setText(profile.getLastName());
		email.setText(profile.getEmail());
		phone.setText(profile.getPhoneNumber());

		findViewById(R.id.profile_save_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the first save gives the user an id, later ones keep it
				if (profile.getEndUserId() == null) {
					profile.setEndUserId(UUID.randomUUID().toString());
				}
				profile.setFirstName(firstName.getText().toString());
				profile.setLastName(lastName.getText().toString());
				profile.setEmail(email.getText().toString());
				profile.setPhoneNumber(phone.getText().toString());
				// saveProfile writes all five fields in one commit, so a new id and the edited
				// text are stored together.
				application.saveProfile(profile);
				finish();
			}
		});
	}

}
