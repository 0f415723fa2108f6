/*
 * Shows the stored emergency templates in a drag-to-reorder TouchListView and lets the user pick
 * one for the widget. Tapping a row broadcasts the template id to EmergencyWidget with
 * ACTION_WIDGET_UPDATE_FROM_ACTIVITY and closes the screen. Dragging moves the item within the
 * adapter and renumbers every item's template order. The adapter reads the activity's
 * emergencyList field directly, and onDestroy writes each item's order back to ContactDB before
 * closing the database.
 */
package com.lanteto.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanteto.R;
import com.lanteto.constants.EmergencyConstant;
import com.lanteto.data.ContactDB;
import com.lanteto.data.EmergencyData;

import java.util.ArrayList;
import java.util.List;

public class Emergency extends Activity {
	
	private TouchListView emergencyListView;
	private EmergencyAdapter emergencyAdapter;
	private List<EmergencyData> emergencyList;
	private ContactDB emergencyDB;
	private ArrayList<String> checkedId=new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emergency_widget_list);
		
		emergencyDB= new ContactDB(this);
		if(!emergencyDB.isOpen())
			emergencyDB.open();
		
		// Loaded once per launch; the adapter's getCount and getItem read this field rather than
		// the adapter's own storage.
		emergencyList=emergencyDB.getEmergencyData();
	
		emergencyListView=(TouchListView)findViewById(android.R.id.list);
		View emergencyempty=findViewById(R.id.emergencyempty);
		// The emergencyempty view is shown in place of the list whenever the adapter reports zero
		// items.
		emergencyListView.setEmptyView(emergencyempty);
		emergencyListView.setCacheColorHint(Color.WHITE);
		emergencyAdapter=new EmergencyAdapter(this,R.layout.emergency_widget_list,emergencyList);
		emergencyListView.setAdapter(emergencyAdapter);

		emergencyListView.setDropListener(onDrop);
		emergencyListView.setRemoveListener(onRemove);
		
		emergencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
				 // getItemAtPosition goes through the adapter's getItem, so this is the same
				 // object shown in the tapped row.
				 EmergencyData emergencyData = (EmergencyData)parent.getItemAtPosition(position);
				 Intent onOffIntent=new Intent(Emergency.this,EmergencyWidget.class);
				 onOffIntent.putExtra("emergencyid",emergencyData.getTemplateId());
				 onOffIntent.setAction(EmergencyConstant.ACTION_WIDGET_UPDATE_FROM_ACTIVITY);
				 // EmergencyWidget toggles its on/off state on this action and, when switching on,
				 // forwards the id to SMSService.
				 sendBroadcast(onOffIntent);
				 finish();
				
			}
	    });
	}
			
	
	class EmergencyAdapter extends ArrayAdapter<EmergencyData> {
		private Context context;
		class ViewHolder {
			TextView templateTitle;
			TextView templateText;
			int pos;
		}
		
		public EmergencyAdapter(Context context, int textViewResourceId, List<EmergencyData> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			
		}
		public int getCount() {
			return emergencyList.size();
		}
	    public EmergencyData getItem(int position) {
	        return emergencyList.get(position);   
	    }
	    
	    public long getItemId(int position) {
	        // Row ids are plain positions, not template ids.
	        return position;
	    }

	    
		/**
		 * Only swaps the list the adapter reads; it does not refresh the view by itself.
		 */
		public void setTemplateAdapter(List<EmergencyData> list){
			emergencyList=list;
		}

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	  ViewHolder holder=null;
	          EmergencyData widgetData=null;
	     
	          widgetData = getItem(position);
	          
	          // New rows are inflated once and their TextViews cached in a ViewHolder tag, so
	          // recycled rows skip findViewById.
	          if (convertView == null) {
	             LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             convertView = inflater.inflate(R.layout.emergency_widget_row, parent, false);
	             holder = new ViewHolder();
	             holder.templateTitle = (TextView) convertView.findViewById(R.id.emergencyTitleTxt);
	             holder.templateText = (TextView) convertView.findViewById(R.id.emergencyTxt);
	        	 convertView.setTag(holder);
				   
	          } else {
	        	  holder=((ViewHolder) convertView.getTag());
	             
	          }
	          holder.templateText.setText(widgetData.getText());
	          holder.templateTitle.setText(widgetData.getTemplateTitle());
	          // Binding a row also stamps its displayed position as the template order.
	          widgetData.setTemplateOrder(position);
	          holder.pos=position;
	          return convertView;
	        }
	
	}
	private TouchListView.DropListener onDrop=new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Example: dropping from 0 to 2 on [A, B, C] removes A to give [B, C], inserts it at 2
			// to give [B, C, A], and the loop below sets orders B=0, C=1, A=2.
			EmergencyData item = emergencyAdapter.getItem(from);
			emergencyAdapter.remove(item);
			emergencyAdapter.insert(item, to);
			// Every item takes its new index here, including rows shifted out of sight that
			// getView does not bind again before onDestroy saves the orders.
			for(int cnt=0;cnt<emergencyAdapter.getCount();cnt++){
				emergencyAdapter.getItem(cnt).setTemplateOrder(cnt);
			}
		}
	};
	
	private TouchListView.RemoveListener onRemove=new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
		}
	};
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Runs after super.onDestroy but before the database is closed, so every update below
		// still reaches an open ContactDB.
		for(int cnt=0;cnt<emergencyAdapter.getCount();cnt++){
			// The item at order 0 is saved through the overload with a trailing true; all others
			// use the two-argument form. With [B, C, A], only B takes the three-argument call.
			if(emergencyAdapter.getItem(cnt).getTemplateOrder()==0){
				emergencyDB.updateTemplateOrder(emergencyAdapter.getItem(cnt).getTemplateId(), emergencyAdapter.getItem(cnt).getTemplateOrder(),true);
			}
			else
				emergencyDB.updateTemplateOrder(emergencyAdapter.getItem(cnt).getTemplateId(), emergencyAdapter.getItem(cnt).getTemplateOrder());
		}
		if(emergencyDB.isOpen())
			emergencyDB.close();
	}
}
