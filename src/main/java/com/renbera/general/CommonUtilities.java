/*
 * Shared helpers: error logging under one tag, the backend base address from string resources, a
 * lazily initialised process-wide image loader, and a blocking GET that returns the response body
 * as text.
 */
package com.renbera.general;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;

public class CommonUtilities {

	private static final String TAG = "renbera";

	public static void logException(Context context, Exception e) {
		Log.e(TAG, String.valueOf(context), e);
	}

	/** The backend's address, ending in "/". */
	public static String getBaseUrl(Context context) {
		return context.getString(R.string.base_url);
	}

	public static ImageLoader getImageLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		// The shared loader is initialised from the application context on the first call only;
		// later calls reuse it.
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return loader;
	}

	/** The UTF-8 body that a GET of the url answers, with ten seconds to connect and to read. */
	public static String readUrl(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream, so the whole
			// body is held in memory.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

}
