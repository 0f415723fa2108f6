/*
 * Shows and edits the emergency contacts of one template. The template arrives in the
 * "templatedata" extra, its contacts are loaded from ContactDB, and they are listed in a
 * drag-and-drop TouchListView whose SMS, voice and location checkboxes write straight to the
 * database. A quick-action menu records or plays the template's voice message, and the Add button
 * opens the phone contact picker. Results come back through onActivityResult, which reloads the
 * list and updates the template order. The activity and IconicAdapter share the contactList field,
 * and each row's stored order is taken from its list position and saved in setContactList and
 * onDestroy.
 */
package com.lanteto.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanteto.R;
import com.lanteto.constants.EmergencyConstant;
import com.lanteto.data.ContactDB;
import com.lanteto.data.EmergencyData;
import com.lanteto.data.TemplateData;
import com.lanteto.home.EmergencyPanicHelp;
import com.lanteto.quickaction.ActionItem;
import com.lanteto.quickaction.QuickAction;
import com.lanteto.quickaction.QuickAction.OnActionItemClickListener;
import com.lanteto.record.VoiceRecord;
import com.lanteto.widget.TouchListView;

import java.io.File;
import java.util.List;

public class ContactActivity extends Activity {

	private List<EmergencyData> contactList;	
	private TouchListView tlv;
	private ContactDB contactDB;
	private ActionItem voiceItem;
	private ActionItem soundItem;
	private QuickAction quickAction; 	
	private ImageView expandBtn;
	private ScrollView scrollEmpty;		
	private TemplateData glbTemplateData;
	private static final int ID_VOICE_RECORD = 2 ;
	private static final int ID_SOUND = 3;
	private String templateID;
	private ImageView voiceRecord;
	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;
	/**
	 * Root for voice files, which are read from mainLoc + "/emergency/" + templateLinkId + ".wav".
	 */
	private File mainLoc = Environment.getExternalStorageDirectory();	
	/**
	 * Set after a recording returns RESULT_OK, so the voice checkbox can be ticked even while a
	 * row's cached template link is still null.
	 */
	private boolean isVoiceAssigned = false;
	private boolean isUpdate = false;
	public IconicAdapter adapter = null;
	private boolean isPanic = false;
	protected boolean isUpdated = true;
	private int sizeofEmergencyData = 0;
	private boolean isEmergencyExist = false;
	private boolean isHigher = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_listview);
		contactDB = new ContactDB(this);		
		if(!contactDB.isOpen()){
			contactDB.open();			
		}
		
		Bundle bundle = getIntent().getExtras();
		TextView textTitle = (TextView)this.findViewById(R.id.textTitle);
		TextView textSubTitle = (TextView)this.findViewById(R.id.textSubTitle);
		scrollEmpty = (ScrollView)this.findViewById(R.id.emptyScroll);
		
		if(bundle !=null){
		
			// The passed template supplies the titles and id, and is then replaced by the stored
			// copy so the voice link and flags reflect the database.
			glbTemplateData = (TemplateData) bundle.getParcelable("templatedata");
			textTitle.setText(glbTemplateData.getTemplateTitle());
			textSubTitle.setText(glbTemplateData.getText());		
			templateID = glbTemplateData.getId();
			
			glbTemplateData = contactDB.getTemplate(templateID);
			contactList = contactDB.getEmergencyData(templateID);
			
			if(contactList.size() == 0){
				scrollEmpty.setVisibility(View.VISIBLE);
			}
			else{
				scrollEmpty.setVisibility(View.GONE);
			}		
		}			
		
		// The darker sound icon marks a template that already has a stored voice link.
		if(glbTemplateData.getTemplateLink() != null)
			soundItem = new ActionItem(ID_SOUND, "Listen", getResources().getDrawable(R.drawable.sound_dark));
		else
			soundItem = new ActionItem(ID_SOUND, "Listen Voice", getResources().getDrawable(R.drawable.sound));
		voiceItem = new ActionItem(ID_VOICE_RECORD, "Record Voice", getResources().getDrawable(R.drawable.mic));
		
		//create QuickAction dialog
		quickAction = new QuickAction(this, 0);
		
		quickAction.addActionItem(voiceItem);
		quickAction.addActionItem(soundItem);
		
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {			
			@Override
			public void onDismiss() {				
			}
		});
		
		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				
				// The result comes back with REQUEST_VOICE_UPDATE, where the template is reloaded
				// and the Listen icon is switched.
				if (actionId == ID_VOICE_RECORD) { //Record voice selected
					
					Intent addIntent = new Intent(ContactActivity.this, VoiceRecord.class);
					addIntent.putExtra("templatedata", glbTemplateData);
					startActivityForResult(addIntent, EmergencyConstant.REQUEST_VOICE_UPDATE);
					
				} else if (actionId == ID_SOUND) {
										
					if(glbTemplateData.getTemplateLink() != null){
						
						// When playback cannot start, the file is treated as missing. The link is
						// cleared in the database, and it is cleared in memory only when exactly
						// one row was updated.
						if(!VoiceRecord.startRecordPlay(mainLoc.toString() + "/emergency/"+ glbTemplateData.getTemplateLinkId() + ".wav", soundItem, getResources().getDrawable(R.drawable.sound))){
							
							Toast.makeText(ContactActivity.this, "Voice message is lost from SD Card , Please re-record", Toast.LENGTH_LONG).show();
							
							long added = 0;
							
							if(!contactDB.isOpen()){
								contactDB.open();
							}
							
							added = contactDB.updateTemplateLink(templateID,null);							
							
							if(added == 1){
								glbTemplateData.setTemplateLink(null);								
							} 
						}
					}		
					else{
						Toast.makeText(ContactActivity.this, "Voice message has not been assigned yet", Toast.LENGTH_LONG).show();
					}
					
				} 
			}
		});
		
		expandBtn = (ImageView)findViewById(R.id.expandIcon);
		expandBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				quickAction.show(v);
				quickAction.setAnimStyle(QuickAction.ANIM_GROW_FROM_RIGHT);
			}
		});		
		
		Button doneContactBtn = (Button)this.findViewById(R.id.donePhoneContact);
		doneContactBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Finishing requires at least one contact.
				if(contactList.size() ==0){
					 
					Toast.makeText(ContactActivity.this, "Please, Add some contacts , by pressing Add button",Toast.LENGTH_SHORT).show();
				}
				else{
					showDlgForDone();			
				}		
			}
		});		
		
		Button addContactBtn = (Button)this.findViewById(R.id.addPhoneContact);
		Button clearContactBtn = (Button)this.findViewById(R.id.clearPhoneContact);
		
		addContactBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent addIntent = new Intent();
				addIntent.setAction(EmergencyConstant.PHONE_CONTACT_ACTIVITY_ACTION);
				addIntent.putExtra("templatedata", glbTemplateData);				
				addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The picker's result arrives with PHONE_CONTACTLIST (202) and triggers a reload
				// of the list.
				startActivityForResult(addIntent,  EmergencyConstant.PHONE_CONTACTLIST);
			}
		});
		
		clearContactBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The toast appears only when rows were deleted, but the list is emptied either
				// way.
				long delResult =  contactDB.deleteAllContacts(templateID);
				if(delResult != 0){
					Toast.makeText(ContactActivity.this, "All " + glbTemplateData.getTemplateTitle()  + " Emergency Contacts Have Been Deleted", Toast.LENGTH_SHORT).show();
				}				
				// Both lists are cleared because ArrayAdapter.clear empties the list the adapter
				// was built with, while getCount reads the contactList field. These can be
				// different lists after setContactList reassigns the field.
				adapter.clear();
				contactList.clear();
				scrollEmpty.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();				
			}
		});
		
		tlv = (TouchListView)this.findViewById(R.id.contactTouchList);
		View empty = findViewById(R.id.empty);  
		tlv.setEmptyView(empty);
		
		adapter = new IconicAdapter(this, R.layout.contact_item_row, contactList);	
		tlv.setAdapter(adapter);
		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);
		
		tlv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
				// Opens delivery options for the tapped contact, identified by its template id and
				// key id.
				EmergencyData item =  (EmergencyData) adapterView.getItemAtPosition(position);
				
				Intent intent = new Intent(ContactActivity.this,EmergencyOptions.class);
				intent.putExtra("templateid", item.getTemplateId());
				intent.putExtra("contactid", item.getKeyId());
				startActivity(intent);				
			}
		});
	}
	
	/**
	 * Moves a dragged row and records its new position as its order. For example, dragging from 3
	 * to 0 removes the item, reinserts it at 0 and sets its order to "0". The other rows get their
	 * orders reassigned from position when getView binds them again.
	 */
	private TouchListView.DropListener onDrop=new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {			
			EmergencyData item = adapter.getItem(from);
		    adapter.remove(item);
		    adapter.insert(item, to);
		    item.setOrder(String.valueOf(to));
		}
	};
	
	/**
	 * Deletes the swiped contact from the database, using the template-high overload when
	 * getTemplateHigh is true. The contact is then removed from the list, and the placeholder
	 * returns once no rows remain. The key id must parse as an int, or parseInt throws.
	 */
	private TouchListView.RemoveListener onRemove=new TouchListView.RemoveListener() {
		@Override
		public void remove(int which)
		{
			if(!contactDB.isOpen()){
				contactDB.open();			
			}
			
			isHigher = glbTemplateData.getTemplateHigh();
			
			if(!isHigher)
				contactDB.deleteContact(Integer.parseInt(adapter.getItem(which).getKeyId()), templateID);
			else
				contactDB.deleteContact(Integer.parseInt(adapter.getItem(which).getKeyId()), templateID,isHigher);
			
			adapter.remove(adapter.getItem(which));			
			
			if(adapter.getCount() == 0){
				scrollEmpty.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter is rebuilt on the current contactList, so its ArrayAdapter storage matches
		// the list that setContactList may have replaced.
		adapter = new IconicAdapter(this, R.layout.contact_item_row, contactList);
		tlv.setAdapter(adapter);
		
	}
	/**
	 * "Yes" finishes so the caller can set up another emergency. "No" opens the panic-help setup
	 * for an EXIT_APP result if the isPanic preference is false; otherwise it returns RESULT_OK
	 * and finishes.
	 */
	private void showDlgForDone() {
		
		prefs = getSharedPreferences("emergency", MODE_PRIVATE);
		isPanic = prefs.getBoolean("isPanic", false);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContactActivity.this);
		alertDialogBuilder.setTitle("Emergency Setup");
		alertDialogBuilder
		.setMessage("Do you want to add other Emergencies?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(!isPanic){					
					Intent intent = new Intent(ContactActivity.this, EmergencyPanicHelp.class);
					startActivityForResult(intent,EmergencyConstant.EXIT_APP);
				} else {
					setResult(Activity.RESULT_OK);
					finish();
				}
				dialog.cancel();
			}
			
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		
		
		super.onActivityResult(requestCode, resultCode, data);
		prefs = getSharedPreferences("emergency", MODE_PRIVATE);
		
		// Each case acts only on RESULT_OK; other result codes leave the screen unchanged.
		switch (requestCode) {
		case EmergencyConstant.PHONE_CONTACTLIST:
			if(resultCode == Activity.RESULT_OK){
				// Saves the current row orders, then reloads the contacts that the picker added.
				adapter.setContactList();	
				sizeofEmergencyData = contactDB.getEmergencyDataSize();
				if(contactList.size() > 0) {
					isEmergencyExist = true;
					
					// The delivery-options hint is shown unless the user ticked its "do not ask"
					// box, which stores isOption.
					if(!prefs.getBoolean("isOption", false))
						showAlertForOptions();
				}
				else
					isEmergencyExist = false;
				
				if(!contactDB.isOpen()){
					contactDB.open();
				}
				// With a total of 1, the call is updateTemplateOrder(templateID, 0, true) and the
				// break skips the second check. With 3, it is (templateID, 2, false). When this
				// template has no contacts, no order is written.
				if(sizeofEmergencyData == 1 && isEmergencyExist ){
					contactDB.updateTemplateOrder(templateID,(sizeofEmergencyData -1), true);
					break;
				}
				if(sizeofEmergencyData > 1 && isEmergencyExist)
					contactDB.updateTemplateOrder(templateID,(sizeofEmergencyData -1), false);
			}
			break;			
		case EmergencyConstant.REQUEST_VOICE_UPDATE:
			if(resultCode == Activity.RESULT_OK){				
				if(!contactDB.isOpen()){
					contactDB.open();
				}
				glbTemplateData = contactDB.getTemplate(glbTemplateData.getId());
				isVoiceAssigned = true;
				// Index 1 is the Listen item, because the record item was added first.
				quickAction.getActionItem(1).setImageIcon( getResources().getDrawable(R.drawable.sound_dark));
			}
			break;
		case EmergencyConstant.EXIT_APP:
			if(resultCode == Activity.RESULT_OK){
				// Passes the panic-help result on to this activity's caller, so the whole setup
				// chain closes.
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Writes each row's position-based order back before the database is closed; this step
		// must run before the close below.
		for(int i = 0; i < adapter.getCount();i++){
			contactDB.updateContact(adapter.getItem(i).getKeyId(), adapter.getItem(i).getTemplateId(), adapter.getItem(i).getOrder());
		}
		
		if(contactDB.isOpen()){
			contactDB.close();
		}
		
		if(isUpdate){			
			isUpdate = false;
		}
	}
	
	/**
	 * Caches a row's views so that recycled rows skip the findViewById lookups; getCheckBox
	 * returns the SMS box.
	 */
	static class ViewHolder
	{
		TextView label;
		TextView number;
		TextView no;
		CheckBox chkSMS;
		CheckBox chkVoice;
		CheckBox chkLoc;

		public CheckBox getCheckBox()
		{
			return chkSMS;
		}

		public void setCheckBox(CheckBox checkBox)
		{
			this.chkSMS = checkBox;
		}
	}

	public class IconicAdapter extends ArrayAdapter<EmergencyData>
	{
		Context context;
		int isExtraVisible = View.GONE;
	
		public IconicAdapter(Context context, int textviewid, List<EmergencyData> list)
		{
			super(context, textviewid, list);			
			this.context = context;
		}
		
		/**
		 * Count and items come from the outer contactList field rather than the ArrayAdapter
		 * storage, so reassigning that field takes effect after notifyDataSetChanged.
		 */
		@Override
		public int getCount()
		{
			return contactList.size();
		}

		@Override
		public EmergencyData getItem(int position)
		{
			return contactList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Uses the row position as its id, so ids shift whenever rows move.
			return position;
		}
		
		public void setContactList(){
			
			if(!contactDB.isOpen()){
				contactDB.open();
			}
			
			// Saves the on-screen order before contactList is replaced by the database copy, so
			// reordering done here is not lost.
			for(int i = 0; i < adapter.getCount();i++){
				contactDB.updateContact(adapter.getItem(i).getKeyId(), adapter.getItem(i).getTemplateId(), adapter.getItem(i).getOrder());
			}
			
			contactList = contactDB.getEmergencyData(templateID);
			
			if(contactList.size() !=0){
				scrollEmpty.setVisibility(View.GONE);
			}
			else{
				scrollEmpty.setVisibility(View.VISIBLE);
			}
			
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			EmergencyData myview = getItem(position);
						
			// Listeners are attached only when a row is inflated. They find their contact through
			// the checkbox tag, which is reset on every bind, so a recycled row always acts on the
			// contact it currently shows.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.contact_item_row, parent, false);
				
				holder= new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.conNameTxt);
				holder.number = (TextView) convertView.findViewById(R.id.conNumberTxt);
				holder.no = (TextView) convertView.findViewById(R.id.conNoTxt);
				
				holder.chkLoc = (CheckBox) convertView.findViewById(R.id.conLocTxt);
				holder.chkLoc.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CheckBox cb = (CheckBox) v;
						EmergencyData ch = (EmergencyData) cb.getTag();
						// Updates the item in memory first, then the stored flag for that contact
						// key and template.
						ch.setCheckedLoc(cb.isChecked());
						
						if(!contactDB.isOpen()){
							contactDB.open();
						}						
						contactDB.updateCheckLoc(Integer.parseInt(ch.getKeyId()), ch.getTemplateId(),cb.isChecked());
						
						if(cb.isChecked()){
							isUpdate = true;
						}
					}
				});
				
				holder.chkSMS = (CheckBox) convertView.findViewById(R.id.conSMSTxt);
				holder.chkSMS.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CheckBox cb = (CheckBox) v;
						EmergencyData ch = (EmergencyData) cb.getTag();
						ch.setCheckedSMS(cb.isChecked());
						
						if(!contactDB.isOpen()){
							contactDB.open();
						}
						
						contactDB.updateCheckSMS(Integer.parseInt(ch.getKeyId()), ch.getTemplateId(),cb.isChecked());
						if(cb.isChecked()){
							isUpdate = true;
							Toast.makeText(ContactActivity.this, "Selected contact will receive instant Text Message", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
				holder.chkVoice = (CheckBox) convertView.findViewById(R.id.conVoiceTxt);
				holder.chkVoice.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						CheckBox cb = (CheckBox) v;
						EmergencyData ch = (EmergencyData) cb.getTag();
						
						// Voice delivery is refused when the contact has no template link and
						// nothing was recorded in this session; the box is unticked and the
						// database is left unchanged.
						if((ch.getTemplateLink() == null) && !isVoiceAssigned){
							cb.setChecked(false);
							Toast.makeText(ContactActivity.this, "Please , record your voice message first", Toast.LENGTH_LONG).show();
						}
						else {
							ch.setCheckedVoice(cb.isChecked());
													
							if(!contactDB.isOpen()){
								contactDB.open();
							}
							
							contactDB.updateCheckVoice(Integer.parseInt(ch.getKeyId()), ch.getTemplateId(),cb.isChecked());
							if(cb.isChecked()){
								isUpdate = true;
								Toast.makeText(ContactActivity.this, "Selected contact will receive Voice Message", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.label.setText(myview.getName());
			holder.number.setText(myview.getNumber());
			// Row labels and stored order both follow the display position. For example, the third
			// row shows "# 2" and gets order "2".
			holder.no.setText("# "+position);
			myview.setOrder(String.valueOf(position));
						
			holder.chkSMS.setTag(myview);
			holder.chkSMS.setChecked(myview.getCheckedSMS());
			
			holder.chkVoice.setTag(myview);
			holder.chkVoice.setChecked(myview.getCheckedVoice());
			
			holder.chkLoc.setTag(myview);
			holder.chkLoc.setChecked(myview.getCheckedLoc());

			
			return (convertView);
		}
	}
	
	/**
	 * Explains that tapping a contact opens its delivery options. The "do not ask" box commits
	 * isOption at every change, and onActivityResult checks that value before showing this dialog
	 * again.
	 */
	private void showAlertForOptions(){
		
		String msg = "Tap the contact phone number to select delivery options for that contact";
		
		edit = getSharedPreferences("emergency", MODE_PRIVATE).edit();
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ContactActivity.this);
		 LayoutInflater li = LayoutInflater.from(this);
         View view = li.inflate(R.layout.option_help_dialog, null);
         
         CheckBox doNotAsk = (CheckBox)view.findViewById(R.id.optionsCheck);
 		
 		doNotAsk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
 			@Override
 			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
 				edit.putBoolean("isOption", isChecked);	
 				edit.commit();
 				}
 			});
 		 		 
		alertDialogBuilder.setTitle("Add Delivery Options");
		alertDialogBuilder.setView(view)
		.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		
	}
}
