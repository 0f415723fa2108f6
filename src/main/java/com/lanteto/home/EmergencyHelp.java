package com.lanteto.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lanteto.R;
import com.lanteto.template.EmergencyActivity;

/**
 * Welcome tour shown before the emergency templates. It is skipped when the "ask" preference is
 * true, unless the intent carries isMenu.
 */
public class EmergencyHelp extends Activity implements ViewSwitcher.ViewFactory {
	 private Button startTour,nextBtn,prevBtn;
	 private ScrollView welcomePanel;
	 private CheckBox askCheck;
	 private SharedPreferences prefs;
	 private SharedPreferences.Editor editor;
	 private Boolean isAsk = null;
	 private Boolean isMenu = false;
	 private ScrollView helpPanelOne=null,helpPanelTwo=null;
	 private LinearLayout pageContainer = null;
	 private Integer[] scrollArray = {R.layout.emer_help_one,R.layout.emer_help_two,R.layout.emer_help_three,R.layout.emer_help_four};
	 private TextView logoTitleTxt,titleTwo,titleThree,titleFour;
	 
	 private int firstScrollHeight;
	 
	 public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Check for SharedPreferences
			prefs = getSharedPreferences("emergency", MODE_PRIVATE);
			Bundle bundle = getIntent().getExtras();
			// "ask" is true only after the user ticks the checkbox below. A missing key means the
			// tour is shown.
			isAsk =prefs.getBoolean("ask",false);
			if(bundle!=null){
				isMenu=bundle.getBoolean("isMenu");
			}
			if(isMenu){
				isAsk= false; // when opened from the menu the tour is always shown
			}
			// This branch finishes before setContentView, so none of the view fields are bound.
			// Nothing below may run on this path.
			if(isAsk){
				// directly start the emergency activity instead of creating the emergency help activity
				Intent mIntent = new Intent(this, EmergencyActivity.class);
				startActivity(mIntent);
				finish();
		    }else{
		    	//Ask preferences are set to false lets show the help screen
		    	 
		    	// set no title
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				// set layout for the Activity
				setContentView(R.layout.emergency_help_v2);
				logoTitleTxt=  (TextView) findViewById(R.id.logoTitleTxt);
				Typeface myFont = Typeface.createFromAsset(getAssets(),"fonts/Days.ttf");
				logoTitleTxt.setTypeface(myFont);
				Html.fromHtml("With <b><font color='#EE0000'> JUST ONCE CLICK </font></b> now you can send pre-recorded Voice Alerts, Text and Location to family, friends, and in some cases first responders, in an emergency");
				Html.fromHtml("<b><font color='#EE0000'>SELECT YOUR EMERGENCY - ADD CONTACTS - ADD TEXT - RECORD VOICE </font></b>");
				Html.fromHtml("<b><font color='#EE0000'>NOTE: </font></b>Some Emergency Templates and related Texts are provided within the APP, you may use these, edit them, delete them or create your own templates for Emergencies you think you may encounter.");
			    
				// Final so the click listeners below can inflate tour pages with it.
				final LayoutInflater vi = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				titleTwo = (TextView) findViewById(R.id.titleTwo);
				titleThree = (TextView) findViewById(R.id.titleThree);
				titleFour = (TextView) findViewById(R.id.titleFour);
				helpPanelOne= (ScrollView) findViewById(R.id.helpPanelOne);
				helpPanelTwo = (ScrollView) findViewById(R.id.helpPanelTwo);
				welcomePanel =(ScrollView) findViewById(R.id.welcomePanel);
				startTour = (Button) findViewById(R.id.startTourBtn);
				// This listener reads nextBtn and pageContainer, which are assigned further down.
				// That works only because a click cannot arrive until onCreate has returned.
				startTour.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						welcomePanel.setVisibility(View.GONE);
						nextBtn.setVisibility(View.VISIBLE);
						View pageView = vi.inflate(scrollArray[index], null);
						// index is still 0 here. pageContainer holds exactly one page at position
						// 0 from now on.
						pageContainer.addView(pageView,index); // initial index and init the first view
						pageContainer.setVisibility(View.VISIBLE);
					}
				});
				
				pageContainer = (LinearLayout) findViewById(R.id.imgContainer);
				askCheck = (CheckBox) findViewById(R.id.askCheck);
				if(isMenu){
					askCheck.setVisibility(View.GONE);  // If opened from menu hide the checkbox
				}
				// Each toggle is committed at once. A checked box makes the next launch without
				// isMenu go straight to EmergencyActivity.
				askCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						editor = getSharedPreferences("emergency", MODE_PRIVATE).edit();
						editor.putBoolean("ask",isChecked);
						editor.commit();
					}
				});

				nextBtn=(Button) findViewById(R.id.nextBtn);
				nextBtn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// The button label doubles as the tour state, so this exact text must
						// match the one set below.
						if(nextBtn.getText().equals("FINISHED")){ // Finished btn has been pressed lets start Emergency Activity
							Intent mIntent = new Intent(EmergencyHelp.this, EmergencyActivity.class);
							startActivity(mIntent);
							finish();
						}else{
							// The bound comes from mImageIds, but the index goes into scrollArray,
							// so both arrays must keep the same length. With 4 pages the index
							// goes 0→1→2→3. At 3 the label becomes FINISHED, so ++index never
							// reaches 4.
							if(index!=mImageIds.length){
								// set btns to prev and next labels v imp
								nextBtn.setText("Next");
								prevBtn.setText("Prev");
								//increment to show the next page
								View pageView = vi.inflate(scrollArray[++index], null);
								// Remove before add, so the container never holds more than the
								// current page.
								pageContainer.removeViewAt(0);
								pageContainer.addView(pageView,0);
							}
							if(index==(mImageIds.length-1)){
								// it is reached the end set as FINISHED string
								nextBtn.setText("FINISHED");
								prevBtn.setText("Prev");
							}
						
						}
					}
				});
				prevBtn=(Button) findViewById(R.id.prevBtn);
				prevBtn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if(prevBtn.getText().equals("Skip Tour")){
							// skip the tour and go directly to the emergency templates
							Intent mIntent = new Intent(EmergencyHelp.this, EmergencyActivity.class);
							startActivity(mIntent);
							finish();
						}
						// The guard keeps --index from going below 0 on the first page.
						if((index>0)){
							
							View pageView = vi.inflate(scrollArray[--index], null);
							pageContainer.removeViewAt(0);
							pageContainer.addView(pageView,0);
							prevBtn.setText("Prev");
							nextBtn.setText("Next");
						}
						if(index==0){
							// at the first page offer to skip the tour
							prevBtn.setText("Skip Tour");
						}
					}
				});
				
		    }
	}
	
	        /**
	         * Only the length of this array is used here, as the page count for the Next button.
	         */
	        private Integer[] mImageIds = {
	        		R.drawable.emerdesign1,R.drawable.emerdesign2,R.drawable.emerdesign3,R.drawable.emerdesign4
	        };
	        
	/**
	 * Current tour page, an index into scrollArray: 0 to 3.
	 */
	private int index = 0;
	    	/**
	    	 * Required by ViewSwitcher.ViewFactory. Returns a white, centre-fitted ImageView with
	    	 * wrap-content frame layout params.
	    	 */
	    	public View makeView() {
	            ImageView i = new ImageView(this);
	            i.setBackgroundColor(0xFFFFFFFF);
	            i.setScaleType(ImageView.ScaleType.FIT_CENTER);
	            i.setLayoutParams(new FrameLayout.LayoutParams(
	                    FrameLayout.LayoutParams.WRAP_CONTENT,
	                    FrameLayout.LayoutParams.WRAP_CONTENT));
	            return i;
	    	}
	    	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(isMenu){
			// it means this activity was called from menu so on back open preferences
			Intent mIntent = new Intent(this, EmergencyPreference.class);
			startActivity(mIntent);
			finish();
		}
		
	}

}
