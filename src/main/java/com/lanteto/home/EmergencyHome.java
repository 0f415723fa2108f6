/*
 * Shows and edits the user's contact and medical profile, kept in the "emergency"
 * SharedPreferences file under the uc_ keys. onCreate finds every field, then readValues fills
 * them from the stored values. Clear wipes both the stored profile and the fields. Done saves only
 * when name, mobile number and country code are all filled in, and then sets isMedPro to true. The
 * back key leads to the preferences screen unless the screen was opened with the emer_entry extra.
 */
package com.lanteto.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanteto.R;

public class EmergencyHome extends Activity {
	private EditText userName,userMobileNumber,userCountryCode,userHeight,userWeight,userAllergies,userPresc,userSpecCond;
	private Spinner userBloodGrp;
	private TextView logoTitleTxt;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Button clearBtn,doneBtn;
	/**
	 * Stays false unless the launching intent carries emer_entry set to true. EmergencyPreference
	 * launches this screen without that extra.
	 */
	private boolean isEntry = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_contact_info);
		
//		Check Preference screen bundle to check if this screen was opened from there
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			isEntry = bundle.getBoolean("emer_entry",false);
		}
		
		logoTitleTxt=  (TextView) findViewById(R.id.logoTitleTxt);
		Typeface myFont = Typeface.createFromAsset(getAssets(),"fonts/Days.ttf");
		logoTitleTxt.setTypeface(myFont);
		
		userName= (EditText) findViewById(R.id.nameTxt);
		userMobileNumber = (EditText) findViewById(R.id.mobileNumber);
		userCountryCode = (EditText) findViewById(R.id.countryCode);
		userHeight = (EditText) findViewById(R.id.heightTxt);
		userWeight = (EditText) findViewById(R.id.weightTxt);
		userBloodGrp = (Spinner) findViewById(R.id.bloodGrpTxt);
		userAllergies = (EditText) findViewById(R.id.allerTxt);
		userPresc = (EditText) findViewById(R.id.presTxt);
		userSpecCond = (EditText) findViewById(R.id.specCondTxt);
		// Must run after all the findViewById calls, because it writes into every field.
		readValues();
		
		clearBtn= (Button) findViewById(R.id.clearUerInfo);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				editor = getSharedPreferences("emergency", MODE_PRIVATE).edit();
				// Putting a null string removes the key, so readValues falls back to "" for each
				// cleared field.
				editor.putString("uc_name",null);
				editor.putString("uc_number",null);
				editor.putString("uc_cc",null);
				editor.putString("uc_height",null);
				editor.putString("uc_weight",null);
				editor.putString("uc_bloodgrp",null);
				// The position is reset to "0" rather than removed, so the Integer.parseInt in
				// readValues reads a valid index.
				editor.putString("uc_bloodgrppos","0");
				editor.putString("uc_allergies",null);
				editor.putString("uc_speccond",null);
				editor.putString("uc_presc",null);
				editor.putBoolean("isMedPro",false);
				editor.commit();
				userName.setText("");
				userMobileNumber.setText("");
				userCountryCode.setText("");
				userHeight.setText("");
				userWeight.setText("");
				userBloodGrp.setSelection(0);
				userAllergies.setText("");
				userPresc.setText("");
				userSpecCond.setText("");
			}
		});
		doneBtn = (Button) findViewById(R.id.doneUerInfo);
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Each blank required field appends its label to userMsg. For example, a blank
				// name and a blank country code give "Please Enter User Name Country Code ".
				boolean isFieldEmpty = false;
				String userMsg = "Please Enter ";
				editor = getSharedPreferences("emergency", MODE_PRIVATE).edit();
				if(userName.getText().toString().trim().length()>0){
					editor.putString("uc_name",userName.getText().toString());
				}else{
					userMsg+="User Name ";
					isFieldEmpty=true;
				}
				if(userMobileNumber.getText().toString().trim().length()>0){
					editor.putString("uc_number",userMobileNumber.getText().toString());
				}else{
					userMsg+="Mobile Number ";
					isFieldEmpty=true;
				}
				if(userCountryCode.getText().toString().trim().length()>0){
					editor.putString("uc_cc",userCountryCode.getText().toString());
				}else{
					userMsg+="Country Code ";
					isFieldEmpty=true;
				}
				// Optional fields are written only when non-blank. An emptied optional field is
				// removed, so readValues falls back to "" for it.
				if(userHeight.getText().toString().trim().length()>0){
					editor.putString("uc_height",userHeight.getText().toString());
				}else{
					editor.remove("uc_height");
				}
				if(userWeight.getText().toString().trim().length()>0){
					editor.putString("uc_weight",userWeight.getText().toString());
				}else{
					editor.remove("uc_weight");
				}
				// The position is stored as a string and parsed back with Integer.parseInt in
				// readValues, which then restores the spinner selection.
				if(userBloodGrp.getSelectedItem().toString().trim().length()>0){
					editor.putString("uc_bloodgrp",userBloodGrp.getSelectedItem().toString());
					editor.putString("uc_bloodgrppos",String.valueOf(userBloodGrp.getSelectedItemPosition()));
				}
				if(userAllergies.getText().toString().trim().length()>0){
					editor.putString("uc_allergies",userAllergies.getText().toString());
				}else{
					editor.remove("uc_allergies");
				}
				if(userPresc.getText().toString().trim().length()>0){
					editor.putString("uc_presc",userPresc.getText().toString());
				}else{
					editor.remove("uc_presc");
				}
				if(userSpecCond.getText().toString().trim().length()>0){
					editor.putString("uc_speccond",userSpecCond.getText().toString());
				}else{
					editor.remove("uc_speccond");
				}
				// The editor is committed only when no required field is blank. Otherwise its
				// pending changes are dropped, so nothing is saved, not even the optional fields,
				// and the screen stays open.
				if(!isFieldEmpty){
					editor.putBoolean("isMedPro",true);
					editor.commit();
					finish();
				}else{
					Toast.makeText(EmergencyHome.this, userMsg, Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes this activity. The branches below only decide
		// whether the preferences screen is shown again.
		super.onBackPressed();
		if(!isEntry){   // opened from Preferences activity
			// it means this activity was called from menu so on back open preferences
			Intent mIntent = new Intent(this, EmergencyPreference.class);
			// The preferences screen that opened this one is brought back, not started again.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(mIntent);
			finish();
		}else{   // first entry normal flow
			finish();
		}
		
	}
	
	/**
	 * Any missing key falls back to "" for text and to position 0 for the blood group spinner.
	 */
	private void readValues(){
		prefs = getSharedPreferences("emergency", MODE_PRIVATE);
		userName.setText(prefs.getString("uc_name",""));
		userMobileNumber.setText(prefs.getString("uc_number",""));
		userCountryCode.setText(prefs.getString("uc_cc",""));
		userHeight.setText(prefs.getString("uc_height",""));
		userWeight.setText(prefs.getString("uc_weight",""));
		userBloodGrp.setSelection(Integer.parseInt(prefs.getString("uc_bloodgrppos","0")));
		userAllergies.setText(prefs.getString("uc_allergies",""));
		userPresc.setText(prefs.getString("uc_presc",""));
		userSpecCond.setText(prefs.getString("uc_speccond",""));
		
	}

}
