/*
 * Checks the two ways an emergency is sent from the widget: the widget's toggle, which sends the
 * high template, and the Emergency list, whose rows can be dragged into a new order and tapped.
 * setUp stores three templates in a ContactDB, two of them with contacts and ticked send boxes,
 * plus a user location, a voice link and a medical profile. Each path ends with the app starting
 * SMSService, which runStartedSmsService runs by hand so that its messages can be read from
 * Robolectric's SmsManager shadow through sms().
 */
package com.lanteto.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanteto.R;
import com.lanteto.TestSupport;
import com.lanteto.constants.EmergencyConstant;
import com.lanteto.data.ContactDB;
import com.lanteto.data.ContactData;
import com.lanteto.data.EmergencyData;
import com.lanteto.service.SMSService;
import com.lanteto.template.EmergencyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import android.telephony.SmsManager;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	private Application app;
	private ContactDB db;
	private String fire, flood;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Set to the same subscription id that sms() reads back, so the sent messages are found
		// there.
		ShadowSmsManager.setDefaultSmsSubscriptionId(1);
		db = new ContactDB(app);
		db.open();
		db.createTable();
		fire = TestSupport.insertTemplate(db, "Fire", "There is a fire");
		flood = TestSupport.insertTemplate(db, "Flood", "The area is flooding");
		// Quiet gets no contacts, so the widget list shows only two of the three templates.
		TestSupport.insertTemplate(db, "Quiet", "No contacts here");
		// Fire, the first template given contacts, is the high one (ContactActivity's rule).
		String ann = contact(fire, "Ann", "5550100");
		String bob = contact(fire, "Bob", "5550101");
		String cid = contact(flood, "Cid", "5550102");
		db.updateTemplateOrder(fire, 0, true);
		db.updateTemplateOrder(flood, 1, false);
		// Ann has all four boxes ticked on Fire, Cid has only SMS on Flood and Bob has none; the
		// message texts checked below follow from these.
		db.updateCheckSMS(Integer.parseInt(ann), fire, true);
		db.updateCheckLoc(Integer.parseInt(ann), fire, true);
		db.updateCheckVoice(Integer.parseInt(ann), fire, true);
		db.updateCheckMed(Integer.parseInt(ann), fire, true);
		db.updateCheckSMS(Integer.parseInt(cid), flood, true);
		db.insertTemplateLink(fire, "v1", "http://voice.example/emergency/v1.wav");
		// This address, the voice link above and the profile below supply the location, voice and
		// medical lines of Ann's message.
		db.updateUserLocation("12 Main Street ", "2026-01-01 10:00:00", 37421998, -122084000);
		app.getSharedPreferences("emergency", Context.MODE_PRIVATE).edit().putString("uc_name", "Eve").putString("uc_cc", "1")
				.putString("uc_number", "5550199").putString("uc_bloodgrp", "O+").commit();
	}

	/**
	 * Stores a contact for a template and returns the key id of its new link, taking the last
	 * entry getEmergencyData lists as the newest. The contact's order is the template's current
	 * contact count, and its name doubles as its contact id.
	 */
	private String contact(String templateId, String name, String number) {
		ContactData contact = new ContactData();
		contact.setContactId(name);
		contact.setContactName(name);
		contact.setContactNumber(0, number, "2");
		contact.setContactOrder(String.valueOf(db.getTemplateContact(templateId)));
		db.insertContact(contact, templateId);
		db.checkContactExist(name, number);
		List<EmergencyData> linked = db.getEmergencyData(templateId);
		return linked.get(linked.size() - 1).getKeyId();
	}

	private ShadowSmsManager sms() {
		return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
	}

	/**
	 * Robolectric records a started service without running it, so this takes the next recorded
	 * start, checks that it is SMSService and runs create, start and destroy by hand with that
	 * intent.
	 */
	private void runStartedSmsService() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SMSService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(SMSService.class, started).create().startCommand(0, 1).destroy();
	}

	@Test
	public void widgetToggleSendsTheHighTemplateThenSwapsBack() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Creating the widget runs its update, which registers the click targets that are checked
		// next.
		shadowOf(manager).createWidget(EmergencyWidget.class, R.layout.emergency_widget_panic);

		widgetIntent(new Intent(app, EmergencyActivity.class), false);
		widgetIntent(new Intent(app, Emergency.class), false);

		toggle();
		runStartedSmsService();

		// Ann's four parts pass one SMS's length, so they go in parts; Bob, with no box ticked, gets nothing.
		assertNull(sms().getLastSentTextMessageParams());
		assertEquals("5550100", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("There is a fire\nMy location: 12 Main Street\nVoice message: http://voice.example/emergency/v1.wav\n"
				+ "Medical profile: Name: Eve, Country Code: 1, Mobile: 5550199, Blood Group: O+",
				String.join("", sms().getLastSentMultipartTextMessageParams().getParts()));
		// Fire's first link is marked as sent, and after destroy SMSService no longer reports
		// itself running.
		assertTrue(db.getEmergencyData(fire).get(0).isTemplateSend());
		assertTrue(!SMSService.isSMSService);

		// The second toggle starts no service and the third starts one again, so toggles alternate
		// between sending and swapping back.
		toggle();
		assertNull(shadowOf(app).getNextStartedService());
		toggle();
		assertEquals(SMSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void widgetListShowsTemplatesWithContactsReordersAndSendsTheTappedOne() {
		ActivityController<Emergency> controller = Robolectric.buildActivity(Emergency.class).setup();
		Emergency list = controller.get();
		TouchListView view = list.findViewById(android.R.id.list);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Two rows, because Fire and Flood have contacts and Quiet does not.
		assertEquals(2, view.getAdapter().getCount());
		assertEquals("Fire", ((EmergencyData) view.getAdapter().getItem(0)).getTemplateTitle());

		View grabber = view.getChildAt(1).findViewById(R.id.icon);

		// The drag starts on row 1's grabber icon, 4 pixels below its top at the icon's horizontal
		// centre, and ends 4 pixels into row 0, which swaps the two rows.
		float x = grabber.getLeft() + grabber.getWidth() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, x, view.getChildAt(1).getTop() + grabber.getTop() + 4);
		touch(view, MotionEvent.ACTION_MOVE, x, view.getChildAt(0).getTop() + 4);
		touch(view, MotionEvent.ACTION_UP, x, view.getChildAt(0).getTop() + 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("Flood", ((EmergencyData) view.getAdapter().getItem(0)).getTemplateTitle());

		view.performItemClick(view.getChildAt(0), 0, 0);
		assertTrue(list.isFinishing());
		controller.pause().stop().destroy();
		// After destroy the new order is in the database, with Flood first.
		assertEquals("Flood", db.getEmergencyData().get(0).getTemplateTitle());

		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent tapped = broadcasts.get(broadcasts.size() - 1);
		assertEquals(EmergencyConstant.ACTION_WIDGET_UPDATE_FROM_ACTIVITY, tapped.getAction());
		// Idling delivers the tapped template's broadcast, which starts SMSService for Flood.
		shadowOf(Looper.getMainLooper()).idle();
		runStartedSmsService();
		// Cid has only SMS ticked, so the message is the template text alone, short enough for a
		// single message.
		assertEquals("5550102", sms().getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("The area is flooding", sms().getLastSentTextMessageParams().getText());
	}

	/**
	 * The pending intent the widget gave a click target, as the home screen holds it.
	 */
	private PendingIntent widgetIntent(Intent intent, boolean isBroadcast) {
		// FLAG_NO_CREATE returns null instead of creating a pending intent, so the assert fails
		// when the widget never made one for this intent.
		PendingIntent pending = isBroadcast ? PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_NO_CREATE)
				: PendingIntent.getActivity(app, 0, intent, PendingIntent.FLAG_NO_CREATE);
		assertNotNull(pending);
		return pending;
	}

	private void toggle() throws Exception {
		widgetIntent(new Intent(app, EmergencyWidget.class).setAction(EmergencyConstant.ACTION_WIDGET_UPDATE_FROM_WIDGET), true).send();
		// Runs the delivered broadcast and whatever it posts before the caller looks for a started
		// service.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; recycle returns the event to its pool after
		// dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
