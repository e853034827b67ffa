package com.renbera.general.api.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.renbera.general.api.model.Campus;

import java.util.ArrayList;

/** The campus spinner's rows: a TextView with each campus name. */
public class CampusSpinnerAdapter extends ArrayAdapter<Campus> {

	public CampusSpinnerAdapter(Context context, ArrayList<Campus> campuses) {
		super(context, android.R.layout.simple_spinner_item, campuses);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

}
