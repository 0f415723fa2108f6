/*
 * Lets the user write a text template, either a new one or an existing TemplateData passed in the
 * launching intent, and saves it through ContactDB. onCreate fills the title and body fields,
 * opens the database and wires the Clear, Done and Speak buttons. Done inserts or updates the
 * template, returns RESULT_OK and finishes. Speak starts the platform speech recognizer, whose
 * first match lands in the body through onActivityResult, and onDestroy closes the database.
 */
package com.lanteto.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanteto.R;
import com.lanteto.constants.EmergencyConstant;
import com.lanteto.data.ContactDB;
import com.lanteto.data.TemplateData;

import java.util.ArrayList;
import java.util.List;

public class TextTemplateAcitivity extends Activity {
	private EditText textTemplateTitle;
	private EditText textTemplateEdit;
	private Dialog textTemplateDialog;
	private String templateContent;
	private ContactDB templateDB;
	/**
	 * Set only when the launching intent carries extras; it makes Done update the existing
	 * template instead of inserting a new one.
	 */
	private boolean isUpdate=false;
	private AlertDialog.Builder builder;
	/**
	 * The parcelled template being edited; Done writes the new title and text onto this same
	 * object before passing it to updateTemplate.
	 */
	private TemplateData updateTemplateData;
	private static boolean isEditClick;
	static {
		isEditClick = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_template);
		textTemplateTitle = (EditText) findViewById(R.id.textTemplateTitle);
		textTemplateEdit = (EditText) findViewById(R.id.textTemplateEdit);
		// Any extras bundle at all switches the screen into edit mode, with the template read from
		// the "text_data" key.
		Bundle textTemplateBundle=getIntent().getExtras();
		if(textTemplateBundle!=null){
			TemplateData textData = (TemplateData) textTemplateBundle.getParcelable("text_data");
			this.setTitle("Edit "+textData.getTemplateTitle()+" Template");
			isUpdate=true;
			textTemplateTitle.setText(textData.getTemplateTitle());
			textTemplateEdit.setText(textData.getText());
			this.updateTemplateData=textData;
		}
		// Opened here and closed in onDestroy, so the Done handler can use the database at any
		// point while the activity lives.
		templateDB = new ContactDB(this);
		if(!templateDB.isOpen())
			templateDB.open();

		PackageManager pm = this.getPackageManager();

		textTemplateEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}

		});
		
		Button clearTemplateBtn = (Button) findViewById(R.id.clearTxtBtn);
		clearTemplateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the body is cleared; the title field keeps its text.
				textTemplateEdit.setText("");
			}
		});
		Button doneTemplateBtn = (Button) findViewById(R.id.doneTemplateBtn);
		doneTemplateBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				String inputText = textTemplateEdit.getText().toString();
				System.out.println("TEXT ENTERED" + inputText);
				templateContent = inputText;
				// Edit mode overwrites title and text on the passed template; otherwise a fresh
				// TemplateData with template type -1 is inserted.
				if(isUpdate){
					updateTemplateData.setTemplateTitle(textTemplateTitle.getText().toString());
					updateTemplateData.setText(inputText);
					templateDB.updateTemplate(updateTemplateData);
					Toast.makeText(TextTemplateAcitivity.this," Template Has Been Updated", Toast.LENGTH_SHORT).show();
				}else{
					TemplateData templateData=new TemplateData();
					templateData.setText(inputText);
					templateData.setTemplateTitle(textTemplateTitle.getText().toString());
					templateData.setTemplateType(-1);
					templateDB.insertTemplate(templateData);
					Toast.makeText(TextTemplateAcitivity.this," Template Has Been Added", Toast.LENGTH_SHORT).show();
				}
				// Reports success to the activity that started this one for a result, then closes
				// the editor.
				setResult(RESULT_OK);
				finish();
			}
		});
		
		

		Button speakNowBtn = (Button) findViewById(R.id.speakNowBtn);

		// Checks whether any installed activity handles ACTION_RECOGNIZE_SPEECH; with none, the
		// button is disabled and relabelled instead of firing an intent nothing could receive.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			speakNowBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startVoiceRecognitionActivity();
				}
			});
		} else {
			speakNowBtn.setEnabled(false);
			speakNowBtn.setText("Recognizer not present");
		}
	}

	// ********************************** SPEECH RECOGNIZER
	// *************************************//

	/**
	 * Fire an intent to start the voice recognition activity.
	 */
	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");
		// The result comes back to onActivityResult, which matches it by this same request code.
		startActivityForResult(intent, EmergencyConstant.VOICE_RECOGNITION_REQUEST_CODE);
	}

	/**
	 * Handle the results from the recognition activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled recognitions leave the body untouched and only reach
		// the superclass.
		if (requestCode == EmergencyConstant.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			// Put the first recognized match into the template text
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// The top match replaces the whole body rather than being appended to it.
			textTemplateEdit.setText(matches.get(0));
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Puts the static flag back to true, the value its static initializer gives it.
		isEditClick=true;
		if(templateDB.isOpen())
			templateDB.close();
	}
}
