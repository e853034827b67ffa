/*
 * A mutable profile holder with no defaults: every field starts null and the setters store values
 * unchanged. ApplicationHandler reads and writes all five fields as one preferences record, and
 * ProfileActivity sets the id when it is still null.
 */
package com.renbera.general.api.model;

/** The app user's profile. */
public class EndUser {

	private String endUserId;
	private String firstName;
	private String lastName;
	private String email;
	private String phoneNumber;

	public String getEndUserId() {
		return endUserId;
	}

	public void setEndUserId(String endUserId) {
		this.endUserId = endUserId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

}
