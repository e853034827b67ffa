package com.renbera.general;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Base of the module screens: shows the module title handed in by AppSupport and the app's
 * header image.
 */
public class A3BannerNotificationActivity extends Activity {

	public static final String MODULE_TITLE_KEY = "com.aware3.module.title";

	protected Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	protected void setTitle() {
		TextView titleView = (TextView) findViewById(R.id.feature_title);
		titleView.setText(getIntent().getStringExtra(MODULE_TITLE_KEY));
	}

	protected void setHeaderImage() {
		ImageView header = (ImageView) findViewById(R.id.header_image);
		header.setImageResource(R.drawable.header_image);
	}

}
