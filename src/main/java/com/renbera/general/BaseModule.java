package com.renbera.general;

/** What every module's intent carries. */
public class BaseModule {

	public static final String MODULE_ID_KEY = "com.renbera.module.id";

}
