/*
 * Drives the template screen, EmergencyActivity, and its editor, TextTemplateAcitivity, under
 * Robolectric against an EmergencyServer that setUp starts on a per-test temporary folder. Each
 * test builds the screen, waits with waitFor until background work has settled, then acts through
 * views, dialogs and started intents. It then checks the adapter, the templateResponse caption,
 * toasts and what ContactDB stored. Tests of the template check first run the screen once so the
 * first download is stored, then start a second instance with isCheckTemplates set.
 */
package com.lanteto.template;

import static com.lanteto.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanteto.R;
import com.lanteto.TestSupport;
import com.lanteto.data.ContactDB;
import com.lanteto.data.ContactData;
import com.lanteto.data.TemplateData;
import com.lanteto.home.EmergencyHome;
import com.lanteto.home.EmergencyPreference;
import com.lanteto.stubs.EmergencyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
	/**
	 * setUp starts the server on this folder, and checkNewTemplatesOffersTheUpdateThatAddsThem
	 * rewrites templates.tsv in it to change what the server offers.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private EmergencyServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestSupport.startServer(folder.getRoot());
		TestSupport.bindLocationService(app);
		// isMedPro true keeps the medical-profile dialog from opening in every test;
		// asksOnceForTheMedicalProfileAndOpensSettingsFromTheMenu sets it false to get that
		// dialog. commit() writes at once, so the screen sees the value on its first read.
		app.getSharedPreferences("emergency", Context.MODE_PRIVATE).edit().putBoolean("isMedPro", true).commit();
	}

	/**
	 * Runs before the TemporaryFolder rule deletes the folder, so the server is stopped while its
	 * files still exist.
	 */
	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds the screen through setup() (create, start, resume, visible) and blocks until the
	 * first download has filled the list and the caption has left its "Checking" text. Callers so
	 * see a final caption, and the returned controller lets them destroy this instance before
	 * starting another.
	 */
	private ActivityController<EmergencyActivity> startTemplates() {
		ActivityController<EmergencyActivity> controller = Robolectric.buildActivity(EmergencyActivity.class).setup();
		EmergencyActivity activity = controller.get();
		waitFor("templates", () -> activity.getTemplateAdapter().getCount() > 0 && !caption(activity).startsWith("Checking"));
		return controller;
	}

	/**
	 * Reads the status caption the screen sets after a check or download, such as "4 new templates
	 * are added " with its trailing space.
	 */
	private static String caption(EmergencyActivity activity) {
		return ((TextView) activity.findViewById(R.id.templateResponse)).getText().toString();
	}

	/**
	 * A second ContactDB handle on the same context lets tests read and change what the screen
	 * stored.
	 */
	private static ContactDB openDB(Context context) {
		ContactDB db = new ContactDB(context);
		db.open();
		return db;
	}

	@Test
	public void firstStartDownloadsTheServersTemplatesWithIcons() {
		EmergencyActivity activity = startTemplates().get();
		EmergencyActivity.TextTemplateDefaultAdapter adapter = activity.getTemplateAdapter();
		// Four rows in the adapter, four in the caption and four in the database show the whole
		// server list was taken on the first start.
		assertEquals(4, adapter.getCount());
		assertEquals("4 new templates are added ", caption(activity));
		assertEquals(4, openDB(activity).getAllTextDefaultTemplates().size());

		ListView list = activity.findViewById(R.id.textTemplateListView);
		View fireRow = adapter.getView(1, null, list);
		assertEquals("Fire", ((TextView) fireRow.findViewById(R.id.defTitle)).getText().toString());
		ImageView icon = fireRow.findViewById(R.id.defIcon);
		// The icon can be set after getView returns, so the test polls for a BitmapDrawable before
		// checking its width of 64.
		waitFor("the icon", () -> icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		// Row 2 is expected to show the bundled def drawable, the case for a template whose icon
		// the server sends as "default" rather than as a URL.
		View defaultRow = adapter.getView(2, null, list);
		assertEquals(shadowOf(((ImageView) defaultRow.findViewById(R.id.defIcon)).getDrawable()).getCreatedFromResId(), R.drawable.def);

		// A tap on a row opens ContactActivity and hands it the tapped template as the
		// "templatedata" parcelable extra.
		list.performItemClick(fireRow, 1, 1);
		Intent contacts = shadowOf(activity).getNextStartedActivity();
		assertEquals(com.lanteto.contact.ContactActivity.class.getName(), contacts.getComponent().getClassName());
		assertEquals("Fire", ((TemplateData) contacts.getParcelableExtra("templatedata")).getTemplateTitle());
	}

	@Test
	public void checkNewTemplatesOffersTheUpdateThatAddsThem() throws Exception {
		// The first run downloads and stores the four templates, and destroying it leaves them
		// stored for the second instance below.
		startTemplates().pause().stop().destroy();
		// One more tab-separated line, dated later than the stored ones, so the server's date
		// comparison counts it as new.
		Files.write(new File(folder.getRoot(), "templates.tsv").toPath(),
				"2099-01-01 00:00:00\tEarthquake\tThe building collapsed, I am trapped\tdefault\n".getBytes(), StandardOpenOption.APPEND);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isCheckTemplates", true).commit();

		EmergencyActivity activity = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
		waitFor("the check", () -> caption(activity).contains("added"));
		assertEquals("1 new template is added ", caption(activity));
		Button update = activity.findViewById(R.id.updateTemplateBtn);
		assertEquals(View.VISIBLE, update.getVisibility());
		// The check only reports: the list keeps its four rows until the update button is pressed.
		assertEquals(4, activity.getTemplateAdapter().getCount());

		// A delete first gives the screen a new list, which the update then fills.
		activity.getTemplateAdapter().getView(0, null, (ListView) activity.findViewById(R.id.textTemplateListView)).findViewById(R.id.templateCheck).performClick();
		activity.findViewById(R.id.textdeleteBtn).performClick();
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		update.performClick();
		// Worked count: four rows, one deleted leaves three, and the update adds Earthquake as the
		// fourth row, at index 3.
		waitFor("the update", () -> activity.getTemplateAdapter().getCount() == 4);
		assertEquals("Earthquake", activity.getTemplateAdapter().getItem(3).getTemplateTitle());

		// A second update with nothing new adds nothing again.
		Files.copy(new File("stubs/data/templates.tsv").toPath(), new File(folder.getRoot(), "templates.tsv").toPath(), StandardCopyOption.REPLACE_EXISTING);
		update.performClick();
		// Waits on the caption, not the count, since the count is 4 both before and after this
		// update.
		waitFor("the second update", () -> caption(activity).startsWith("All"));
		assertEquals(4, activity.getTemplateAdapter().getCount());
	}

	@Test
	public void checkWithNothingNewSaysUpToDate() {
		startTemplates().pause().stop().destroy();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isCheckTemplates", true).commit();
		EmergencyActivity activity = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
		waitFor("the check", () -> !caption(activity).startsWith("Checking"));
		assertEquals("All templates are upto date", caption(activity));
		// With nothing new the update button stays GONE, unlike the VISIBLE button after a check
		// that found a template.
		assertEquals(View.GONE, activity.findViewById(R.id.updateTemplateBtn).getVisibility());
	}

	@Test
	public void withoutNetworkTheScreenSaysSo() {
		// With no active network the caption and the toast are already set when setup returns, so
		// nothing is awaited.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		EmergencyActivity activity = Robolectric.buildActivity(EmergencyActivity.class).setup().get();
		assertEquals("No network connection", caption(activity));
		assertEquals("Please , check your internet connection and try again ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addEditAndClearATemplate() {
		EmergencyActivity activity = startTemplates().get();
		activity.findViewById(R.id.addTextTemplateBtn).performClick();
		Intent adding = shadowOf(activity).getNextStartedActivity();
		// The add screen is built from the very intent the template list started, as Android would
		// launch it.
		TextTemplateAcitivity add = Robolectric.buildActivity(TextTemplateAcitivity.class, adding).setup().get();
		((EditText) add.findViewById(R.id.textTemplateTitle)).setText("Flat tyre");
		((EditText) add.findViewById(R.id.textTemplateEdit)).setText("Stuck on the highway");
		add.findViewById(R.id.doneTemplateBtn).performClick();
		assertTrue(add.isFinishing());
		// The add screen's result code comes back with no data, so the new row can only come from
		// what the add screen stored; the count goes from 4 to 5, with "Flat tyre" last at index
		// 4.
		shadowOf(activity).receiveResult(adding, shadowOf(add).getResultCode(), null);
		assertEquals(5, activity.getTemplateAdapter().getCount());
		assertEquals("Flat tyre", activity.getTemplateAdapter().getItem(4).getTemplateTitle());

		ListView list = activity.findViewById(R.id.textTemplateListView);
		// Edit with no row checked only shows a toast.
		activity.findViewById(R.id.textEditBtn).performClick();
		assertEquals("Please , choose any emergency that you want to edit ", ShadowToast.getTextOfLatestToast());

		View row = activity.getTemplateAdapter().getView(4, null, list);
		// Ticking a row's templateCheck box is how a template is selected for edit or delete.
		row.findViewById(R.id.templateCheck).performClick();
		activity.findViewById(R.id.textEditBtn).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		// The editor opens with the checked template's text loaded, which the clear button then
		// empties.
		TextTemplateAcitivity editor = Robolectric.buildActivity(TextTemplateAcitivity.class, edit).setup().get();
		EditText text = editor.findViewById(R.id.textTemplateEdit);
		assertEquals("Stuck on the highway", text.getText().toString());
		editor.findViewById(R.id.clearTxtBtn).performClick();
		assertEquals("", text.getText().toString());
		text.setText("Stuck on the bridge");
		editor.findViewById(R.id.doneTemplateBtn).performClick();

		// RESULT_OK is handed back directly; the count staying 5 shows the edit replaced row 4's
		// text instead of adding a row.
		shadowOf(activity).receiveResult(edit, android.app.Activity.RESULT_OK, null);
		assertEquals("Stuck on the bridge", activity.getTemplateAdapter().getItem(4).getText());
		assertEquals(5, activity.getTemplateAdapter().getCount());
	}

	@Test
	public void editWithTwoSelectedOnlyWarns() {
		EmergencyActivity activity = startTemplates().get();
		ListView list = activity.findViewById(R.id.textTemplateListView);
		activity.getTemplateAdapter().getView(0, null, list).findViewById(R.id.templateCheck).performClick();
		activity.getTemplateAdapter().getView(1, null, list).findViewById(R.id.templateCheck).performClick();
		activity.findViewById(R.id.textEditBtn).performClick();
		// The null next intent shows that with two rows checked, edit starts no activity.
		assertEquals("Please , choose any one emergency that you want to edit ", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void speechFillsTheTextWhenARecognizerExists() {
		// With no activity resolving RecognizerIntent.ACTION_RECOGNIZE_SPEECH, the speak button is
		// disabled and says so.
		TextTemplateAcitivity without = Robolectric.setupActivity(TextTemplateAcitivity.class);
		Button speak = without.findViewById(R.id.speakNowBtn);
		assertFalse(speak.isEnabled());
		assertEquals("Recognizer not present", speak.getText().toString());

		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "speech";
		recognizer.activityInfo.name = "speech.Recognizer";
		// Registering a resolver for the speech action lets the package manager find a recognizer,
		// so an activity built after this enables the button; the first instance keeps its
		// disabled one.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		TextTemplateAcitivity with = Robolectric.setupActivity(TextTemplateAcitivity.class);
		with.findViewById(R.id.speakNowBtn).performClick();
		Intent asked = shadowOf(with).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		ArrayList<String> heard = new ArrayList<String>();
		heard.add("help me");
		heard.add("held me");
		// The recognizer returns candidates in EXTRA_RESULTS, and only the first, "help me", is
		// written into the text field.
		shadowOf(with).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		assertEquals("help me", ((EditText) with.findViewById(R.id.textTemplateEdit)).getText().toString());
	}

	@Test
	public void deletingTheHighTemplatePromotesTheNextOneWithContacts() {
		EmergencyActivity activity = startTemplates().get();
		ContactDB db = openDB(activity);
		// Templates 0 and 2 each get a contact and template 1 none, so template 1 can't be the one
		// promoted.
		List<TemplateData> templates = db.getAllTextDefaultTemplates();
		String high = templates.get(0).getId();
		String next = templates.get(2).getId();
		for (String id : new String[] { high, next }) {
			ContactData contact = new ContactData();
			contact.setContactId("7");
			contact.setContactName("Ann");
			contact.setContactNumber(0, "5550100", "2");
			db.insertContact(contact, id);
		}
		// Template 0 becomes the high one at order 0 and template 2 follows at order 1; the
		// adapter is then reloaded so its rows match the database.
		db.updateTemplateOrder(high, 0, true);
		db.updateTemplateOrder(next, 1);
		ListView list = activity.findViewById(R.id.textTemplateListView);
		activity.getTemplateAdapter().setTemplateDefaultAdapter(db.getAllTextDefaultTemplates());

		activity.getTemplateAdapter().getView(0, null, list).findViewById(R.id.templateCheck).performClick();
		activity.findViewById(R.id.textdeleteBtn).performClick();
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);

		// Worked outcome: 4 rows less the deleted one leaves 3, getTemplate gives a null id for
		// the deleted template, and template 2, the next one with contacts, is now high.
		assertEquals(3, activity.getTemplateAdapter().getCount());
		assertEquals(null, db.getTemplate(high).getId());
		assertTrue(db.getTemplate(next).getTemplateHigh());
	}

	@Test
	public void declinedDeleteUnchecksAndKeepsTemplates() {
		EmergencyActivity activity = startTemplates().get();
		ListView list = activity.findViewById(R.id.textTemplateListView);
		activity.findViewById(R.id.textdeleteBtn).performClick();
		assertEquals("Please , choose any emergency that you want to delete ", ShadowToast.getTextOfLatestToast());

		activity.getTemplateAdapter().getView(1, null, list).findViewById(R.id.templateCheck).performClick();
		activity.findViewById(R.id.textdeleteBtn).performClick();
		// Declining keeps all four templates and clears row 1's check, so the following edit again
		// finds nothing selected.
		TestSupport.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(4, activity.getTemplateAdapter().getCount());
		assertFalse(activity.getTemplateAdapter().getItem(1).isTemplateCheck());
		activity.findViewById(R.id.textEditBtn).performClick();
		assertEquals("Please , choose any emergency that you want to edit ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void asksOnceForTheMedicalProfileAndOpensSettingsFromTheMenu() {
		app.getSharedPreferences("emergency", Context.MODE_PRIVATE).edit().putBoolean("isMedPro", false).commit();
		EmergencyActivity activity = startTemplates().get();
		// With isMedPro false the screen opens a dialog on start, and its positive button opens
		// EmergencyHome with emer_entry true.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		TestSupport.press(AlertDialog.BUTTON_POSITIVE);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmergencyHome.class.getName(), profile.getComponent().getClassName());
		assertTrue(profile.getBooleanExtra("emer_entry", false));

		// The settings menu item opens EmergencyPreference and finishes this screen.
		shadowOf(activity).clickMenuItem(R.id.settings);
		assertEquals(EmergencyPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
