/*
 * Builds the settings screen in code rather than from XML. A Usage category holds one checkbox,
 * and an About category holds two entries that open the welcome tour and the profile editor
 * through their intents. Pressing back leaves for EmergencyActivity instead of returning to an
 * earlier screen.
 */
package com.lanteto.home;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.lanteto.template.EmergencyActivity;

public class EmergencyPreference extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
		
	}
	
	private PreferenceScreen createPreferenceHierarchy(){
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
			
			// inline preferences
			PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
			inlinePrefCat.setTitle("Usage");
			root.addPreference(inlinePrefCat);
				
				CheckBoxPreference togglePref = new CheckBoxPreference(this);
				// A keyed CheckBoxPreference saves its state itself through the preference
				// manager's default SharedPreferences, not the "emergency" file that the other
				// screens use.
				togglePref.setKey("isCheckTemplates");
				togglePref.setTitle("Check New Templates");
				
				inlinePrefCat.addPreference(togglePref);
			
			// About
			PreferenceCategory helpPrefCat = new PreferenceCategory(this);
			helpPrefCat.setTitle("About Emergency");
			root.addPreference(helpPrefCat);
				
			PreferenceScreen intentPref = getPreferenceManager().createPreferenceScreen(this);
			Intent mIntent = new Intent(this, EmergencyHelp.class);
			// mark the tour as opened from the menu so it is always shown
			mIntent.putExtra("isMenu", true);
			// Tapping the entry starts this intent. The isMenu extra makes EmergencyHelp show the
			// tour even if "ask" is set.
			intentPref.setIntent(mIntent);
			intentPref.setTitle("Welcome Tour ");
			intentPref.setSummary("Application Walk-Through");
			
			helpPrefCat.addPreference(intentPref);
			
			// User Profile - Edit
			PreferenceScreen userProfilePref = getPreferenceManager().createPreferenceScreen(this);
			// No emer_entry extra is added, so isEntry in EmergencyHome stays false and its back
			// key brings this screen back.
			Intent userContIntent = new Intent(this, EmergencyHome.class);
			userProfilePref.setIntent(userContIntent);
			userProfilePref.setTitle("User Contact & Medical Profile");
			userProfilePref.setSummary("Identify Yourself in case of Emergency");
			
			helpPrefCat.addPreference(userProfilePref);
			
		return root;	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// super finishes this activity first, then EmergencyActivity is started in its place.
		super.onBackPressed();
		Intent mIntent = new Intent(this, EmergencyActivity.class);
		startActivity(mIntent);
		finish();
	}

}
