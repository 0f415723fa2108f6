/*
 * Drives the home-package screens under Robolectric and checks which screen each one leads to
 * next. The tour tests walk EmergencyHelp page by page and read the intent it starts. The profile
 * test fills EmergencyHome fields, checks the validation toasts, then reads back what landed in
 * the private "emergency" preferences. The settings and panic tests check the preference writes
 * and the result handed back to the caller. Preferences persist across activities within a test,
 * and the "don't show again" and profile-reopen steps rely on that.
 */
package com.lanteto.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lanteto.R;
import com.lanteto.template.EmergencyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The activities keep their flags and profile fields in this private "emergency" file, so the
	 * tests read it directly rather than through a screen.
	 */
	private SharedPreferences prefs(Activity activity) {
		return activity.getSharedPreferences("emergency", Activity.MODE_PRIVATE);
	}

	@Test
	public void tourGoesThroughFourPagesThenOpensTemplates() {
		EmergencyHelp help = Robolectric.setupActivity(EmergencyHelp.class);
		Button next = help.findViewById(R.id.nextBtn);
		Button prev = help.findViewById(R.id.prevBtn);
		LinearLayout pages = help.findViewById(R.id.imgContainer);
		// The navigation buttons stay hidden until the tour is started.
		assertEquals(View.GONE, next.getVisibility());

		// Pages replace each other in one container, so the child count stays 1 on every page.
		// Trace: start on page 1, next to 2, next to 3, prev back to 2 where the button reads
		// "Next", then next to 3 and 4, where it reads "FINISHED".
		help.findViewById(R.id.startTourBtn).performClick();
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(1, pages.getChildCount());
		next.performClick();
		next.performClick();
		prev.performClick();
		assertEquals("Next", next.getText().toString());
		next.performClick();
		next.performClick();
		assertEquals("FINISHED", next.getText().toString());
		assertEquals(1, pages.getChildCount());

		// A click on the last page opens the templates screen and closes the tour.
		next.performClick();
		assertEquals(EmergencyActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		assertTrue(help.isFinishing());
	}

	@Test
	public void prevOnFirstPageOffersSkipWhichOpensTemplates() {
		EmergencyHelp help = Robolectric.setupActivity(EmergencyHelp.class);
		Button next = help.findViewById(R.id.nextBtn);
		Button prev = help.findViewById(R.id.prevBtn);
		help.findViewById(R.id.startTourBtn).performClick();
		next.performClick();
		// Going back from page 2 to page 1 turns the previous button into "Skip Tour", which then
		// leaves for the templates screen just as finishing does.
		prev.performClick();
		assertEquals("Skip Tour", prev.getText().toString());
		prev.performClick();
		assertEquals(EmergencyActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dontShowAgainSendsNextLaunchStraightToTemplates() {
		EmergencyHelp help = Robolectric.setupActivity(EmergencyHelp.class);
		// Ticking the box writes "ask" as true in the shared file.
		help.findViewById(R.id.askCheck).performClick();
		assertTrue(prefs(help).getBoolean("ask", false));

		// Only create() is run, so the redirect to the templates screen and the finish both happen
		// in onCreate itself.
		EmergencyHelp again = Robolectric.buildActivity(EmergencyHelp.class).create().get();
		assertTrue(again.isFinishing());
		assertEquals(EmergencyActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tourFromSettingsAlwaysShowsHidesTheBoxAndReturnsToSettings() {
		Intent intent = new Intent().putExtra("isMenu", true);
		EmergencyHelp first = Robolectric.setupActivity(EmergencyHelp.class);
		// The "ask" flag is set first, so the rest of the test shows that isMenu overrides it.
		first.findViewById(R.id.askCheck).performClick();

		EmergencyHelp help = Robolectric.buildActivity(EmergencyHelp.class, intent).setup().get();
		assertFalse(help.isFinishing());
		assertEquals(View.GONE, help.findViewById(R.id.askCheck).getVisibility());
		// A tour opened from settings returns to EmergencyPreference on back instead of going on
		// to the templates.
		help.onBackPressed();
		assertEquals(EmergencyPreference.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void profileDoneNamesMissingFieldsThenSaves() {
		// The emer_entry extra marks the profile as opened from the templates screen, and only
		// height is filled before the first Done.
		EmergencyHome home = Robolectric.buildActivity(EmergencyHome.class, new Intent().putExtra("emer_entry", true)).setup().get();
		((EditText) home.findViewById(R.id.heightTxt)).setText("180");
		home.findViewById(R.id.doneUerInfo).performClick();
		// Each missing required field adds its label and a space in a fixed order, so with only
		// height set the toast lists all three. Once name and mobile are set, only "Country Code "
		// is left.
		assertEquals("Please Enter User Name Mobile Number Country Code ", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// A rejected Done stores nothing, not even the valid height.
		assertFalse(prefs(home).contains("uc_height"));

		((EditText) home.findViewById(R.id.nameTxt)).setText("Ann");
		((EditText) home.findViewById(R.id.mobileNumber)).setText("5550100");
		home.findViewById(R.id.doneUerInfo).performClick();
		assertEquals("Please Enter Country Code ", ShadowToast.getTextOfLatestToast());

		((EditText) home.findViewById(R.id.countryCode)).setText("1");
		((Spinner) home.findViewById(R.id.bloodGrpTxt)).setSelection(7);
		// Spinner position 7 is stored by its label, which the assert shows as "O+". The save also
		// sets isMedPro and closes the screen.
		home.findViewById(R.id.doneUerInfo).performClick();
		assertTrue(home.isFinishing());
		assertTrue(prefs(home).getBoolean("isMedPro", false));
		assertEquals("Ann", prefs(home).getString("uc_name", null));
		assertEquals("O+", prefs(home).getString("uc_bloodgrp", null));

		// A fresh instance reloads every field, including the spinner position restored from the
		// stored label.
		EmergencyHome reopened = Robolectric.setupActivity(EmergencyHome.class);
		assertEquals("180", ((EditText) reopened.findViewById(R.id.heightTxt)).getText().toString());
		assertEquals(7, ((Spinner) reopened.findViewById(R.id.bloodGrpTxt)).getSelectedItemPosition());
		((EditText) reopened.findViewById(R.id.heightTxt)).setText("");
		reopened.findViewById(R.id.doneUerInfo).performClick();
		// Emptying a field and pressing Done stores the empty value: a new instance reads back ""
		// rather than the old "180".
		assertEquals("", ((EditText) Robolectric.setupActivity(EmergencyHome.class).findViewById(R.id.heightTxt)).getText().toString());
		// Clear empties the fields, removes uc_name and writes isMedPro as false. The check's
		// default of true proves the false was actually written.
		reopened.findViewById(R.id.clearUerInfo).performClick();
		assertEquals("", ((EditText) reopened.findViewById(R.id.nameTxt)).getText().toString());
		assertFalse(prefs(reopened).contains("uc_name"));
		assertFalse(prefs(reopened).getBoolean("isMedPro", true));
	}

	@Test
	public void profileBackReturnsToSettingsOnlyWhenOpenedFromThem() {
		// Without emer_entry the profile counts as opened from settings, so back goes to
		// EmergencyPreference.
		EmergencyHome fromSettings = Robolectric.setupActivity(EmergencyHome.class);
		fromSettings.onBackPressed();
		assertEquals(EmergencyPreference.class.getName(), shadowOf(fromSettings).getNextStartedActivity().getComponent().getClassName());

		EmergencyHome fromTemplates = Robolectric.buildActivity(EmergencyHome.class, new Intent().putExtra("emer_entry", true)).setup().get();
		fromTemplates.onBackPressed();
		// When the profile was opened from the templates screen, back only finishes and starts
		// nothing.
		assertTrue(fromTemplates.isFinishing());
		assertEquals(null, shadowOf(fromTemplates).getNextStartedActivity());
	}

	@Test
	public void settingsStoreCheckNewTemplatesAndBackOpensTemplates() {
		EmergencyPreference settings = Robolectric.setupActivity(EmergencyPreference.class);
		CheckBoxPreference check = (CheckBoxPreference) settings.getPreferenceScreen().findPreference("isCheckTemplates");
		check.setChecked(true);
		// The checkbox writes to the default preferences file, not to "emergency".
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("isCheckTemplates", false));
		settings.onBackPressed();
		assertEquals(EmergencyActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void panicHelpCloseReportsAndBoxSaves() {
		ActivityController<EmergencyPanicHelp> controller = Robolectric.buildActivity(EmergencyPanicHelp.class).setup();
		EmergencyPanicHelp help = controller.get();
		help.findViewById(R.id.askCheckPanic).performClick();
		// The panic help box writes isPanic to the "emergency" file.
		assertTrue(prefs(help).getBoolean("isPanic", false));
		help.findViewById(R.id.closeHelpBtn).performClick();
		// Close hands RESULT_OK, with isClosePress set, back to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
		assertTrue(shadowOf(help).getResultIntent().getBooleanExtra("isClosePress", false));
	}
}
