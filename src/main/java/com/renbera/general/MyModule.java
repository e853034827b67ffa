package com.renbera.general;

/** One configured module: its id, its type (which screen opens it) and its title. */
public class MyModule {

	private final String id;
	private final String type;
	private final String title;

	public MyModule(String id, String type, String title) {
		this.id = id;
		this.type = type;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

}
