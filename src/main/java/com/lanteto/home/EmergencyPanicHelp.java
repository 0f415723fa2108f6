/*
 * Shows a help page for the panic bar with a close button and a checkbox. Close returns RESULT_OK
 * with isClosePress set to true and finishes. Each toggle of the checkbox writes isPanic to the
 * "emergency" preferences and commits it at once, whether or not the page is then closed.
 */
package com.lanteto.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanteto.R;

public class EmergencyPanicHelp extends Activity {

	private Button closeHelpBtn;
	private CheckBox askCheck;
	private SharedPreferences.Editor editor;
	
	 public void onCreate(Bundle savedInstanceState)
	    {
	    	super.onCreate(savedInstanceState);
	    	setContentView(R.layout.emer_panic_bar_help);
	    	closeHelpBtn = (Button) findViewById(R.id.closeHelpBtn);
	    	closeHelpBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent mIntent = new Intent();
					mIntent.putExtra("isClosePress", true);
					// The caller receives this result only if it started this activity for a
					// result.
					setResult(RESULT_OK, mIntent);
					finish();
				}
			});
	    	
	    	askCheck = (CheckBox) findViewById(R.id.askCheckPanic);
			askCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					editor = getSharedPreferences("emergency", MODE_PRIVATE).edit();
					editor.putBoolean("isPanic",isChecked);
					editor.commit();
				}
			});
	    	
	    }
}
