/*
 * Drives the contact screens of one template under Robolectric. Each test starts with a fresh
 * database holding the "Fire" template and fills it through ContactDB or through the screens. It
 * then checks both what the screens show and what ContactDB has stored. Touch tests feed
 * MotionEvents straight into TouchListView, and dialogs, toasts and started activities are read
 * back through Robolectric shadows.
 */
package com.lanteto.contact;

import static com.lanteto.TestSupport.press;
import static com.lanteto.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanteto.R;
import com.lanteto.TestSupport;
import com.lanteto.constants.EmergencyConstant;
import com.lanteto.data.ContactDB;
import com.lanteto.data.ContactData;
import com.lanteto.data.EmergencyData;
import com.lanteto.data.TemplateData;
import com.lanteto.home.EmergencyPanicHelp;
import com.lanteto.record.VoiceRecord;
import com.lanteto.stubs.ContactsProviderStub;
import com.lanteto.widget.TouchListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private ContactDB db;
	private TemplateData fire;

	@Before
	public void setUp() {
		db = new ContactDB(RuntimeEnvironment.getApplication());
		db.open();
		db.createTable();
		// setUp runs before each test; the Fire template is read back from the database so that
		// fire carries the id it was stored under.
		fire = db.getTemplate(TestSupport.insertTemplate(db, "Fire", "There is a fire"));
	}

	private String addContact(String name, String number) {
		ContactData contact = new ContactData();
		contact.setContactId(name);
		contact.setContactName(name);
		contact.setContactNumber(0, number, "2");
		// The order value comes from getTemplateContact for this template, which the tests rely on
		// to list contacts in the order they were added.
		contact.setContactOrder(String.valueOf(db.getTemplateContact(fire.getId())));
		db.insertContact(contact, fire.getId());
		// Returns the count of contacts now linked, which the tests use as the new contact's id;
		// that holds while contacts are added one at a time to an empty database.
		return String.valueOf(db.getEmergencyData(fire.getId()).size());
	}

	private ActivityController<ContactActivity> openContacts() {
		// setup runs create, start and resume; idling the looper then runs work the screen posted
		// while starting.
		ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class, new Intent().putExtra("templatedata", fire)).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private static List<String> names(List<EmergencyData> contacts) {
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		for (EmergencyData contact : contacts)
			names.add(contact.getName());
		return names;
	}

	private static void touch(TouchListView list, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		// dispatchTouchEvent goes through onInterceptTouchEvent as a real touch would, so a down
		// on a grabber starts a drag.
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	private static float grabberX(TouchListView list, int row) {
		// The row's icon view serves as the grabber, and pressing its middle falls inside the rect
		// the list checks.
		View grabber = list.getChildAt(row).findViewById(R.id.icon);
		return grabber.getLeft() + grabber.getWidth() / 2f;
	}

	private static float rowY(TouchListView list, int row) {
		// Row tops are in list coordinates, so this is a point in the middle of the row.
		return list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
	}

	@Test
	public void pickingPhoneContactsAddsTheChosenNumbers() {
		ContactsProviderStub contacts = ContactsProviderStub.register();
		contacts.addContact("Bob", "(555) 010-2000", "1", "555-0101", "2");
		contacts.addContact("Ann", "5550100", "2");
		// Zed has no number, so only Ann and Bob are listed, with Ann first although she was added
		// second.
		contacts.addContact("Zed");
		Intent pick = new Intent(EmergencyConstant.PHONE_CONTACT_ACTIVITY_ACTION).putExtra("templatedata", fire);
		// Checks that the pick action resolves to this activity, so the manifest must declare it.
		assertEquals(PhoneContactListActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0).activityInfo.name);
		PhoneContactListActivity activity = Robolectric.buildActivity(PhoneContactListActivity.class, pick).setup().get();
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());

		adapter.getView(0, null, list).performClick();
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		ListView numberList = numbers.findViewById(R.id.contactDlgList);
		assertEquals("5550100", ((android.widget.TextView) numberList.getAdapter().getView(0, null, numberList).findViewById(R.id.contactNumberTxt)).getText().toString());
		// Picking the number adds Ann; picking it a second time is refused with a toast and adds
		// nothing.
		numberList.performItemClick(null, 0, 0);
		assertEquals("Ann Has Been Added", ShadowToast.getTextOfLatestToast());
		adapter.getView(0, null, list).performClick();
		numberList.performItemClick(null, 0, 0);
		assertEquals("Ann Already Exist", ShadowToast.getTextOfLatestToast());

		adapter.getView(1, null, list).performClick();
		// Bob's two numbers are both listed; ticking select-all below adds each as its own
		// contact, named with "# 1" and "# 2".
		assertEquals(2, numberList.getAdapter().getCount());
		((CheckBox) numbers.findViewById(R.id.selectAllChk)).setChecked(true);
		assertEquals("Bob Has Been Added", ShadowToast.getTextOfLatestToast());
		List<EmergencyData> added = db.getEmergencyData(fire.getId());
		// Ann once plus Bob's two numbers gives three.
		assertEquals(3, added.size());
		assertTrue(names(added).contains("Bob # 2"));
		assertTrue(names(added).contains("Bob # 1"));

		((EditText) activity.findViewById(R.id.contactSearch)).setText("Bo");
		// Filtering finishes asynchronously, so the test waits until only Bob's row remains.
		waitFor("the search", () -> list.getAdapter().getCount() == 1);
		activity.findViewById(R.id.doneBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void addedContactsAreListedAndTheFirstTemplateWithContactsBecomesHigh() {
		ContactActivity activity = openContacts().get();
		activity.findViewById(R.id.addPhoneContact).performClick();
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmergencyConstant.PHONE_CONTACT_ACTIVITY_ACTION, add.getAction());
		// The contact is stored directly, as the picker would, before RESULT_OK is delivered, so
		// the screen reloads its list from the database.
		addContact("Ann", "5550100");
		shadowOf(activity).receiveResult(add, Activity.RESULT_OK, null);

		TouchListView list = activity.findViewById(R.id.contactTouchList);
		assertEquals(1, list.getAdapter().getCount());
		// The template became high once it had contacts, since no other template had any.
		assertTrue(db.getTemplate(fire.getId()).getTemplateHigh());
		// After the reload, the screen asks for delivery options in a dialog.
		assertEquals("Add Delivery Options", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void draggingARowReordersAndTheOrderSurvivesReopening() {
		addContact("Ann", "5550100");
		addContact("Bob", "5550101");
		addContact("Cid", "5550102");
		ActivityController<ContactActivity> controller = openContacts();
		TouchListView list = controller.get().findViewById(R.id.contactTouchList);
		assertEquals(3, list.getChildCount());
		touch(list, MotionEvent.ACTION_DOWN, grabberX(list, 2), rowY(list, 2));
		// Passing over row 1 first gives the list a move between rows, as a real drag would,
		// before the finger stops two pixels into row 0.
		touch(list, MotionEvent.ACTION_MOVE, grabberX(list, 2), rowY(list, 1));
		touch(list, MotionEvent.ACTION_MOVE, grabberX(list, 2), list.getChildAt(0).getTop() + 2);
		touch(list, MotionEvent.ACTION_UP, grabberX(list, 2), list.getChildAt(0).getTop() + 2);
		// The adapter changes at once on release.
		assertEquals("Cid", ((EmergencyData) list.getAdapter().getItem(0)).getName());
		// Gives work the screen posted after the drop time to run before the activity is
		// destroyed, so the order read back afterwards comes from the database.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		controller.pause().stop().destroy();

		// Cid moved from third to first, and the others keep their relative order.
		assertEquals(java.util.Arrays.asList("Cid", "Ann", "Bob"), names(db.getEmergencyData(fire.getId())));
	}

	@Test
	public void slidingARowRightRemovesOnlyItsLink() {
		addContact("Ann", "5550100");
		addContact("Bob", "5550101");
		ContactActivity activity = openContacts().get();
		TouchListView list = activity.findViewById(R.id.contactTouchList);
		touch(list, MotionEvent.ACTION_DOWN, grabberX(list, 0), rowY(list, 0));
		// Sliding to the right edge moves the finger well over half the list's width from the
		// grabber, which the list takes as a removal.
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() - 1, rowY(list, 0));
		touch(list, MotionEvent.ACTION_UP, list.getWidth() - 1, rowY(list, 0));

		assertEquals(1, list.getAdapter().getCount());
		assertEquals(java.util.Arrays.asList("Bob"), names(db.getEmergencyData(fire.getId())));
		// The link to the template goes, but Ann's contact record stays.
		assertTrue(db.checkContactExist("Ann", "5550100"));
	}

	@Test
	public void rowBoxesAreStoredAndVoiceIsRefusedBeforeARecording() {
		String annId = addContact("Ann", "5550100");
		ContactActivity activity = openContacts().get();
		TouchListView list = activity.findViewById(R.id.contactTouchList);
		View row = list.getChildAt(0);
		row.findViewById(R.id.conSMSTxt).performClick();
		row.findViewById(R.id.conLocTxt).performClick();
		CheckBox voice = row.findViewById(R.id.conVoiceTxt);
		// With no voice message recorded for the template, the voice box unticks itself and a
		// toast explains why.
		voice.performClick();
		assertFalse(voice.isChecked());
		assertEquals("Please , record your voice message first", ShadowToast.getTextOfLatestToast());

		// Each box click is stored at once, per contact and template, with no separate save.
		EmergencyData stored = db.getEmergencyContactData(fire.getId(), annId);
		assertTrue(stored.getCheckedSMS());
		assertTrue(stored.getCheckedLoc());
		assertFalse(stored.getCheckedVoice());

		// Tapping the row itself, away from its boxes, opens the options screen for that contact.
		list.performItemClick(row, 0, 0);
		Intent options = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmergencyOptions.class.getName(), options.getComponent().getClassName());
		assertEquals(annId, options.getStringExtra("contactid"));
	}

	@Test
	public void clearEmptiesTheTemplatesContacts() {
		addContact("Ann", "5550100");
		ContactActivity activity = openContacts().get();
		// Clearing removes every link of this template, and the empty view replaces the list.
		activity.findViewById(R.id.clearPhoneContact).performClick();
		assertEquals("All Fire Emergency Contacts Have Been Deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((TouchListView) activity.findViewById(R.id.contactTouchList)).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyScroll).getVisibility());
		assertEquals(0, db.getEmergencyData(fire.getId()).size());
	}

	@Test
	public void doneAsksWhetherToAddOtherEmergencies() {
		ContactActivity empty = openContacts().get();
		// With no contacts, done only shows a toast.
		empty.findViewById(R.id.donePhoneContact).performClick();
		assertEquals("Please, Add some contacts , by pressing Add button", ShadowToast.getTextOfLatestToast());

		addContact("Ann", "5550100");
		ContactActivity yes = openContacts().get();
		yes.findViewById(R.id.donePhoneContact).performClick();
		// Yes, to add other emergencies, finishes the screen.
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(yes.isFinishing());

		ContactActivity no = openContacts().get();
		no.findViewById(R.id.donePhoneContact).performClick();
		// No opens EmergencyPanicHelp; its result carrying isClosePress finishes this screen with
		// RESULT_OK.
		press(AlertDialog.BUTTON_NEGATIVE);
		Intent help = shadowOf(no).getNextStartedActivity();
		assertEquals(EmergencyPanicHelp.class.getName(), help.getComponent().getClassName());
		shadowOf(no).receiveResult(help, Activity.RESULT_OK, new Intent().putExtra("isClosePress", true));
		assertTrue(no.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(no).getResultCode());

		// Once "isPanic" is stored in the "emergency" preferences, No finishes without opening
		// EmergencyPanicHelp.
		RuntimeEnvironment.getApplication().getSharedPreferences("emergency", Context.MODE_PRIVATE).edit().putBoolean("isPanic", true).commit();
		ContactActivity noHelp = openContacts().get();
		noHelp.findViewById(R.id.donePhoneContact).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(null, shadowOf(noHelp).getNextStartedActivity());
		assertTrue(noHelp.isFinishing());
	}

	@Test
	public void quickActionRecordsVoiceAndListenNeedsARecording() {
		ContactActivity activity = openContacts().get();
		activity.findViewById(R.id.expandIcon).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Runs work posted by the click before the popup's rows are counted.
		ShadowLooper.idleMainLooper();
		android.view.ViewGroup items = popup.findViewById(R.id.tracks);
		assertEquals(2, items.getChildCount());
		// The second item, listen, is refused while the template has no recording.
		items.getChildAt(1).performClick();
		assertEquals("Voice message has not been assigned yet", ShadowToast.getTextOfLatestToast());

		// The popup closed after the click, so it is shown again; it is the same popup, so items
		// still refers to its rows.
		activity.findViewById(R.id.expandIcon).performClick();
		items.getChildAt(0).performClick();
		Intent record = shadowOf(activity).getNextStartedActivity();
		assertEquals(VoiceRecord.class.getName(), record.getComponent().getClassName());
		// The recorder receives the whole template, matched here by its id.
		assertEquals(fire.getId(), ((TemplateData) record.getParcelableExtra("templatedata")).getId());
	}

	@Test
	public void optionsBoxesAreStoredPerContactAndTemplate() {
		String annId = addContact("Ann", "5550100");
		String bobId = addContact("Bob", "5550101");
		Intent intent = new Intent().putExtra("templateid", fire.getId()).putExtra("contactid", annId);
		EmergencyOptions options = Robolectric.buildActivity(EmergencyOptions.class, intent).setup().get();
		CheckBox[] boxes = shownBoxes(options);
		// The boxes in list order are SMS, voice, location and medical, as the stored flags
		// checked below show.
		boxes[0].performClick();
		boxes[1].performClick();
		// Voice is refused here too, since the template has no recording yet.
		assertEquals("Please , record your voice message first", ShadowToast.getTextOfLatestToast());
		boxes[2].performClick();
		options.findViewById(R.id.doneOptionBtn).performClick();
		assertTrue(options.isFinishing());

		// A new activity reads the choices back from the database, so this checks what was stored,
		// not what was on screen.
		EmergencyOptions reopened = Robolectric.buildActivity(EmergencyOptions.class, intent).setup().get();
		boxes = shownBoxes(reopened);
		assertEquals("[true, false, true, false]", checked(boxes));
		boxes[0].performClick();
		// Rows bound again show the choice just made.
		((android.widget.ArrayAdapter<?>) ((ListView) reopened.findViewById(R.id.optionList)).getAdapter()).notifyDataSetChanged();
		assertEquals("[false, false, true, false]", checked(shownBoxes(reopened)));
		EmergencyData stored = db.getEmergencyContactData(fire.getId(), annId);
		assertFalse(stored.getCheckedSMS());
		assertFalse(stored.getCheckedVoice());
		assertTrue(stored.getCheckedLoc());
		assertFalse(stored.getCheckdMed());
		assertEquals("[false, false, true, false]", checked(shownBoxes(Robolectric.buildActivity(EmergencyOptions.class, intent).setup().get())));
		Intent bob = new Intent().putExtra("templateid", fire.getId()).putExtra("contactid", bobId);
		// Bob's flags were never touched, so all of his boxes are clear: the choices belong to one
		// contact and template.
		assertEquals("[false, false, false, false]", checked(shownBoxes(Robolectric.buildActivity(EmergencyOptions.class, bob).setup().get())));

		// Once the template has a voice link, the voice box can be ticked, and the tick is stored.
		db.insertTemplateLink(fire.getId(), "v1", "http://voice/v1.wav");
		CheckBox voice = shownBoxes(Robolectric.buildActivity(EmergencyOptions.class, intent).setup().get())[1];
		voice.performClick();
		assertEquals("Selected contact will receive Voice Message", ShadowToast.getTextOfLatestToast());
		assertTrue(db.getEmergencyContactData(fire.getId(), annId).getCheckedVoice());
		assertTrue(voice.isChecked());
	}

	@Test
	public void storedContactsKeepEachTemplatesFlagsAndUnlinkingPromotesOnlyWhenAsked() {
		String annId = addContact("Ann", "5550100");
		TemplateData flood = db.getTemplate(TestSupport.insertTemplate(db, "Flood", "The area is flooding"));
		// Ann is linked to a second template, with order "0" there.
		db.insertTemplateContact(annId, flood.getId(), "0");
		db.updateCheckMed(Integer.parseInt(annId), fire.getId(), true);
		assertEquals("Ann", db.getAllContacts(fire.getId()).get(0).getContactName());
		assertTrue(db.getAllContacts(fire.getId()).get(0).getCheckedMed());
		// The medical flag was set for Fire only, so Flood's link shows it clear.
		assertFalse(db.getAllContacts(flood.getId()).get(0).getCheckedMed());
		// Though linked to two templates, Ann is still one contact in the full list.
		assertEquals(1, db.getAllContacts().size());

		// false asks for no promotion, so unlinking Ann from Flood leaves Fire not high.
		db.deleteContact(Integer.parseInt(annId), flood.getId(), false);
		assertFalse(db.getTemplate(fire.getId()).getTemplateHigh());
		db.close();
		db.open();
		// After reopening the database, Ann's Fire link is still there, because the unlink touched
		// only Flood.
		assertEquals(1, db.getAllContacts(fire.getId()).size());
	}

	/**
	 * The option boxes as the list shows them, after its layout.
	 */
	private static CheckBox[] shownBoxes(EmergencyOptions options) {
		// Lets the list lay out its rows first, since getChildAt sees only rows that already
		// exist.
		ShadowLooper.idleMainLooper();
		ListView list = options.findViewById(R.id.optionList);
		CheckBox[] boxes = new CheckBox[list.getChildCount()];
		for (int i = 0; i < boxes.length; i++) {
			boxes[i] = list.getChildAt(i).findViewById(R.id.optionTxt);
		}
		// Four options are expected, all on screen at once.
		assertEquals(4, boxes.length);
		return boxes;
	}

	private static String checked(CheckBox[] boxes) {
		boolean[] states = new boolean[boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			states[i] = boxes[i].isChecked();
		}
		// Arrays.toString gives text such as "[true, false, true, false]", which one assertion can
		// compare.
		return java.util.Arrays.toString(states);
	}
}
