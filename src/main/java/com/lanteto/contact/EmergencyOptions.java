package com.lanteto.contact;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.lanteto.R;
import com.lanteto.data.ContactDB;
import com.lanteto.data.EmergencyData;

/**
 * This activity is for setting up options for sending alert to the contact
 * */
public class EmergencyOptions extends Activity {

	OptionAdapter optionAdapter;
	private Button doneBtn;
	ListView optionList;
	private ContactDB emerDB;
	private String[] options = {"Text","Voice","Location","Medical Profile"};
	private boolean isVoice,isSMS,isMed,isLoc;
	private String templateID, voiceLink;
	private EmergencyData emergencyData;
	private String contactID;

/**
 * Initializing DB.
 * Initializing Views and getting instance variables from calling activity.
 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Initializing database
		emerDB = new ContactDB(this);
		if(!emerDB.isOpen()){
			emerDB.open();
		}
		
		//Initializing layout
		setContentView(R.layout.emer_options);
		
		Bundle data = getIntent().getExtras();
		if(data!=null){
			//Getting data from calling activity
			templateID = data.getString("templateid");
			contactID = data.getString("contactid");
			//initializing Button and adding event
			doneBtn = (Button)findViewById(R.id.doneOptionBtn);
			doneBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//display message to user
					Toast.makeText(EmergencyOptions.this, "Alerts Saved", Toast.LENGTH_SHORT).show();
					EmergencyOptions.this.finish();
				}
			});
			
			//getting emergency data of selected contact
			emergencyData = emerDB.getEmergencyContactData(templateID, contactID);
			
			/**
			 * setting the options selected value
			 * */
			isVoice = emergencyData.getCheckedVoice();
			isSMS = emergencyData.getCheckedSMS();
			isMed = emergencyData.getCheckdMed();
			isLoc =  emergencyData.getCheckedLoc();
			
			// A null template link is taken to mean no voice message has been recorded yet.
			voiceLink = emergencyData.getTemplateLink();
		}

		
		//Initializing list view
		optionList = (ListView)findViewById(R.id.optionList);
		optionList.setCacheColorHint(Color.WHITE);
		optionList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// getView is overridden, so this id is not used to bind the rows.
		optionAdapter = new OptionAdapter(this, R.id.optionTxt, options);
		optionList.setAdapter(optionAdapter);
		
	}

/**
 * As soon as activity is finished close the database connection
 * */	
	@Override
	public void onDestroy() {
	
		super.onDestroy();
		if(emerDB.isOpen()){
			emerDB.close();
		}
	}
	
/**
 * Custom Array adapter for showing options to user	
 * */
	private class OptionAdapter extends ArrayAdapter<String>{
		Context context;
		String[] data;
		/**
		 * Setting the options to fill in list
		 * */
		public OptionAdapter(Context context, int textViewResourceId,
				String[] objects) {
			
			super(context, textViewResourceId, objects);
			this.context = context;
			data = objects;
		}
		
		@Override
		public String getItem(int position) {
			
			// This reads the adapter's own copy of the labels, which getView also uses.
			return data[position];
		}
		
		

		/**
		 * (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 * 
		 * Sets the option list for user
		 * Also provides a check option box with every option
		 * When user checks the text or voice option a toast notification is displayed
		 * Also if on click the option is voice message, then check if the user have recorded the voice
		 * If voice message is not recorded by the user messages him to record voice message
		 * */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			
			// The click listener is attached only when a row is first inflated. Reused rows keep
			// it and rely on the tag set below.
			if(row==null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.emer_options_row, null);
				holder = new ViewHolder();
				
				holder.optionCheckBox = (CheckBox)row.findViewById(R.id.optionTxt);
				holder.optionCheckBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						CheckBox checkBox = (CheckBox)v;
						// The tag is the option label that getView sets on each bind. It is read
						// at click time, so a recycled row writes to the option it currently
						// shows.
						String tag = (String) v.getTag();
						// The update calls below need an open connection.
						if(!emerDB.isOpen()){
							emerDB.open();
						}
						
						if(tag.equalsIgnoreCase("voice")){
							
							// With no recorded voice message the box is unchecked before the
							// update below, so the database stores false for voice and the toast
							// that follows is skipped.
							if(voiceLink==null){
								Toast.makeText(EmergencyOptions.this, "Please , record your voice message first", Toast.LENGTH_LONG).show();
								checkBox.setChecked(false);
							}
							isVoice = checkBox.isChecked();
							
							// contactID must be numeric text, or parseInt throws.
							emerDB.updateCheckVoice(Integer.parseInt(contactID), templateID,checkBox.isChecked());
							
							if(checkBox.isChecked()){
								Toast.makeText(EmergencyOptions.this, "Selected contact will receive Voice Message", Toast.LENGTH_SHORT).show();
							}
							
						}
						if(tag.equalsIgnoreCase("text")){
							emerDB.updateCheckSMS(Integer.parseInt(contactID), templateID, checkBox.isChecked());
							isSMS = checkBox.isChecked();
							if(checkBox.isChecked()){
								Toast.makeText(EmergencyOptions.this, "Selected contact will receive instant Text Message", Toast.LENGTH_SHORT).show();
							}
							
						}
						
						if(tag.equalsIgnoreCase("location")){
							emerDB.updateCheckLoc(Integer.parseInt(contactID), templateID, checkBox.isChecked());
							isLoc = checkBox.isChecked();
						}
						
						if(tag.equalsIgnoreCase("medical profile")){
							emerDB.updateCheckMed(Integer.parseInt(contactID), templateID, checkBox.isChecked());
							isMed = checkBox.isChecked();
						}
						
						
						
					}
				});

				row.setTag(holder);
			}else{
				holder = (ViewHolder)row.getTag();
			}
			
			// These labels must match the entries in options, ignoring case. A label with no match
			// leaves the box in its previous state.
			if(data[position].equalsIgnoreCase("text")){
				holder.optionCheckBox.setChecked(isSMS);
			}
			
			if(data[position].equalsIgnoreCase("voice")){
				holder.optionCheckBox.setChecked(isVoice);
			}
			if(data[position].equalsIgnoreCase("location")){
				holder.optionCheckBox.setChecked(isLoc);
			}
			if(data[position].equalsIgnoreCase("medical profile")){
				holder.optionCheckBox.setChecked(isMed);
			}
			
			
			
			holder.optionCheckBox.setText(data[position]);
			// This must be set on every bind, including for reused rows, or the listener would
			// update the option the row showed before.
			holder.optionCheckBox.setTag(data[position]);
			
			
			return row;
		}
		
	}

	/**
	 * Holds the option check box of a list row
	 * */
	static class ViewHolder{
		CheckBox optionCheckBox;
	}
	
}
