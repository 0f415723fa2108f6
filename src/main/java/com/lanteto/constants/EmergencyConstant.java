/*
 * Constants shared across the app: intent action strings used to start activities by implicit
 * intent, request codes passed to startActivityForResult and matched again in onActivityResult,
 * widget broadcast action names, and a few mutable static flags and server hosts. ContactActivity,
 * for example, starts the phone contact picker with PHONE_CONTACT_ACTIVITY_ACTION and
 * PHONE_CONTACTLIST.
 */
package com.lanteto.constants;

public class EmergencyConstant {
	
	/**
	 * Action names set on an Intent through setAction, so the target activity is found by its
	 * declared intent filter rather than by class.
	 */
	public static final String CONTACT_ACTIVITY_ACTION = "com.emergency.ContactActivity";
	public static final String CONTACT_TEST_ACTIVITY_ACTION = "com.emergency.ContactTestActivity";
	public static final String PHONE_CONTACT_ACTIVITY_ACTION = "com.emergency.PhoneContactListActivity";
	
	/**
	 * Request codes identify which started activity a result belongs to; callers switch on them in
	 * onActivityResult.
	 */
	public static final int REQUEST_CONTACT_UPDATE = 1;
	public static final int REQUEST_EMERGENCY_TEXT_LIST_UPDATE = 3;
	public static final int REQUEST_SPOT_LOCATION_UPDATE = 4;
	public static final int REQUEST_SPOT_LOCATION_GPS_UPDATE = 4;
	public static final int REQUEST_VOICE_UPDATE = 5;
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 855;
	public static final int PHONE_CONTACT_DIALOG = 2;
	public static final int EXIT_APP = 200;
	public static final int EXIT_APP_TOP = 201;
	public static final int PHONE_CONTACTLIST = 202;
	
	/**
	 * These are not final, so any code can reassign them at runtime and every reader sees the
	 * change.
	 */
	public static String ACTION_WIDGET_UPDATE_FROM_WIDGET = "ACTION_WIDGET_UPDATE_FROM_WIDGET";
	public static String ACTION_WIDGET_UPDATE_FROM_ACTIVITY = "ACTION_WIDGET_UPDATE_FROM_ACTIVITY";
	public static String EMERGENCY_WIDGET_SERVICE_START = "EMERGENCY_WIDGET_SERVICE_START";
	
	/**
	 * Mutable static flags shared by every class that reads them, with no synchronization.
	 */
	public static boolean TEMPLATE_CAPTION_SHOW = true;
	public static boolean LOCATION_LISTNER_REGISTER = false;
	
	/**
	 * Hosts of the template server and the voice server. The system properties
	 * emergency.templateHost and emergency.voiceHost point them elsewhere, such as at the servers'
	 * stand-in on this machine.
	 */
	public static String TEMPLATE_HOST = System.getProperty("emergency.templateHost", "https://www.emergency-templates.example");
	public static String VOICE_HOST = System.getProperty("emergency.voiceHost", "http://www.voiceupload.example");
	
}
