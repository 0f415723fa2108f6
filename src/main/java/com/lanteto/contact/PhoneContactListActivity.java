/*
 * Shows the device's contacts that have a phone number in a searchable list, and lets the user add
 * one of a contact's numbers to the template passed in the launching intent. Typing in the search
 * box runs the list adapter's filter, which re-queries the contacts provider. Tapping a row loads
 * that contact's numbers into contactStore and opens a dialog. Picking a number or ticking
 * select-all writes contactStore to ContactDB under templateID. Row photos go through a Cache kept
 * in RetainCache, so a recreated activity keeps its loaded bitmaps. The Done button finishes with
 * RESULT_OK.
 */
package com.lanteto.contact;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lanteto.R;
import com.lanteto.constants.EmergencyConstant;
import com.lanteto.data.ContactDB;
import com.lanteto.data.ContactData;
import com.lanteto.data.TemplateData;
import com.lanteto.image.Cache;
import com.lanteto.image.RetainCache;

import java.io.IOException;
import java.io.InputStream;

public class PhoneContactListActivity extends ListActivity implements
		OnScrollListener {

	/**
	 * Columns for the filter query in runQueryOnBackgroundThread; getContacts uses its own
	 * three-column projection. bindView looks columns up by name, so rows bind from either cursor.
	 */
	public static String[] projection = new String[] {
			ContactsContract.Contacts._ID, // 0
			ContactsContract.Contacts.DISPLAY_NAME, // 1
			ContactsContract.Contacts.CONTACT_STATUS, // 2
			ContactsContract.Contacts.CONTACT_PRESENCE, // 3
			ContactsContract.Contacts.PHOTO_ID, // 4
			ContactsContract.Contacts.LOOKUP_KEY // 5
	};
	private TemplateData glbTemplateData;
	private String templateID, order;
	/**
	 * Static, so the count survives across activity instances; it goes up by one on each number
	 * picked in the dialog.
	 */
	private static int contactOrder = 0;
	private ContactDB contactDB;
	private boolean mShowInvisible = true;
	/**
	 * True until the first number dialog is built; after that contactAlertDlg reuses
	 * ContactNumberDlg and contactAdapter instead of rebuilding them. onDestroy sets it back to
	 * true.
	 */
	private boolean isShowContactDlg = true;
	public boolean mBusy = false;
	private Cache mCache;
	/**
	 * Set while the list is flinging and passed to mCache.loadBitmap on each bind; any other
	 * scroll state clears it.
	 */
	private boolean mIsScrolling;
	private ContactListAdapter adapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phone_contact_list);
		/**
		 * Initialize cache.
		 */
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Memory class is in megabytes, e.g. 64 gives 1024 * 1024 * 64 / 8 = 8,388,608 bytes for
		// the cache.
		int memClass = activityManager.getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		int cacheSize = 1024 * 1024 * memClass / 8;

		// An existing retained cache is reused, and a new one is made and stored only when none is
		// held yet.
		RetainCache retainableCache = RetainCache.getOrCreateRetainableCache();
		mCache = retainableCache.mRetainedCache;
		if (mCache == null) {
			mCache = new Cache(cacheSize, 100, 100);
			retainableCache.mRetainedCache = mCache;
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// templateID keys every insert and the getTemplateContact lookup; with no extras it
			// stays null.
			glbTemplateData = extras.getParcelable("templatedata");
			templateID = glbTemplateData.getId();
		}

		// Open DB
		contactDB = new ContactDB(this);
		// Opened here and closed in onDestroy; the dialog listeners write through it while the
		// activity lives.
		if (!contactDB.isOpen())
			contactDB.open();

		Button doneBtn = (Button) findViewById(R.id.doneBtn);

		// Finish with RESULT_OK
		doneBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			};
		});

		// The cursor comes from managedQuery in getContacts, so its lifecycle follows the
		// activity.
		adapter = new ContactListAdapter(this,
				R.layout.phone_contact_item_row, getContacts());

		this.setListAdapter(adapter);

		// text change listener
		EditText contactSearch = (EditText) findViewById(R.id.contactSearch);
		contactSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke runs the filter, which calls runQueryOnBackgroundThread with the
				// current text and swaps in the new cursor.
				adapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}


	
	/**
	 * Per-row holder stored as the view tag in newView and read back in bindView, so the child
	 * views are looked up once per row view. nameBuffer lets bindView copy the display name
	 * without making a String.
	 */
	static final class ContactListItemCache {
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public CharArrayBuffer nameMiddleBuffer = new CharArrayBuffer(128);
		public CharArrayBuffer nameFamilyBuffer = new CharArrayBuffer(128);
		public TextView nameView;
		public QuickContactBadge photoView;

		public CheckBox selCheckBox;

		/**
		 * Fills only the checkbox; newView uses the no-argument constructor and sets the name,
		 * badge and checkbox itself.
		 */
		ContactListItemCache(View base) {
			selCheckBox = (CheckBox) base.findViewById(R.id.contactCheck);
		}

		ContactListItemCache() {

		}

	};

	/**
	 * Static slot counter passed to setContactNumber, raised once per phone row read; the dialog
	 * methods reset it to 0 so the next contact's numbers start at slot 0.
	 */
	private static int contactIndex = 0;

	/**
	 * Decodes a contact photo off the UI thread through downloadBitmap and sets it on the given
	 * view.
	 */
	class ImgLoader extends AsyncTask<Uri, Void, Bitmap> {

		ImageView imageView;
		private Uri url;

		public ImgLoader(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Uri... uri) {
			url = uri[0];

			return downloadBitmap(url);
		}

		protected void onPostExecute(Bitmap result) {

			// A cancelled task is treated like a missing photo, so the view keeps whatever image
			// it already had.
			if (isCancelled()) {
				result = null;
			}

			if (result != null) {
				imageView.setImageBitmap(result);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only the activity's main list (android.R.id.list) changes the flag.
		if (view.getId() == android.R.id.list) {
			if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
				mIsScrolling = true;
			} else {
				mIsScrolling = false;
				contactAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	private ListView modeList;
	private ContactAdapter contactAdapter;
	private ContactData contactStore;
	private Dialog contactDlg;
	ContentResolver cresolver;
	private CheckBox selectAllNumbers;
	private ContactData contactStoreTemp;

	/**
	 * Builds and shows an AlertDialog for PHONE_CONTACT_DIALOG, replacing contactAdapter and
	 * modeList, which contactAlertDlg also uses. The value returned is the contactDlg field, not
	 * the dialog built here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		super.onCreateDialog(id);
		switch (id) {
		// Only the choose-number dialog is built here. Any other id returns null.
		case EmergencyConstant.PHONE_CONTACT_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater dialogInflater = LayoutInflater.from(this);

			final View dialogView = dialogInflater.inflate(
					R.layout.phone_contact_dialog, null);

			builder.setTitle(contactStore.getContactName());
			contactAdapter = new ContactAdapter(this,
					contactStore.getAllContactNumber());
			builder.setView(dialogView);

			modeList = (ListView) dialogView
					.findViewById(R.id.contactDlgList);

			modeList.setBackgroundResource(android.R.color.white);

			modeList.setCacheColorHint(Color.WHITE);
			modeList.setClickable(true);

			modeList.setAdapter(contactAdapter);

			modeList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long itemId) {

				}
			});

			Dialog directionDlg = builder.create();
			directionDlg.show();

			dialog = contactDlg;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private AlertDialog.Builder contatDialog;
	private AlertDialog.Builder builder;
	private Dialog ContactNumberDlg;
	public int contactSize = 0;

	/**
	 * Needs contactStore filled by a row click first. The first call builds the dialog with its
	 * select-all and per-number handlers. Later calls load the new contact's numbers into the same
	 * adapter, retitle the dialog and show it again.
	 */
	private void contactAlertDlg() {
		if (isShowContactDlg) {
			builder = new AlertDialog.Builder(this);
			LayoutInflater dialogInflater = LayoutInflater.from(this);

			final View dialogView = dialogInflater.inflate(
					R.layout.phone_contact_dialog, null);

			builder.setTitle(contactStore.getContactName());

			contactAdapter = new ContactAdapter(this,
					contactStore.getAllContactNumber());

			// add view to a builder
			builder.setView(dialogView);

			selectAllNumbers = (CheckBox) dialogView
					.findViewById(R.id.selectAllChk);
			selectAllNumbers
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Unchecking (also done on dismiss) must not add again
							if (!isChecked) {
								return;
							}
							// Stored with selection position -1 instead of a row index, then
							// inserted.
							contactStore.setContactSelPosition(-1);
							contactDB.insertContact(contactStore, templateID);
							CharSequence text = contactStore.getContactName()
									+ " Has Been Added";
							int duration = Toast.LENGTH_SHORT;

							Toast toast = Toast.makeText(
									PhoneContactListActivity.this, text,
									duration);
							toast.show();
							// Dismissing runs the dismiss listener, which clears the numbers and
							// unchecks the box.
							ContactNumberDlg.dismiss();

						}
					});
			modeList = (ListView) dialogView
					.findViewById(R.id.contactDlgList);
			modeList.setAdapter(contactAdapter);
			modeList.setBackgroundResource(android.R.color.white);
			modeList.setCacheColorHint(Color.WHITE);

			modeList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long itemId) {

					// The tapped row index tells the insert which number was chosen.
					contactStore.setContactSelPosition(position);
					// The int getTemplateContact returns for this template becomes the new entry's
					// order string.
					contactSize = contactDB.getTemplateContact(templateID);
					contactStore.setContactOrder(String.valueOf(contactSize));
					contactOrder++;
					// insertContact returns -2 for "Already Exist" and -1 for "Unable to Insert";
					// any other value is shown as added.
					long isExist = contactDB
							.insertContact(contactStore, templateID);
					CharSequence text;
					int duration;

					if (isExist == -2) {
						text = contactStore.getContactName() + " Already Exist";
						duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(
								PhoneContactListActivity.this, text, duration);
						toast.show();
					} else if (isExist == -1) {
						text = "Unable to Insert ";
						duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(
								PhoneContactListActivity.this, text, duration);
						toast.show();
					} else {
						text = contactStore.getContactName() + " Has Been Added";
						duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(
								PhoneContactListActivity.this, text, duration);
						toast.show();
					}

					ContactNumberDlg.dismiss();
				}

			});
			ContactNumberDlg = builder.create();
			ContactNumberDlg.show();
			// Attached once after the first show; the reuse branch keeps the same dialog, so it
			// stays in effect for every later contact.
			ContactNumberDlg
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							contactStore.getContactData().clear();
							selectAllNumbers.setChecked(false);
						}
					});
			// Reset here because the row click raised contactIndex once for each number just
			// loaded.
			contactIndex = 0;
			isShowContactDlg = false;
		} else {
			// Reuse path: only the data array, the title and visibility change.
			contactAdapter.setContactData(contactStore.getAllContactNumber());
			contactAdapter.notifyDataSetChanged();
			ContactNumberDlg.setTitle(contactStore.getContactName());
			ContactNumberDlg.show();
			contactIndex = 0;
			isShowContactDlg = false;
		}
	}

	/**
	 * Plain Dialog version of the number list, with no selection handlers. contactStore's numbers
	 * are cleared right after show, so the next contact starts empty. Unlike contactAlertDlg, the
	 * reuse branch leaves isShowContactDlg unchanged.
	 */
	private void contactDialog() {
		if (isShowContactDlg) {
			contactDlg = new Dialog(this);
			contactDlg.requestWindowFeature(Window.FEATURE_LEFT_ICON);
			contactDlg.setTitle(contactStore.getContactName());
			contactDlg.setContentView(R.layout.phone_contact_dialog);
			contactDlg.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					android.R.drawable.arrow_up_float);
			contactAdapter = new ContactAdapter(this,
					contactStore.getAllContactNumber());

			modeList = (ListView) contactDlg.findViewById(R.id.contactDlgList);
			modeList.setBackgroundResource(android.R.color.white);
			modeList.setCacheColorHint(Color.WHITE);
			modeList.setAdapter(contactAdapter);

			contactDlg.show();
			contactStore.getContactData().clear();
			contactIndex = 0;
			isShowContactDlg = false;
		} else {
			contactAdapter.setContactData(contactStore.getAllContactNumber());
			contactAdapter.notifyDataSetChanged();
			contactDlg.setTitle(contactStore.getContactName());
			contactDlg.show();
			contactStore.getContactData().clear();
			contactIndex = 0;
		}
	}

	/**
	 * Returns only contacts in a visible group that have at least one phone number, sorted by
	 * display name with locale collation.
	 */
	private Cursor getContacts() {
		// Run query
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_ID };
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP
				+ " = '1'" + " AND "
				+ ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";
		String[] selectionArgs = null;
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";

		return managedQuery(uri, projection, selection, selectionArgs,
				sortOrder);
	}

	public ContactListAdapter getContactAdapter() {
		return adapter;
	}

	/**
	 * Lists one contact's numbers from an array of "number,type" strings for the number dialog;
	 * row position is used as the item id.
	 */
	public class ContactAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		String[] data;

		public ContactAdapter(Context context, String[] data) {
			this.data = data;
			mInflater = LayoutInflater.from(context);
		}

		public void setContactData(String[] data) {
			this.data = data;
		}

		public int getCount() {
			return data.length;
		}

		public Object getItem(int position) {
			return data[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			if (convertView == null) {

				convertView = mInflater.inflate(
						R.layout.phone_contact_dialog_item_row, null);

				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.contactNumber = (TextView) convertView
						.findViewById(R.id.contactNumberTxt);
				holder.contactType = (TextView) convertView
						.findViewById(R.id.contactTypeTxt);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.

			String s = data[position];

			// Entry format: "number,type"
			String[] info = s.split(",");

			holder.contactNumber.setText(info[0]);

			if (info[1].equals("1")) {
				holder.contactType.setText("Phone");
			} else {
				holder.contactType.setText("Mobile");
			}

			return convertView;
		}

		class ViewHolder {
			TextView contactNumber;
			TextView contactType;
		}
	}

	/**
	 * Cursor adapter for the main list; binds name and photo per row and attaches the click
	 * handler that loads numbers and opens the dialog.
	 */
	public class ContactListAdapter extends ResourceCursorAdapter implements
			Filterable {
		Cursor curr;
		Boolean[] itemChecked = new Boolean[100];

		private ContentResolver mContent;

		public ContactListAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
			mContent = context.getContentResolver();
			curr = c;
			// Replaces the 100-slot array with one sized to the initial cursor's row count.
			itemChecked = new Boolean[c.getCount()];
		}

		/**
		 * Decodes and sets the badge photo synchronously for whatever row curr is currently on;
		 * the position argument is not used to move the cursor.
		 */
		public void ImageBadges(View view, int position) {

			final ContactListItemCache cache = (ContactListItemCache) view
					.getTag();

			QuickContactBadge photoView = cache.photoView;

			long _id = curr.getLong(curr
					.getColumnIndex(ContactsContract.Contacts._ID));

			Uri contactUri = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_URI, String.valueOf(_id));

			InputStream inputStream = ContactsContract.Contacts
					.openContactPhotoInputStream(getContentResolver(),
							contactUri);

			// The stream is closed only after decoding, and only when the provider returned one.
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			cache.photoView.setImageBitmap(bitmap);
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			final ContactListItemCache cache = (ContactListItemCache) view
					.getTag();

			TextView nameView = cache.nameView;
			QuickContactBadge photoView = cache.photoView;

			// Kept final so the click listener below can use this row's id after the cursor has
			// moved on.
			final String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));

			cursor.copyStringToBuffer(
					cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME),
					cache.nameBuffer);
			// sizeCopied is the length of the copied name, so only that many chars of the reused
			// buffer are shown.
			int size = cache.nameBuffer.sizeCopied;
			cache.nameView.setText(cache.nameBuffer.data, 0, size);
			String photoId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
			// The placeholder is set first so a recycled row does not keep the previous contact's
			// photo; the cache replaces it only when the contact has a PHOTO_ID.
			cache.photoView.setImageResource(R.drawable.ic_contact_picture);

			if (photoId != null) {

				Uri contactUri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_URI,
						String.valueOf(contactId));
				mCache.loadBitmap(PhoneContactListActivity.this,
						contactUri.toString(), cache.photoView,
						getContentResolver(), mIsScrolling);
			}

			// A new listener is set on each bind, so the id it holds always matches the row now
			// shown.
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					ContentResolver cr = getContentResolver();

					Cursor curPhoneNum = cr.query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = " + contactId, null, null);

					// A fresh ContactData per click, so numbers from the previous contact are not
					// carried over.
					contactStore = new ContactData();
					while (curPhoneNum.moveToNext()) {

						String number = curPhoneNum
								.getString(curPhoneNum
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

						String name = curPhoneNum
								.getString(curPhoneNum
										.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

						String type = curPhoneNum
								.getString(curPhoneNum
										.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DATA2));

						contactStore.setContactName(name);
						// Spaces, hyphens and parentheses are stripped, e.g. "(01) 23-45" becomes
						// "012345"; DATA2 is the phone type kept with it.
						contactStore.setContactNumber(contactIndex++,
								number.replaceAll("[\\s\\-()]", ""), type);

						contactStore.setContactId(contactId);

					}
					curPhoneNum.close();

					contactAlertDlg();

				}
			});

		}

		/**
		 * A non-empty constraint queries CONTENT_FILTER_URI with the text appended, while an empty
		 * one falls back to the full CONTENT_URI. Both only require IN_VISIBLE_GROUP = 1; the
		 * HAS_PHONE_NUMBER condition of getContacts is not applied here.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			Uri baseUri = null;
			StringBuilder select = null;
			if (constraint != null) {
				select = new StringBuilder();
				select.append(ContactsContract.Contacts.IN_VISIBLE_GROUP)
						.append(" = 1 ");
				baseUri = Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_FILTER_URI,
						constraint.toString());
			}

			if (constraint.toString().length() == 0) {
				select = new StringBuilder();
				select.append(ContactsContract.Contacts.IN_VISIBLE_GROUP)
						.append(" = 1 ");
				baseUri = ContactsContract.Contacts.CONTENT_URI;
			}

			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME
					+ " COLLATE LOCALIZED ASC";

			return managedQuery(baseUri, projection,
					select == null ? null : select.toString(), null, sortOrder);
		}

		/**
		 * Gives the filter the display name as the text for a row.
		 */
		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}

		/**
		 * Creates the row from the adapter's layout and attaches a ContactListItemCache so
		 * bindView never calls findViewById.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);

			ContactListItemCache cache = new ContactListItemCache();
			cache.nameView = (TextView) view.findViewById(R.id.name);
			cache.photoView = (QuickContactBadge) view.findViewById(R.id.badge);
			cache.selCheckBox = (CheckBox) view.findViewById(R.id.contactCheck);
			view.setTag(cache);

			return view;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reset so a new instance builds its dialog again instead of reusing references from this
		// one.
		isShowContactDlg = true;
		if (contactDB.isOpen())
			contactDB.close();
	}

	/**
	 * Stores the resolver in cresolver before starting the task, because downloadBitmap reads that
	 * field on the background thread.
	 */
	public void setImg(Uri uri, ImageView img, ContentResolver cs, String _id) {
		cresolver = cs;
		ImgLoader imgTask = new ImgLoader(img);
		imgTask.execute(uri);
	}

	/**
	 * Returns null when the contact has no photo stream. Otherwise it decodes the stream and
	 * closes it in finally, even if decoding throws.
	 */
	Bitmap downloadBitmap(Uri url) {
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
				cresolver, url);
		if (input == null) {

			try {
				if (input != null) {
					input.close();
					input = null;
				}

			} catch (IOException e) {

				e.printStackTrace();
				return null;
			}
			return null;
		} else {
			Bitmap bitmap;
			try {

				bitmap = BitmapFactory.decodeStream(input);

			} finally {
				try {
					if (input != null) {
						input.close();
						input = null;
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			return bitmap;

		}
	}

	/**
	 * True only when an active network exists and reports itself connected; no active network
	 * counts as unavailable.
	 */
	public boolean internetIsAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected()) {
			return false;
		}
		return true;

	}
}
