/*
 * A JUnit rule that, before each test, copies stubs/data into a fresh temporary directory and
 * starts stubs/ApiServer.java in a child JVM, passing it port 8080 and the copy's path; after the
 * test it stops the process. Tests change answers through put, which writes into the copy, so the
 * checked-in files stay untouched. The static helpers build a module's launch intent as the start
 * screen would, save a profile through the application, and pump the main looper while polling a
 * condition.
 */
package com.renbera.general;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.api.model.EndUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs stubs/ApiServer.java at base_url's port over a copy of the sample data, as the README starts it, for each test. */
public class StandIn extends ExternalResource {

	public Path data;
	private Process process;

	@Override
	protected void before() throws IOException {
		data = Files.createTempDirectory("stand-in");
		try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
			for (Path from : (Iterable<Path>) files::iterator) {
				// Relativizing and resolving again keeps the subdirectory layout, so
				// stubs/data/api/x.json lands at data/api/x.json.
				Path to = data.resolve(Paths.get("stubs/data").relativize(from).toString());
				if (Files.isRegularFile(from)) {
					// walk also visits directories, but only regular files are copied, so each
					// target's parent is created first.
					Files.createDirectories(to.getParent());
					Files.copy(from, to);
				}
			}
		}
		// The child uses the same Java installation as the tests and runs the .java file through
		// the single-file source launcher.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/ApiServer.java", "8080", data.toString()).redirectErrorStream(true).start();
		// This blocks until the server prints its first line; stderr is merged, so a startup error
		// becomes that line and shows up in the failure message.
		String started = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		assertTrue("stand-in did not start: " + started, started != null && started.startsWith("stand-in API"));
	}

	/** Replaces the answer to GET /path. */
	public void put(String path, String json) throws IOException {
		Path file = data.resolve(path + ".json");
		Files.createDirectories(file.getParent());
		Files.write(file, json.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void after() {
		process.destroy();
		// Waiting for the exit frees the port before the next test starts a new process.
		process.onExit().join();
	}

	/** The intent that the start screen gives for the configured module. */
	public static Intent moduleIntent(String moduleId) {
		ModuleListActivity start = Robolectric.buildActivity(ModuleListActivity.class).setup().get();
		return AppSupport.pairModuleIntent(ConfigurationManager.getInstance(start).getSingleModule(moduleId), start);
	}

	/** Saves the profile that a user would have entered. */
	public static void saveProfile(String endUserId) {
		EndUser profile = new EndUser();
		profile.setEndUserId(endUserId);
		profile.setFirstName("Ann");
		profile.setLastName("Lee");
		profile.setEmail("ann@example.org");
		profile.setPhoneNumber("555-0100");
		((ApplicationHandler) RuntimeEnvironment.getApplication()).saveProfile(profile);
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Each pass sleeps 10 ms so that background threads can progress, then idles the main
			// looper so that posted results, such as onPostExecute, run.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
