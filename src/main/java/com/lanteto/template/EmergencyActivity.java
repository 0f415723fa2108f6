/*
 * Shows the stored emergency text templates in a list, lets the user tick, add, edit or delete
 * them, and opens the contact screen with a tapped template. On creation it opens ContactDB, fills
 * the list from it, and may start LoadMoreTemplates. That AsyncTask either asks the template
 * server whether newer templates exist (check mode) or downloads them (download mode). Downloads
 * are stored in the database on the worker thread, then appended to the list on the main thread,
 * and a fading caption reports the result. The activity also binds to LocationService and
 * registers mMessenger, so location replies reach IncomingHandler, which shows the text and fades
 * it out. The adapter reads the activity's textTemplateDefaultData field directly, so replacing
 * that field and notifying the adapter refreshes the list, while templateSelList holds the ticked
 * rows the edit and delete buttons act on.
 */
package com.lanteto.template;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanteto.R;
import com.lanteto.constants.EmergencyConstant;
import com.lanteto.data.ContactDB;
import com.lanteto.data.TemplateData;
import com.lanteto.data.TemplateUpdateData;
import com.lanteto.data.UserLocation;
import com.lanteto.image.Cache;
import com.lanteto.image.RetainCache;
import com.lanteto.service.LocationService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyActivity extends Activity implements AbsListView.OnScrollListener {

	/**
	 * Set in onCreate to the application context, not the activity, and returned by getGlbContext;
	 * being static, it keeps the value from the most recent onCreate of any instance.
	 */
	private static Context context;
	private Cache mCache;
	
	private static final int ID_EDIT = 1;
	private static final int ID_DELETE = 2;


	
	private TextView textClearBtn;
	private Button textEditBtn,textDeleteBtn,addTextTemplateBtn,updateTemplateBtn;
	private TemplateData templateEdit;
	private View textempty;
	private ContactDB templateDB;
	private String sendDate;


	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;

	
	/**
	 * Backing list for the list view: TextTemplateDefaultAdapter's getCount and getItem read this
	 * field, so assigning a new list here and then calling notifyDataSetChanged changes what is
	 * shown.
	 */
	private List<TemplateData> textTemplateDefaultData;
	private TextTemplateDefaultAdapter textTemplateDefaultAdapter;
	
	
	private LinearLayout mainCaptionPanel;

	private TextView templateResponseCaption,locationTxt;

	private ListView textTemplateDefaultList ;
	
	/**
	 * Set when any template being deleted reports getTemplateHigh, and passed on to
	 * deleteMultiTemplate.
	 */
	private boolean isHighDelete = false;
	
	/**
	 * Templates whose row checkbox is ticked, added and removed by the checkbox listener in
	 * getView; cleared after a delete, a cancelled delete, a successful add or edit, and in
	 * onDestroy.
	 */
	private List<TemplateData> templateSelList = new ArrayList<TemplateData>();
	private boolean mIsBound;

	private boolean isTextListView = true;
	private boolean isEmptyList = true;
	private boolean loadingMore = false;

	/**
	 * When true and the list already has rows, onCreate starts a check-only request instead of a
	 * download.
	 */
	private Boolean isCheckTemplates;
	
	/**
	 * Null until parseTemplateResponse sets the marker "set"; onPostExecute shows a caption only
	 * when it is non-null, replacing the marker with the message text.
	 */
	private String templateResponse = null;
	/**
	 * Filled by parseTemplateResponse on the background thread in download mode and drained into
	 * the shown list by onPostExecute on the main thread.
	 */
	private ArrayList<TemplateData> newTemplates = new ArrayList<TemplateData>();	
	
	private AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
	private AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f );
	
	/**
	 * Only the check-mode task started by onCreate is kept here, so it is the only one onDestroy
	 * cancels.
	 */
	private LoadMoreTemplates mainCheckTask;
	private AlphaAnimation fadeOutLoc = new AlphaAnimation(1.0f , 0.0f );
	private boolean isImageLoading = false;
	/**
	 * Set when the server reports no update; makes onPostExecute show the up-to-date message and
	 * keep the update button hidden.
	 */
	private boolean isAllTemplates = false;
	public static Context getGlbContext() {
		return context;
	}

	/**
	 * Count taken from the server's new_records field, used only for the caption wording.
	 */
	private int newTemplateSize = 0;
	@Override
	protected void onPause() {
		super.onPause();
		// The caption panel is hidden whenever the screen leaves the foreground.
		mainCaptionPanel.setVisibility(View.GONE);
	}


	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Wraps the service binder so messages can be sent to LocationService; both messages
			// below carry this connection object's hashCode as arg1.
			mService = new Messenger(service);

			try {
				// register this client, then ask for the current location
				Message msg = Message.obtain(null,
						LocationService.MSG_REGISTER_LOCATION,
						this.hashCode(), 0);
				msg.replyTo = mMessenger;
				mService.send(msg);
				msg = Message.obtain(null,
						LocationService.MSG_GET_LOCATION, this.hashCode(), 0);
				mService.send(msg);
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// With mService null, doUnbindService skips the unregister message and only unbinds.
			mService = null;
		}

	};

	/**
	 * mIsBound is set as soon as the bind is requested, before onServiceConnected runs, so
	 * doUnbindService calls unbindService even if no connection arrived.
	 */
	public void doBindService() {
		bindService(new Intent(this,
				com.lanteto.service.LocationService.class), mConnection,
				Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	public void doUnbindService() {
		if (mIsBound) {
			if (mService != null) {
				try {
					// MSG_UNREGISTER_LOCATION is sent with the same replyTo as the registration, and
					// only while connected. A RemoteException is ignored because the connection is
					// being released anyway.
					Message msg = Message.obtain(null,
							LocationService.MSG_UNREGISTER_LOCATION);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
		}
		unbindService(mConnection);
		mIsBound = false;

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergency_listview);

		// This flag lives in the default shared preferences, a different file from the "emergency"
		// preferences that hold isMedPro.
		isCheckTemplates = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isCheckTemplates", false);
		context = this.getApplication();
		getWindow().getAttributes().format = PixelFormat.RGBA_8888;
		int memClass = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// One eighth of the app's memory class in bytes: a memory class of 32 gives 1024 * 1024 *
		// 32 / 8 = 4194304.
		final int cacheSize = 1024 * 1024 * memClass / 8;
		
		// Obtain the retained Cache from the previous instance (if any).
		final RetainCache data = RetainCache.getOrCreateRetainableCache();
		mCache = data.mRetainedCache;
		// Or create a new Cache.
		if (mCache == null) {
			mCache = new Cache(cacheSize,100,100);
			data.mRetainedCache = mCache;
		}

		
		
		locationTxt = (TextView) findViewById(R.id.locationInfo);
		mainCaptionPanel = (LinearLayout) findViewById(R.id.templateStatus);

		
		templateSelList.clear();


		// The database is opened here and closed in onDestroy; other methods still reopen it when
		// isOpen is false before using it.
		templateDB = new ContactDB(this);
		if(!templateDB.isOpen())
			templateDB.open();
		templateDB.createTable();
		templateResponseCaption = (TextView) findViewById(R.id.templateResponse);
		templateResponseCaption.setText("Checking new Templates...");
		
		
		
		textTemplateDefaultData = templateDB.getAllTextDefaultTemplates();

		// With no stored templates and the static caption flag still true, templates are
		// downloaded at once in download mode; onPostExecute clears that flag and onDestroy sets
		// it back.
		if(textTemplateDefaultData.isEmpty() && EmergencyConstant.TEMPLATE_CAPTION_SHOW)
		{
			mainCaptionPanel.setVisibility(View.VISIBLE);
			templateResponseCaption.setVisibility(View.VISIBLE);
			new LoadMoreTemplates().execute(false);
		}
		
		updateTemplateBtn = (Button) findViewById(R.id.updateTemplateBtn);
		
		// Made visible only by onPostExecute after a check reports new templates; a click runs the
		// download request and fades the caption.
		updateTemplateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new LoadMoreTemplates().execute(false);
				mainCaptionPanel.setAnimation(fadeOut);
			}
		});
		updateTemplateBtn.setVisibility(View.GONE);
		
		textTemplateDefaultList = (ListView) findViewById(R.id.textTemplateListView);
		
		textTemplateDefaultList.setOnScrollListener(this);

		
		textTemplateDefaultList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		textTemplateDefaultList.setCacheColorHint(Color.WHITE);


		// The layout id passed here is not used for rows, because the overridden getView inflates
		// text_template_default_row itself.
		textTemplateDefaultAdapter = new TextTemplateDefaultAdapter(this,R.layout.emergency_listview, textTemplateDefaultData);
		textTemplateDefaultList.setAdapter(textTemplateDefaultAdapter);
		// Tapping a row sends its TemplateData to ContactActivity; a RESULT_OK reply to EXIT_APP
		// finishes this activity in onActivityResult.
		textTemplateDefaultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TemplateData data = (TemplateData) parent.getItemAtPosition(position);
				Intent intent = new Intent(EmergencyActivity.this, com.lanteto.contact.ContactActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("templatedata", data);
				startActivityForResult(intent, EmergencyConstant.EXIT_APP);

			}
		});

		

		addTextTemplateBtn = (Button) findViewById(R.id.addTextTemplateBtn);
		addTextTemplateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EmergencyActivity.this, TextTemplateAcitivity.class);
				startActivityForResult(intent, EmergencyConstant.REQUEST_EMERGENCY_TEXT_LIST_UPDATE);
			}
		});

		
			
		// These replace the field-initialised animations with ones that have durations and
		// listeners, so the caption and location text hide themselves when the fade ends.
		setAnimation();
		setAnimationForLocation();
		
		// When templates already exist and checking is enabled, a check-only request runs, and its
		// task is stored so onDestroy can cancel it.
		if(!textTemplateDefaultData.isEmpty() && isCheckTemplates)
		{
			mainCaptionPanel.setVisibility(View.VISIBLE);
			templateResponseCaption.setVisibility(View.VISIBLE);
			mainCheckTask = new LoadMoreTemplates();
			mainCheckTask.execute(true);
		}
		// Binding triggers the location request: onServiceConnected registers mMessenger and asks
		// for the current location.
		doBindService();
	
		
		textDeleteBtn = (Button) findViewById(R.id.textdeleteBtn);		
		textEditBtn = (Button) findViewById(R.id.textEditBtn);
		// Editing needs exactly one ticked template; zero or several ticked rows only show a
		// toast.
		textEditBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(templateSelList.size() == 1)
				{
					Intent intent = new Intent(EmergencyActivity.this, TextTemplateAcitivity.class);
					intent.putExtra("text_data", templateSelList.get(0));
					startActivityForResult(intent, EmergencyConstant.REQUEST_EMERGENCY_TEXT_LIST_UPDATE);
				}
				else if(templateSelList.size() == 0)
				{
					Context context = EmergencyActivity.this;
					CharSequence text = "Please , choose any emergency that you want to edit ";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
				else if(templateSelList.size() > 1)
				{
					Context context = EmergencyActivity.this;
					CharSequence text = "Please , choose any one emergency that you want to edit ";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			}
		});

		// Any non-empty selection goes to a confirmation dialog; an empty one only shows a toast.
		textDeleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(templateSelList.size() == 0)
				{
					Context context = EmergencyActivity.this;
					CharSequence text = "Please , choose any emergency that you want to delete ";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
				else
				{
					showAlertForDelete();
				}
			}
		});
		
		
		
		
		
		// isMedPro is written by the dialog's checkbox; while it is false, the medical profile
		// prompt appears on every onCreate.
		prefs = getSharedPreferences("emergency",Context.MODE_PRIVATE);
		if(!prefs.getBoolean("isMedPro", false))
		{
			showAlertForMedProfile();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmanu, menu);
		return true;
	}

	/**
	 * The settings item starts the preference screen and finishes this activity; every item
	 * returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings: {
			Intent intent = new Intent(this, com.lanteto.home.EmergencyPreference.class);
			startActivityForResult(intent, 0);
			finish();
		}
			break;
		}
		return true;
	}

	/**
	 * Asks for confirmation before deleting every template in templateSelList, with singular
	 * wording for one selected template and plural otherwise.
	 */
	private void showAlertForDelete()
	{
		String s = null;
		if(templateSelList.size() == 1)
		{
			s = "Are you sure you want to delete this template ? ";
		}
		else 
		{
			s = "Are you sure you want to delete these templates ?";
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EmergencyActivity.this);

		alertDialogBuilder.setTitle("Delete Template(s)");

		alertDialogBuilder
		.setMessage(s)
		.setCancelable(false)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// build an id list of the form "( id1 , id2 ) "
				String tempIds = "( ";
				// Empty before the first id and " , " after it, so selected ids 3 and 7 build "( 3
				// , 7 ) " with no leading separator.
				String comma = "";
				for (TemplateData templateItem : templateSelList) {
					tempIds += comma+templateItem.getId()+"";
					comma = " , ";
					if(templateItem.getTemplateHigh()) 
					{
						isHighDelete = true;
					}
				}
				tempIds += " ) ";

				templateDB.deleteMultiTemplate(tempIds, isHighDelete);

				// Reloading assigns a new list to the field the adapter reads, which is why
				// notifyDataSetChanged alone refreshes the view.
				textTemplateDefaultData = templateDB.getAllTextDefaultTemplates();
				textTemplateDefaultAdapter.notifyDataSetChanged();
				templateSelList.clear();
			}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// Clears the tick on the matching list items, found by indexOf and so by
				// TemplateData equality, so the rows redraw unticked.
				for (TemplateData templateItem : templateSelList) {
					int index = textTemplateDefaultData.indexOf(templateItem);
					if(index != -1)
					{
						TemplateData dataI = textTemplateDefaultData.get(index);
						dataI.setTemplateCheck(false);
					}
				}
				textTemplateDefaultAdapter.setTemplateDefaultAdapter(textTemplateDefaultData);
				textTemplateDefaultAdapter.notifyDataSetChanged();
				templateSelList.clear();
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	
	/**
	 * Offers to open EmergencyHome with the extra emer_entry set to true; the inflated checkbox
	 * view lets the user stop the prompt.
	 */
	private void showAlertForMedProfile()
	{
		String msg = "Wish to add your Contact Info and  Medical Profile ?";

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(EmergencyActivity.this);
		LayoutInflater li = LayoutInflater.from(this);
		View view = li.inflate(R.layout.checkbox, null);
		
		CheckBox doNotAsk = (CheckBox) view.findViewById(R.id.medProCheck);
		// The preference is written on every toggle, at once and whichever button is pressed
		// later, so ticking and then unticking leaves isMedPro false.
		doNotAsk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				SharedPreferences preferences = getSharedPreferences("emergency", Context.MODE_PRIVATE);
				edit = preferences.edit();
				edit.putBoolean("isMedPro", isChecked);
				edit.commit();
			}
		});
		
		alertDialogBuilder.setTitle("MEDICAL PROFILE");
		alertDialogBuilder.setView(view);
		alertDialogBuilder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				Intent intent = new Intent(EmergencyActivity.this,com.lanteto.home.EmergencyHome.class);
				intent.putExtra("emer_entry", true);
				startActivity(intent);
			}
		})
		.setNegativeButton("No",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Once started, the location text stays for 3000 ms, fades over 1500 ms and is set to GONE at
	 * the end, about 4.5 s in total.
	 */
	private void setAnimationForLocation()
	{
		fadeOutLoc = new AlphaAnimation(1.0f , 0.0f );
		fadeOutLoc.setDuration(1500);
		fadeOutLoc.setStartOffset(3000);
		fadeOutLoc.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {	}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) {
				locationTxt.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Chains the caption animations: fadeIn shows the panel and fades it in over 2000 ms, and its
	 * end starts fadeOut, which waits 3000 ms, fades over 1200 ms and then hides the panel, about
	 * 6.2 s overall.
	 */
	private void setAnimation()
	{
		fadeIn = new AlphaAnimation(0.0f , 1.0f );
		fadeIn.setDuration(2000);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {	
				mainCaptionPanel.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				mainCaptionPanel.startAnimation(fadeOut);
			}
		});


		fadeOut = new AlphaAnimation(1.0f , 0.0f );
		fadeOut.setDuration(1200);
		fadeOut.setStartOffset(3000);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				mainCaptionPanel.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Runs a blocking GET on the calling thread, here doInBackground, reads the body as UTF-8 and
	 * hands it to parseTemplateResponse with the same mode flag. It returns false only on a
	 * protocol or I/O error; a response without an entity, or a body that fails to parse, still
	 * returns true.
	 */
	private boolean sendTemplateRequest(String url,boolean val)
	{

		boolean isSuccess = true;
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				
				BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
				StringBuilder sb = new StringBuilder();
				// Lines are joined without their line breaks, which the JSON parse does not need.
				for(;;)
				{
					String str = in.readLine();
					if(str == null)
						break;
					sb.append(str);
				}
				in.close();
				
				parseTemplateResponse(sb.toString(), val);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			isSuccess = false;

		} catch (IOException e) {
			e.printStackTrace();
			isSuccess = false;
		}

		// A new client is made per request, and its connection manager is shut down on both the
		// success and the error path.
		client.getConnectionManager().shutdown();
		return isSuccess;
	}
	
	
	/**
	 * True only when an active network exists and reports itself connected; null network info
	 * counts as offline.
	 */
	public boolean internetIsAvailable() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
			return true;
		else
			return false;
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// For a list with id android.R.id.list, a fling sets mIsScrolling, which getView passes to
		// Cache.loadBitmap; any other state clears it and notifies the adapter so visible rows
		// bind again.
		if (view.getId() == android.R.id.list)
		{
			if (scrollState == SCROLL_STATE_FLING)
				mIsScrolling = true;
			else
			{
				mIsScrolling = false;
				textTemplateDefaultAdapter.notifyDataSetChanged();
			}
		}
	}

	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) { }

	/**
	 * Created with the activity on the main thread, so location replies are handled on the UI
	 * thread. MSG_GET_LOCATION carries a UserLocation in obj, and MSG_NETWORK_LOCATION means no
	 * location fix.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LocationService.MSG_GET_LOCATION:
				// The trimmed text is shown and fadeOutLoc later sets the view to GONE.
				UserLocation userLoc = (UserLocation) msg.obj;
				locationTxt.setText(userLoc.getUserLocation().trim());
				locationTxt.startAnimation(fadeOutLoc);
				
				break;
			case LocationService.MSG_NETWORK_LOCATION:
				locationTxt.setText("Make sure you are under open sky to get the accurate location , try again");
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Sent as replyTo in the register and unregister messages, so the service's replies are
	 * delivered to IncomingHandler on the main thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private boolean mIsScrolling;
	private Messenger mService = null;
	
	
	/**
	 * The single Boolean parameter picks the mode: true calls checkTemplate.php to learn whether
	 * new templates exist, and false calls getTemplate.php and stores the returned ones. Both send
	 * the current list size and the last stored update date.
	 */
	private class LoadMoreTemplates extends AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// Without a connection the task is cancelled before doInBackground; AsyncTask then
			// calls onCancelled instead of onPostExecute, so the no-network caption is set and
			// faded here.
			if (!internetIsAvailable()) {
				Context context = EmergencyActivity.this;
				CharSequence text = "Please , check your internet connection and try again ";
				int duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
				cancel(true);
				
				templateResponseCaption.setText("No network connection");
				mainCaptionPanel.startAnimation(fadeOut);
			}
			
			
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The static flag is cleared after every finished request, so the automatic download
			// in onCreate stays off until onDestroy restores it.
			EmergencyConstant.TEMPLATE_CAPTION_SHOW = false;
			// result is false only after a protocol or I/O error, and then nothing here changes
			// the screen.
			if(result)
			{
				if(newTemplates.size() > 0 && newTemplates != null)
				{

					// These templates were already inserted into the database on the worker
					// thread; here they are appended to the shown list, the time and count are
					// recorded, and the buffer is emptied.
					for(int i=0;i<newTemplates.size(); i++)
					{
						textTemplateDefaultData.add(newTemplates.get(i));
					}

					textTemplateDefaultAdapter.notifyDataSetChanged();
					setTemplateUpdate(newTemplates.size());
					newTemplates.clear();
				}
				if(templateResponse != null)
				{	
					
					// Example: newTemplateSize 1 gives "1 new template is added ", and 3 gives "3
					// new templates are added ".
					if(isAllTemplates)
					{
						templateResponse = "All templates are upto date";
					}
					else if(newTemplateSize == 1)
					{
						templateResponse = newTemplateSize+" new template is added "; 
					}
					else
					{
						templateResponse = newTemplateSize+" new templates are added "; 
					}

					// The update button is offered when rows exist, the server reported an update
					// and a previous update date was stored, since sendDate is "0" only when none
					// was; otherwise the caption fades in and out by itself.
					if(!textTemplateDefaultData.isEmpty() && !isAllTemplates && !sendDate.equals("0"))
					{
						updateTemplateBtn.setVisibility(View.VISIBLE);
						mainCaptionPanel.setVisibility(View.VISIBLE);
					}
					else
					{
						updateTemplateBtn.setVisibility(View.GONE);
						mainCaptionPanel.startAnimation(fadeIn);
						mainCaptionPanel.setVisibility(View.VISIBLE);
					}

					templateResponseCaption.setText(templateResponse);
				}
			}
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {

			// params[0] is the mode flag, so execute must be given exactly one value.
			Boolean val = params[0];
			if(!templateDB.isOpen())
				templateDB.open();

			TemplateUpdateData tdata = templateDB.getTemplateUpdate();
			// The last stored update date is URL-encoded for the query string; with no stored date
			// "0" is sent instead.
			sendDate = tdata.getTemplateUpdateDate();


			try {
				if(sendDate != null)
				{
					sendDate = URLEncoder.encode(tdata.getTemplateUpdateDate(),"utf-8");
				}
				else
				{
					sendDate = "0" ;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Boolean isSuccess;
			// true only checks for new templates, false downloads them
			if(val)
			{
				// Example: 5 shown templates and no stored date give
				// checkTemplate.php?records=5&date=0 after the host.
				String url = EmergencyConstant.TEMPLATE_HOST+"/emergency/checkTemplate.php?records="+textTemplateDefaultData.size()+"&date="+sendDate;
				isSuccess = sendTemplateRequest(url,true);
			}
			else
			{
				System.out.println("DATE SEND IS "+sendDate);
				String url = EmergencyConstant.TEMPLATE_HOST+"/emergency/getTemplate.php?records="+textTemplateDefaultData.size()+"&date="+sendDate;
				isSuccess = sendTemplateRequest(url,false);
			}

			return isSuccess;
		}

	}

	/**
	 * Records an update with a given date and count; the date is parsed with the yyyy-MM-dd
	 * HH:mm:ss pattern, a parse failure is only printed, and the value finally stored is temp as
	 * passed.
	 */
	public void setTemplateUpdate(String temp,int count)
	{
		TemplateUpdateData templateUpdate = new TemplateUpdateData();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			Date newDate = dateFormat.parse(temp);
			templateUpdate.setTemplateUpdateDate(dateFormat.format(newDate));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		templateUpdate.setTemplateUpdateDate(temp);
		templateUpdate.setTemplateUpdateCount(count);
		if(!templateDB.isOpen())
			templateDB.open();

		templateDB.insertTemplateUpdate(templateUpdate);
	}

	/**
	 * Records the current local time in yyyy-MM-dd HH:mm:ss form with the given count;
	 * doInBackground reads this date back as the next request's date parameter.
	 */
	public void setTemplateUpdate(int count)
	{
		TemplateUpdateData templateUpdate = new TemplateUpdateData();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		templateUpdate.setTemplateUpdateDate(dateFormat.format(date));
		templateUpdate.setTemplateUpdateCount(count);
		if(!templateDB.isOpen())
			templateDB.open();

		templateDB.insertTemplateUpdate(templateUpdate);
	}

	/**
	 * Expects a JSON object with string fields update and replace; a missing field or malformed
	 * text throws JSONException, which is printed, and any fields already set stay as they are. It
	 * runs on the background thread and only fills fields that onPostExecute reads later.
	 */
	public void parseTemplateResponse(String str,boolean val){

		try {
			JSONObject json = new JSONObject(str);
			String isUpdate = json.getString("update");
			json.getString("replace");

			// update "1" means new templates exist; new_records gives their count, and in download
			// mode that many entries are read from the templates array, so the array must hold at
			// least that many.
			if(isUpdate.equals("1"))
			{
				String newRecCnt = json.getString("new_records");
				int size = Integer.parseInt(newRecCnt);
				newTemplateSize = size;
				templateResponse = "set";

				if(!val)
				{
					for(int i=0;i<size; i++)
					{
						JSONObject templates = json.getJSONArray("templates").getJSONObject(i);
						TemplateData data = new TemplateData();
						data.setTemplateTitle(templates.getString("template_title"));
						data.setText(templates.getString("template_text"));
						data.setTemplateType(-1);
						// An icon value of "default" stores no URL or id, so getView shows the
						// built-in def drawable for it.
						if(templates.getString("template_icon") != null && !templates.getString("template_icon").equals("default"))
						{
							String url = templates.getString("template_icon");
							data.setTemplateIconUrl(url);

							// icon id is the file name of the icon url without ".png"
							String urlStr[] = url.split("\\.png")[0].split("/");
							// Example: a/b/fire.png splits to a/b/fire and then to its last
							// segment, fire.
							String urlId = urlStr[urlStr.length-1];
							data.setTemplateIconId(urlId);
						}
						else
						{
							data.setTemplateIconUrl(null);
							data.setTemplateIconId(null);
						}

						data.setTemplateType(-1);
						if(!templateDB.isOpen())
							templateDB.open();
						// The row id returned by insertTemplate becomes the template's id, which
						// the delete dialog later puts in its id list.
						long id = templateDB.insertTemplate(data);
						
						data.setId(String.valueOf(id));
						newTemplates.add(data);
					}
				}
			}
			else {
				// Any update value other than "1" counts as up to date, and the time is recorded
				// with a count of 0.
				isAllTemplates = true;
				templateResponse = "set";
				setTemplateUpdate(0);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The caption is hidden on every return from a started activity, whatever the result.
		mainCaptionPanel.setVisibility(View.GONE);

		// A successful result from the contact screen closes this screen. A successful template
		// edit or add reloads the list and clears the selection.
		if(requestCode == EmergencyConstant.EXIT_APP && resultCode == Activity.RESULT_OK)
		{
			finish();
		}
		if(requestCode == EmergencyConstant.REQUEST_EMERGENCY_TEXT_LIST_UPDATE && resultCode == Activity.RESULT_OK)
		{
			textTemplateDefaultData = templateDB.getAllTextDefaultTemplates();
			textTemplateDefaultAdapter.notifyDataSetChanged();
			templateSelList.clear();
		}
	}
	
	public TextTemplateDefaultAdapter getTemplateAdapter()
	{
		return textTemplateDefaultAdapter;
	}
	
	/**
	 * An ArrayAdapter whose count and items come from the activity's textTemplateDefaultData
	 * rather than the list given to the constructor; each item id is the row position, not the
	 * template id.
	 */
	public class TextTemplateDefaultAdapter extends ArrayAdapter<TemplateData> {

		private Context context;

		public TextTemplateDefaultAdapter(Context context, int resource,List<TemplateData> objects) {
			super(context, resource, objects);
			this.context = context;
		}

		/**
		 * Only reassigns the activity field; callers still call notifyDataSetChanged to redraw.
		 */
		public void setTemplateDefaultAdapter(List<TemplateData> templateDefaultList)
		{
			textTemplateDefaultData = templateDefaultList;
		}

		public int getCount() {
			return textTemplateDefaultData.size();
		}

		public TemplateData getItem(int position) {
			return textTemplateDefaultData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		

		/**
		 * Recycles rows through a ViewHolder kept as the row's tag; each bind re-tags the checkbox
		 * with the current TemplateData, so the one listener attached at inflation always updates
		 * the item the row now shows.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;

			TemplateData data = getItem(position);
			

			
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.text_template_default_row, parent,false);
				holder = new ViewHolder();

				holder.templateText = (TextView) convertView.findViewById(R.id.defText);
				holder.templateIcon = (ImageView) convertView.findViewById(R.id.defIcon);
				holder.templateTitle = (TextView) convertView.findViewById(R.id.defTitle);
				holder.templateCheck = (CheckBox) convertView.findViewById(R.id.templateCheck);
				holder.templateCheck.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
	                    
						boolean status = cb.isChecked();
						TemplateData template = (TemplateData) cb.getTag();
						template.setTemplateCheck(status);
						
						// The tick is kept on the TemplateData too, so a recycled row gets the
						// right state back from setChecked below.
						if(status)
						{
							templateSelList.add(template);
						}
						else
							templateSelList.remove(template);
					}
				});
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.templateText.setText(data.getText());
			holder.templateCheck.setTag(data);
		
			holder.templateCheck.setChecked(data.isTemplateCheck());
			
			holder.templateTitle.setText(data.getTemplateTitle());
			holder.templateTitle.setTag(data);
			
			if(holder.templateTitle.getTag() !=null)
			{
				TemplateData tagged = (TemplateData) holder.templateTitle.getTag();
				// A title equal to panic in any letter case is shown red and has no checkbox, so
				// it cannot be selected for editing or deletion.
				if(tagged.getTemplateTitle().equalsIgnoreCase("panic"))
				{
					holder.templateTitle.setTextColor(Color.RED);
					holder.templateCheck.setVisibility(View.GONE);
				}
				else
				{
					holder.templateTitle.setTextColor(Color.BLACK);
					holder.templateCheck.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				holder.templateTitle.setTextColor(Color.BLACK);
			}

			if(data.getTemplateIconUrl() != null)
			{
				// The icon URL is also kept as the view's tag, and Cache.loadBitmap gets the URL,
				// the view and the current fling state.
				holder.templateIcon.setTag(data.getTemplateIconUrl());
				mCache.loadBitmap(EmergencyActivity.this,data.getTemplateIconUrl(), holder.templateIcon,mIsScrolling);
				
			}
			else if(data.getTemplateIconUrl() == null)
			{
				holder.templateIcon.setImageResource(R.drawable.def);
			}

			return convertView;

		}

		class ViewHolder {
			TextView templateText,templateTitle;
			ImageView templateIcon;
			CheckBox templateCheck;
		}

	}
	
	/**
	 * Cancels only the check task from onCreate, closes the database, restores the static caption
	 * flag so a later onCreate may download automatically again, and unregisters from and unbinds
	 * the location service.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(mainCheckTask != null) 
		{
			mainCheckTask.cancel(true);
		}
		if(templateDB.isOpen()) 
		{
			templateDB.close();
		}
		EmergencyConstant.TEMPLATE_CAPTION_SHOW = true;
		
		templateSelList.clear();
		doUnbindService();
	}
}
