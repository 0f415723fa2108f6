/*
 * Does each send on the main thread inside onStartCommand. It reads the contacts and stored
 * location from ContactDB and the medical profile from preferences, then builds one text per
 * contact and hands it to SmsManager. Afterwards it marks the template as sent and closes the
 * database before asking to stop. isSMSService stays set for the duration so it can be read from
 * outside.
 */
package com.lanteto.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.lanteto.data.ContactDB;
import com.lanteto.data.EmergencyData;
import com.lanteto.data.UserLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one template's alert by SMS to each contact linked to it, then stops. The template is the
 * one named by the "emergencyid" extra, or with "higher" the first template by order that is
 * flagged high. Each contact's message holds only the parts its boxes select.
 */
public class SMSService extends Service {
	/**
	 * True from the start of a send until the service is destroyed.
	 */
	public static boolean isSMSService = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isSMSService = true;
		ContactDB emergencyDB = new ContactDB(this);
		if (!emergencyDB.isOpen())
			emergencyDB.open();

		String templateId = null;
		// A restarted service can receive a null intent; that is treated as having no extras, and
		// nothing is sent.
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null) {
			templateId = extras.getString("emergencyid");
			// With "higher", a high template that is found replaces the "emergencyid" value; if
			// none is flagged, the extra's id, possibly null, is kept.
			if (extras.getBoolean("higher", false)) {
				for (EmergencyData emergency : emergencyDB.getEmergencyData()) {
					if (emergency.getTemplateHigh()) {
						templateId = emergency.getTemplateId();
						break;
					}
				}
			}
		}

		if (templateId != null) {
			UserLocation userLocation = emergencyDB.getUserLocation();
			String medicalProfile = getMedicalProfile();
			SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId());
			for (EmergencyData contact : emergencyDB.getEmergencyData(templateId)) {
				List<String> parts = new ArrayList<String>();
				if (contact.getCheckedSMS())
					parts.add(contact.getText());
				if (contact.getCheckedLoc() && userLocation.getUserLocation() != null)
					parts.add("My location: " + userLocation.getUserLocation());
				if (contact.getCheckedVoice() && contact.getTemplateLink() != null)
					parts.add("Voice message: " + contact.getTemplateLink());
				if (contact.getCheckdMed() && medicalProfile.length() > 0)
					parts.add("Medical profile: " + medicalProfile);
				// A contact with no box ticked, or whose ticked parts are all unavailable, gets no
				// message.
				if (parts.isEmpty())
					continue;
				String message = TextUtils.join("\n", parts);
				// divideMessage splits text longer than one SMS; more than one part goes as a
				// single multipart message so the receiving phone can join it again.
				ArrayList<String> messages = smsManager.divideMessage(message);
				if (messages.size() > 1)
					smsManager.sendMultipartTextMessage(contact.getNumber(), null, messages, null, null);
				else
					smsManager.sendTextMessage(contact.getNumber(), null, message, null, null);
			}
			emergencyDB.updateEmergencySend(templateId, true);
		}
		emergencyDB.close();
		// Passing startId stops the service only if no later start request has arrived in the
		// meantime.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/**
	 * The profile EmergencyHome keeps in the "emergency" preferences, leaving out empty fields.
	 */
	private String getMedicalProfile() {
		SharedPreferences prefs = getSharedPreferences("emergency", MODE_PRIVATE);
		String[][] fields = { { "Name", "uc_name" }, { "Country Code", "uc_cc" }, { "Mobile", "uc_number" },
				{ "Height", "uc_height" }, { "Weight", "uc_weight" }, { "Blood Group", "uc_bloodgrp" },
				{ "Allergies", "uc_allergies" }, { "Prescriptions", "uc_presc" }, { "Special Conditions", "uc_speccond" } };
		List<String> profile = new ArrayList<String>();
		for (String[] field : fields) {
			String value = prefs.getString(field[1], null);
			if (value != null && value.trim().length() > 0)
				profile.add(field[0] + ": " + value.trim());
		}
		// For example, a stored name "Ann" and blood group " O+ " give "Name: Ann, Blood Group:
		// O+"; with no field stored, the result is empty.
		return TextUtils.join(", ", profile);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isSMSService = false;
	}
}
