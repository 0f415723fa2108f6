/*
 * Drives the home-screen panic widget. onUpdate builds the layout and attaches three click
 * actions: open EmergencyActivity, broadcast an on/off toggle back to this provider, and open the
 * Emergency template picker. onReceive handles the widget's toggle and the picker's selection
 * alike: it flips the static isOn between "0" and "1", swaps the on and off button views, and
 * starts SMSService when switching on. All other broadcasts go to the standard AppWidgetProvider
 * dispatch.
 */
package com.lanteto.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.RemoteViews;

import com.lanteto.R;
import com.lanteto.constants.EmergencyConstant;
import com.lanteto.service.SMSService;
import com.lanteto.template.EmergencyActivity;

public class EmergencyWidget extends AppWidgetProvider {
	/**
	 * "0" means off and "1" means on; it is static because each broadcast reaches a fresh provider
	 * instance, and it lasts only as long as the process.
	 */
	private static String isOn="0";
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.emergency_widget_panic);
		enableEmergencyClick(remoteViews,context);
		ComponentName thisWidget = new ComponentName(context, EmergencyWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Pushes the views to every instance of this provider, not just the ids passed in.
        manager.updateAppWidget(thisWidget, remoteViews);
	    
	}
	
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }
	
	private final Messenger widgetMessenger = new Messenger(new IncomingHandler());
	public void enableEmergencyClick(RemoteViews remoteViews,Context context) {
		Intent emergencySMSIntent = new Intent(context, EmergencyActivity.class);
		PendingIntent pendingEmergencySMSIntent = PendingIntent.getActivity(context, 0, emergencySMSIntent, 0);
		// Every onUpdate resets the toggle state to off.
		isOn="0";
		remoteViews.setOnClickPendingIntent(R.id.emergencyWidgetTxt,pendingEmergencySMSIntent);
		Intent emergencyOnOffIntent = new Intent(context, EmergencyWidget.class);
		// onReceive decides from the static isOn, not from this extra, so the value captured here
		// is only what it was at build time.
		emergencyOnOffIntent.putExtra("status", isOn);
		emergencyOnOffIntent.setAction(EmergencyConstant.ACTION_WIDGET_UPDATE_FROM_WIDGET);
		PendingIntent pendingEmergencyOnOffIntent = PendingIntent.getBroadcast(context, 0, emergencyOnOffIntent,0);
		remoteViews.setOnClickPendingIntent(R.id.emergencyOnOff,pendingEmergencyOnOffIntent);
		
		Intent templateIntent = new Intent(context, Emergency.class);
		// Clears any activities above an existing Emergency instance instead of stacking another
		// copy.
		templateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingTemplateIntent = PendingIntent.getActivity(context, 0, templateIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.emergencyAddContact,pendingTemplateIntent);
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		System.out.println("on receive called"+isOn+" "+SMSService.isSMSService+" "+intent.getAction());
		if(intent.getAction().equals(EmergencyConstant.ACTION_WIDGET_UPDATE_FROM_WIDGET)){
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.emergency_widget_panic);
		    // Example: with isOn "0" the first tap shows the on button, starts SMSService with
		    // "higher" set, and stores "1"; the next tap shows the off button and stores "0".
		    if(isOn.equals("1")){
		    	//currently on: switch off
		    	remoteViews.setViewVisibility(R.id.emergencyOnBtn,View.GONE);
		    	remoteViews.setViewVisibility(R.id.emergencyOffBtn,View.VISIBLE);
		    	isOn="0";
			}
			else
			{
				//currently off: switch on and start the SMS service
				remoteViews.setViewVisibility(R.id.emergencyOffBtn,View.GONE);
				remoteViews.setViewVisibility(R.id.emergencyOnBtn,View.VISIBLE);
				Intent emergencySMSIntent = new Intent(context, SMSService.class);
				emergencySMSIntent.putExtra("higher", true);
				context.startService(emergencySMSIntent);
				isOn="1";
				System.out.println("Match N" + isOn);
			}
			
			ComponentName thisWidget = new ComponentName(context,EmergencyWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// A partial update merges only these visibility changes, keeping the click intents
			// attached in onUpdate.
			manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
		}
		else if(intent.getAction().equals(EmergencyConstant.ACTION_WIDGET_UPDATE_FROM_ACTIVITY)){
			Bundle bundle=intent.getExtras();
			String emergencyId=null;
			// Without extras, emergencyId stays null and the service is started with no id.
			if(bundle!=null)
				emergencyId=bundle.getString("emergencyid");
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.emergency_widget_panic);
		    if(isOn.equals("1")){
		    	//currently on: switch off
		    	remoteViews.setViewVisibility(R.id.emergencyOnBtn,View.GONE);
		    	remoteViews.setViewVisibility(R.id.emergencyOffBtn,View.VISIBLE);
		    	isOn="0";
			}
			else
			{
				//currently off: switch on and start the SMS service
				remoteViews.setViewVisibility(R.id.emergencyOffBtn,View.GONE);
				remoteViews.setViewVisibility(R.id.emergencyOnBtn,View.VISIBLE);
				Intent emergencySMSIntent = new Intent(context, SMSService.class);
				// Unlike the widget's own toggle, this path sends no "higher" extra and passes the
				// chosen template id when present.
				if(emergencyId!=null)
					emergencySMSIntent.putExtra("emergencyid", emergencyId);
				context.startService(emergencySMSIntent);
				isOn="1";
			}
			
			ComponentName thisWidget = new ComponentName(context,EmergencyWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
		}
		else
		    super.onReceive(context, intent);
    }
}
