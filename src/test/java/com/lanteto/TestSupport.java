/*
 * Static helpers for the Robolectric tests. waitFor drives the main looper until a condition
 * holds, and startServer builds a fresh data directory and points EmergencyConstant at an
 * EmergencyServer serving it. bindLocationService makes bindService reach a real LocationService,
 * while press and insertTemplate shorten common dialog and database steps.
 */
package com.lanteto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lanteto.constants.EmergencyConstant;
import com.lanteto.data.ContactDB;
import com.lanteto.data.TemplateData;
import com.lanteto.service.LocationService;
import com.lanteto.stubs.EmergencyServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Helpers shared by the tests: waiting for background work, and the server stand-in on a copy of
 * its data that a test may change.
 */
public final class TestSupport {
	private TestSupport() {
	}

	/**
	 * Runs the main looper until the condition holds, for background tasks that post back to it.
	 */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The default wait is fifteen seconds.
		waitFor(what, condition, 15000);
	}

	public static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// Idling first lets tasks already posted back to the main thread run before the
			// condition is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				// fail throws, so on a timeout the loop ends here.
				fail("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle after the condition holds, so work posted along with the final result also
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the server stand-in on a copy of stubs/data, and points the app at it.
	 */
	public static EmergencyServer startServer(File dataDir) throws IOException {
		File icons = new File(dataDir, "icons");
		icons.mkdirs();
		// Files.copy throws if the target exists, so dataDir must be new or empty on each call;
		// the source files are read relative to the working directory.
		Files.copy(new File("stubs/data/templates.tsv").toPath(), new File(dataDir, "templates.tsv").toPath());
		for (File icon : new File("stubs/data/icons").listFiles()) {
			Files.copy(icon.toPath(), new File(icons, icon.getName()).toPath());
		}
		File uploads = new File(dataDir, "uploads");
		uploads.mkdirs();
		EmergencyServer server = new EmergencyServer(new File(dataDir, "templates.tsv"), uploads);
		server.start();
		// These fields are static, so the redirect stays in force for later tests in the same
		// process.
		EmergencyConstant.TEMPLATE_HOST = server.getUrl();
		EmergencyConstant.VOICE_HOST = server.getUrl();
		EmergencyConstant.TEMPLATE_CAPTION_SHOW = true;
		return server;
	}

	/**
	 * Robolectric binds a service only to the binder it is given: hands it the real
	 * LocationService, as Android would when the templates screen binds it.
	 */
	public static LocationService bindLocationService(Application application) {
		Intent intent = new Intent(application, LocationService.class);
		LocationService service = Robolectric.buildService(LocationService.class, intent).create().get();
		// Any bindService call with an intent equal to this one then connects to this instance's
		// binder.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(application, LocationService.class), service.onBind(intent));
		return service;
	}

	/**
	 * Presses a button of the dialog shown last; its listener runs from the main looper.
	 */
	public static void press(int whichButton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stores a template as the templates screen does (type -1) and returns its id.
	 */
	public static String insertTemplate(ContactDB db, String title, String text) {
		TemplateData template = new TemplateData();
		template.setTemplateTitle(title);
		template.setText(text);
		template.setTemplateType(-1);
		// The id comes back as a string because the ContactDB lookups in the tests take string
		// ids.
		return String.valueOf(db.insertTemplate(template));
	}
}
