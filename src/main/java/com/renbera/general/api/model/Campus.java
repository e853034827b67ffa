package com.renbera.general.api.model;

/** One campus of the organisation, as the campus spinner lists it. */
public class Campus {

	private String campusId;
	private String campusName;

	public String getCampusId() {
		return campusId;
	}

	public void setCampusId(String campusId) {
		this.campusId = campusId;
	}

	public String getCampusName() {
		return campusName;
	}

	public void setCampusName(String campusName) {
		this.campusName = campusName;
	}

	/** The name, as the spinner shows it. */
	@Override
	public String toString() {
		return campusName;
	}

}
