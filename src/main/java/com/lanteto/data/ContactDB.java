/*
 * Keeps emergency contacts, message templates, the links between them, one user-location row and
 * template-update records in a local SQLite database, and converts rows to and from ContactData,
 * TemplateData, EmergencyData, UserLocation and TemplateUpdateData objects. The nested helper
 * creates the tables and the template_contact_view join, and the outer class holds the handle mDB
 * that every query goes through, so open() must run before any other method. Methods guarded by
 * isOpen() return 0, -1 or nothing while closed; the unguarded readers need an open handle. A
 * contact is tied to a template by a template_contact row keyed by the pair (template id, contact
 * _id), and that row holds the per-template order and check flags. checkContactExist writes
 * mainKeyId and insertContact reads it.
 */
package com.lanteto.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("static-access")
public class ContactDB {
		   
		/**
		 * The name and version go to the helper; SQLiteOpenHelper calls onUpgrade when the stored
		 * version is lower than this number, and here that just reruns onCreate.
		 */
		private static final String DATABASE_NAME = "emergency.db";
	    private static final int DATABASE_VERSION = 1;
	    public ContactDBHelper contactDBHelper;
	    /**
	     * Table names are joined into the SQL text of the create statements, the view and every
	     * query, so renaming one means the schema and the readers change together.
	     */
	    public static String DATABASE_TABLE = "contact_info";
	    public static String TEMPLATE_DATABASE_TABLE = "template_info";
	    public static String TEMPLATE_CONTACT_DATABASE_TABLE = "template_contact";
	    public static String HISTORY_TABLE = "history_info";
	    public static String DELIVERY_STATUS = "delivery_status";
	    public static String TEMPLATE_UPDATE_TABLE = "template_update_info";
	    public static String USER_LOCATION_TABLE = "user_location_info";
	    private static boolean isTemplateCreate = false ;
	    
	    /**
	     * Primary key of contact_info and the contact half of template_contact's composite key;
	     * getAllContacts(String) joins the two tables on it with USING.
	     */
	    public static String KEY_ID = "_id";
	    
	    // Contact Table
	    public static String CONTACT_ID = "c_id";
	    public static String CONTACT_NAME = "c_name";
	    public static String CONTACT_NUMBER = "c_number";
	    public static String CONTACT_TYPE = "c_type";
	    public static String CONTACT_ORDER = "c_order";
	    public static String CONTACT_ISSMS = "isSMS";
	    
	    /**
	     * Holds the index of the number chosen from the contact's number list, or -1 when
	     * insertContact stored every number of the contact.
	     */
	    public static String CONTACT_SEL = "c_sel";
	    
	    /**
	     * contact_info has only the SMS and voice flag columns; all four flags exist in
	     * template_contact, where each template keeps its own settings per contact.
	     */
	    public static String CONTACT_SMS_CHECK = "c_sms_chk";
	    public static String CONTACT_VOICE_CHECK = "c_voice_chk";
	    public static String CONTACT_LOC_CHECK = "c_loc_chk";
	    public static String CONTACT_MED_CHECK = "c_med_chk";
	    
	    
	    // Template Update Table Columns names
	    public static String TEMPLATE_UPDATE_ID = "tmp_update_id";
	    public static String TEMPLATE_UPDATE_DATE = "tmp_update_date";
	    public static String TEMPLATE_UPDATE_COUNT = "tmp_update_count";
	    
	    
	    // Template Table Columns names
	    public static String TEMPLATE_KEY_ID = "tmp_id";
	    public static String TEMPLATE_TEXT = "tmp_text";
	    public static String TEMPLATE_ICON_URL = "tmp_icon_url";
	    public static String TEMPLATE_ICON_ID = "tmp_icon_id";
	    public static String TEMPLATE_LINK_ID = "tmp_link_id";
	    /**
	     * Type values used here: -1 for the seeded default texts, 0 for the rows read by
	     * getAllTemplates and deleted by deleteAllTemplates, 1 for the rows deleted by
	     * deleteAllVoiceTemplates.
	     */
	    public static String TEMPLATE_TYPE = "tmp_type";
	    public static String TEMPLATE_TITLE = "tmp_title";
	    public static String TEMPLATE_LINK = "tmp_link";
	    /**
	     * insertTemplate stores -1 here; updateTemplateOrder writes the given position, and the
	     * view exposes it as torder for sorting.
	     */
	    public static String TEMPLATE_ORDER = "tmp_order";
	    public static String TEMPLATE_SEND = "tmp_send";
	    /**
	     * Boolean flag stored as 1 or 0; readers treat only 1 as true, so NULL or 0 reads back as
	     * false.
	     */
	    public static String TEMPLATE_HIGH = "tmp_high";
	    
	    
	    
	    public static String USER_LOC_ID = "user_loc_id";
	    public static String USER_LOC = "user_loc";
	    public static String USER_LOC_TIME = "user_loc_time";
	    /**
	     * Latitude and longitude columns are integers, so callers pass already-scaled whole
	     * numbers.
	     */
	    public static String USER_LAT = "user_lat";
	    public static String USER_LNG = "user_lng";
	    /**
	     * Lives in template_contact and is passed through the view unchanged; nothing in this
	     * class writes it.
	     */
	    public static String STATUS = "status";
	   
	    public static String HIS_DATE = "his_date";
	    public static String HIS_DURATION = "his_duration";
	    public static String HIS_DEST1 = "his_dest_1";
	    public static String HIS_DEST2 = "his_dest_2";
	    public static String HIS_STATUS_1 = "his_status_1";
	    public static String HIS_STATUS_2 = "his_status_2";
	    public static String HIS_CURRENCY = "his_currency";
	    public static String HIS_RATE = "his_rate";
	    public static String HIS_DEBIT = "his_debit";
	    public static String HIS_TRANS_ID = "his_trans_id";
	    public static String HIS_TAG = "his_tag";
	    public static String HIS_KEY = "his_key";
	    public static String DELIVERY_KEY_ID = "del_key_id";
	    
	    
	
		/**
		 * Null until open() succeeds and set back to null by close(); isOpen() tests only this
		 * reference.
		 */
		public SQLiteDatabase mDB;
		/**
		 * checkContactExist sets this to the _id of the matching contact row; insertContact then
		 * links that existing row instead of inserting a copy.
		 */
		private int mainKeyId = -1 ;
		
		public ContactDB (Context ctx) {
	    	contactDBHelper = new ContactDBHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	    }
		
		
		/**
		 * Each drop method removes one table or view; createTable() later rebuilds whatever is
		 * missing through the helper's onCreate, which uses IF NOT EXISTS.
		 */
		public void dropHistoryContactView(){
			mDB.execSQL("DROP VIEW IF EXISTS contact_history");
		}
		
		public void dropContact(){
			mDB.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE);
		}
		
		public void dropEmergencyView(){
			mDB.execSQL("DROP VIEW IF EXISTS template_contact_view");
		}

		public void dropUserLocation(){
			mDB.execSQL("DROP TABLE IF EXISTS "+USER_LOCATION_TABLE);
		}

		
		
		public void dropTemplateContactAssignView(){
			mDB.execSQL("DROP VIEW IF EXISTS template_contact_assign" );
		}

		
		public void dropTemplate(){
			mDB.execSQL("DROP TABLE IF EXISTS "+TEMPLATE_DATABASE_TABLE);
		}
		public void dropTemplateContact(){
			mDB.execSQL("DROP TABLE IF EXISTS "+TEMPLATE_CONTACT_DATABASE_TABLE);
		}
		
		public void dropTemplateUpdate(){
			mDB.execSQL("DROP TABLE IF EXISTS "+TEMPLATE_UPDATE_TABLE);
		}
		
		
		/**
		 * Only checks that open() has assigned a handle and close() has not cleared it.
		 */
		public boolean isOpen(){
			return mDB != null;
		}
		

		// Template Contact tables related function
		
		
		public int deleteTemplateContact(){
			// Removes every link row for every template and returns the count; the contact and
			// template rows stay.
			return mDB.delete(TEMPLATE_CONTACT_DATABASE_TABLE, null, null);
		}
		
		/**
		 * Removes only the link between one contact row and one template; templateId is joined
		 * into the SQL text, so it must be a plain number string.
		 */
		public boolean deleteContact(int contactid , String templateId){
			
			return mDB.delete(TEMPLATE_CONTACT_DATABASE_TABLE,  KEY_ID+" = "+contactid +" AND "+TEMPLATE_KEY_ID+" = "+templateId , null)  > 0 ; 
		}
		
		/**
		 * After removing the link, a true isTemplateHigh makes updateTemplateOrderBeforeDelete
		 * mark the first remaining template in the view as high with order 0.
		 */
		public boolean deleteContact(int contactid , String templateId , boolean isTemplateHigh){
			
			boolean check = mDB.delete(TEMPLATE_CONTACT_DATABASE_TABLE,  KEY_ID+" = "+contactid +" AND "+TEMPLATE_KEY_ID+" = "+templateId , null)  > 0 ; 
			if(isTemplateHigh){
				updateTemplateOrderBeforeDelete();
			}
			return  check ;
		}
		
		
		/**
		 * Link rows go first so no template_contact row is left pointing at a removed contact; the
		 * returned count is that of contact_info rows only, and 0 when closed.
		 */
		public long deleteAllContacts() {
			long result = 0 ;
			if(isOpen()){
				mDB.delete(TEMPLATE_CONTACT_DATABASE_TABLE, null , null);
				result =  mDB.delete(DATABASE_TABLE, null, null);
			}
			return result ;
		}
		
		public long deleteAllContacts(String templateId) {
			// Clears only the given template's links; its template row and the contact rows are
			// kept.
			return  (isOpen())?mDB.delete(TEMPLATE_CONTACT_DATABASE_TABLE, TEMPLATE_KEY_ID+" = "+templateId, null):0;
		}
		public long deleteAllTemplates() {
			// The literal 0 is compared as a number, so only type-0 rows go; type -1 defaults and
			// type 1 rows are kept.
			return  (isOpen())?mDB.delete(TEMPLATE_DATABASE_TABLE, TEMPLATE_TYPE+" = "+" 0 ", null):0;
		}
		
		public long deleteAllVoiceTemplates() {
			return  (isOpen())?mDB.delete(TEMPLATE_DATABASE_TABLE, TEMPLATE_TYPE+" = "+" 1 ", null):0;
		}
		
		
		/**
		 * Same deletion as deleteTemplateContact, but returns 0 instead of touching mDB when
		 * closed.
		 */
		public long deleteAllEmergencyData() {
			return  (isOpen())?mDB.delete(TEMPLATE_CONTACT_DATABASE_TABLE, null, null):0;
		}
		
		


		/**
		 * Clears mDB, so isOpen() reports false and a later open() opens the database again.
		 */
		public void close() {
	        // Must be called only while open, since mDB is dereferenced before it is cleared.
	        mDB.close();
	        mDB = null;
	    }

	 /**
	  * Does nothing when a handle already exists; if getting a writable database throws
	  * SQLiteException, it falls back to a read-only handle, through which later inserts and
	  * updates fail.
	  */
	 public void open(){
		 try {
		 if(!isOpen()){
		      // The first call creates the database file and runs the helper's onCreate, or
		      // onUpgrade when the stored version is older.
		      mDB = contactDBHelper.getWritableDatabase();
		 }
		 }
		 catch(SQLiteException e){
		      mDB = contactDBHelper.getReadableDatabase();
		 }
	 }

		/**
		 * Seeds eight type -1 templates only when no type -1 row exists, so repeated calls add
		 * nothing; if some defaults remain after deletions, the missing ones are not restored.
		 * Each goes through insertTemplate, so it gets order -1 and high false.
		 */
		public void insertDefaultTemplate(){
			
		    Cursor cursor = mDB.query(TEMPLATE_DATABASE_TABLE, new String[] { TEMPLATE_KEY_ID  , TEMPLATE_TEXT  , TEMPLATE_TYPE, TEMPLATE_LINK } , TEMPLATE_TYPE +" = -1", null, null, null, null);
		    
				 if(cursor.getCount() == 0){
				 TemplateData tmpData = new TemplateData();
				 tmpData.setTemplateType(-1);
				 tmpData.setText("I have a cardiac attack please call for the help");
				 tmpData.setTemplateTitle("Medical Emergency");
				 insertTemplate(tmpData);
				 
				 tmpData =  new TemplateData();
				 tmpData.setTemplateType(-1);
				 tmpData.setText("The area is infected , call 911");
				 tmpData.setTemplateTitle("Biological hazards");
				 insertTemplate(tmpData);
				 
				 tmpData =  new TemplateData();
				 tmpData.setTemplateType(-1);
				 tmpData.setText("There is a fire in a building, call 911");
				 tmpData.setTemplateTitle("Fire");
				 insertTemplate(tmpData);
				 
				 tmpData =  new TemplateData();
				 tmpData.setTemplateType(-1);
				 tmpData.setText("I am injured need a first aid treatment");
				 tmpData.setTemplateTitle("First Aid");
				 insertTemplate(tmpData);
				 
				 tmpData =  new TemplateData();
				 tmpData.setTemplateType(-1);
				 tmpData.setText("Area is infected by Radioactive material, call 911");
				 tmpData.setTemplateTitle("Radioactive");
				 insertTemplate(tmpData);
				 
				 tmpData =  new TemplateData();
				 tmpData.setTemplateType(-1);
				 tmpData.setText("Need a Wheel chair immediately");
				 tmpData.setTemplateTitle("Handicap");
				 insertTemplate(tmpData);
				 
				 tmpData =  new TemplateData();
				 tmpData.setTemplateType(-1);
				 tmpData.setText("Its an emergency , call 911");
				 tmpData.setTemplateTitle("Ambulance");
				 insertTemplate(tmpData);
				 
				 tmpData =  new TemplateData();
				 tmpData.setTemplateType(-1);
				 tmpData.setText("The Day Of The Last Judgment");
				 tmpData.setTemplateTitle("Doomsday");
				 insertTemplate(tmpData);
				 
			 }
			cursor.close();
			
		}
	 
		/**
		 * Rewrites text, type, link and title of the row whose tmp_id equals the data's id; icon
		 * fields, order, high and send flags are left as stored. Returns rows changed, 0 when
		 * closed.
		 */
		public int updateTemplate (TemplateData tmpData) {
			int result = 0;
			if(isOpen()){
					  ContentValues cv = new ContentValues();
                      cv.put(TEMPLATE_TEXT, tmpData.getText());
                      cv.put(TEMPLATE_TYPE, tmpData.getTemplateType());
                      cv.put(TEMPLATE_LINK, tmpData.getTemplateLink());
                      cv.put(TEMPLATE_TITLE, tmpData.getTemplateTitle());
                      result = mDB.update(TEMPLATE_DATABASE_TABLE, cv, TEMPLATE_KEY_ID +" = "+tmpData.getId(),null);
			return result ;
			}
			return result ;
		}
		
		/**
		 * Counts the link rows of one template, i.e. how many contacts it has; -1 means the
		 * database was closed. An empty column array makes the query select all columns.
		 */
		public int getTemplateContact(String templateId){
			int count = -1;
			if(isOpen()){
				Cursor cursor = mDB.query(TEMPLATE_CONTACT_DATABASE_TABLE, new String[]{} , TEMPLATE_KEY_ID+" = "+templateId, null, null, null, null);
				count = cursor.getCount();
				cursor.close();
			}
			return count;
		}
		
		/**
		 * Returns 0 on success and also when closed, and -2 when SQLite rejects the row; for
		 * example linking contact 7 to template 3 a second time breaks the (3, 7) primary key. The
		 * flag columns stay NULL, which readers turn into false.
		 */
		public long insertTemplateContact(String contactId ,String templateId , String order){
			
			if(isOpen()){
				ContentValues cv = new ContentValues();
				cv.put(TEMPLATE_KEY_ID, templateId);
				cv.put(KEY_ID, contactId);
				cv.put(CONTACT_ORDER, order );
			

				try {									
					mDB.insertOrThrow(TEMPLATE_CONTACT_DATABASE_TABLE, null, cv);
				}
				catch(SQLiteConstraintException e){
					Log.d("Exception", e.getMessage());
				    return -2 ;
				} 
			}
		
		return 0 ;
		}
 
		
		/**
		 * Sets both the link text and the link id of one template; returns rows updated, or -1
		 * when closed.
		 */
		public int insertTemplateLink(String voiceTemplateId , String voiceId , String voiceServerFileUrl){
			int result = -1 ;
			if(isOpen()){
				  ContentValues cv = new ContentValues();
                  cv.put(TEMPLATE_LINK, voiceServerFileUrl);
                  cv.put(TEMPLATE_LINK_ID, voiceId);
                  return mDB.update(TEMPLATE_DATABASE_TABLE, cv, TEMPLATE_KEY_ID +" = "+voiceTemplateId,null);
			}
			return result ;
		}
		
		/**
		 * Needs an open handle. tmp_id is the primary key, so at most one row matches; when none
		 * does, the TemplateData comes back with its default values rather than null.
		 */
		public TemplateData getTemplate(String templateId){
			Cursor cur = mDB.query(TEMPLATE_DATABASE_TABLE, new String[]{ TEMPLATE_KEY_ID , TEMPLATE_TEXT, TEMPLATE_TYPE , TEMPLATE_LINK , TEMPLATE_TITLE, TEMPLATE_LINK_ID , TEMPLATE_HIGH }, TEMPLATE_KEY_ID +" = "+templateId, null, null, null, null );
			   TemplateData tmpData = new TemplateData();
			   while(cur.moveToNext()){
				      tmpData.setText(cur.getString(cur.getColumnIndex(TEMPLATE_TEXT))); 
				      tmpData.setId(cur.getString(cur.getColumnIndex(TEMPLATE_KEY_ID)));
				      tmpData.setTemplateType(cur.getInt(cur.getColumnIndex(TEMPLATE_TYPE)));
				      tmpData.setTemplateLink(cur.getString(cur.getColumnIndex(TEMPLATE_LINK)));
				      tmpData.setTemplateTitle(cur.getString(cur.getColumnIndex(TEMPLATE_TITLE)));
				      tmpData.setTemplateLinkId(cur.getString(cur.getColumnIndex(TEMPLATE_LINK_ID)));
				      tmpData.setTemplateHigh((cur.getInt(cur.getColumnIndex(TEMPLATE_HIGH))==1)?true:false);
			   }
			   cur.close();
			   
			return tmpData;
		}
		
		
		/**
		 * Changes only the link column, leaving the link id as stored; -1 means closed, 0 means no
		 * template with that id.
		 */
		public long updateTemplateLink(String voiceTemplateId , String voiceServerFileUrl){
			long result = -1 ;
			if(isOpen()){
				  ContentValues cv = new ContentValues();
                  cv.put(TEMPLATE_LINK, voiceServerFileUrl);
                  result = mDB.update(TEMPLATE_DATABASE_TABLE, cv, TEMPLATE_KEY_ID +" = "+voiceTemplateId,null);
			}
			return result ;
		}
		
		/**
		 * updateUserLocation keeps this table at one row; if more rows existed, the last one read
		 * would overwrite the earlier ones, and an empty table gives a default UserLocation.
		 */
		public UserLocation getUserLocation(){
			Cursor cur = mDB.query(USER_LOCATION_TABLE, new String[]{ USER_LOC_ID , USER_LOC_TIME, USER_LOC , USER_LAT , USER_LNG } , null, null, null, null, null);
			UserLocation userData = new UserLocation();
			while(cur.moveToNext()){
				   userData.setUserId(cur.getString(cur.getColumnIndex(USER_LOC_ID)));
				   userData.setUserLocation(cur.getString(cur.getColumnIndex(USER_LOC)));
				   userData.setUserTime(cur.getString(cur.getColumnIndex(USER_LOC_TIME)));
				   userData.setUserLat(cur.getInt(cur.getColumnIndex(USER_LAT)));
				   userData.setUserLng(cur.getInt(cur.getColumnIndex(USER_LNG)));
			}
			cur.close();
			
			return userData ;
		}
		
		
		/**
		 * Synchronized on this object so two callers cannot both see an empty table and each
		 * insert a row. The first call inserts and returns the new row id; later calls update
		 * every row and return the count. loc must not be null because it is trimmed.
		 */
		public synchronized long updateUserLocation(String loc , String time , int lat , int lng){
			long result = -1 ;
			if(isOpen()){
			
				// The cursor is used only for its row count, which decides insert versus update.
				Cursor cur = mDB.query(USER_LOCATION_TABLE, new String[]{ USER_LOC_ID , USER_LOC_TIME, USER_LOC , USER_LAT , USER_LNG } , null, null, null, null, null);
				
				ContentValues cv = new ContentValues();
				cv.put(USER_LOC, loc.trim());
				cv.put(USER_LOC_TIME, time);
				cv.put(USER_LAT, lat);
				cv.put(USER_LNG, lng);
				if(cur.getCount() == 0){
					cur.close();
					result = mDB.insert(USER_LOCATION_TABLE, null, cv);
				}
				else {
					cur.close();
				// A null where clause updates all rows, which is the single stored location.
				result = mDB.update(USER_LOCATION_TABLE, cv, null,null);
				}
			}
			return result ;
		}
		
		
		
		/**
		 * ContentValues stores the boolean as 1 or 0, matching how readers test tsend against 1.
		 */
		public long updateEmergencySend(String templateId , boolean check){
			ContentValues cv = new ContentValues();
			cv.put(TEMPLATE_SEND, check);
			return (isOpen())?  mDB.update(TEMPLATE_DATABASE_TABLE, cv, TEMPLATE_KEY_ID +" = "+templateId,null):-1;
		}
		
		
		public long updateTemplateOrder(String templateId , int pos){
			long result = -1 ;
			if(isOpen()){
				ContentValues cv = new ContentValues();
				cv.put(TEMPLATE_ORDER, pos);
				result = mDB.update(TEMPLATE_DATABASE_TABLE, cv, TEMPLATE_KEY_ID +" = "+templateId,null);
			}
			return result ;
		}
		
		/**
		 * Also sets the high flag; updateTemplateOrderBeforeDelete calls this with position 0 and
		 * true.
		 */
		public long updateTemplateOrder(String templateId , int pos , boolean isHigh){
			long result = -1 ;
			if(isOpen()){
				ContentValues cv = new ContentValues();
				cv.put(TEMPLATE_ORDER, pos);
				cv.put(TEMPLATE_HIGH, isHigh);
				result = mDB.update(TEMPLATE_DATABASE_TABLE, cv, TEMPLATE_KEY_ID +" = "+templateId,null);
			}
			return result ;
		}
		
		
    /**
     * Two paths chosen by the selected number position. With -1 every number of the contact
     * becomes its own contact_info row linked to the template, and -1 is returned. Otherwise only
     * the chosen number is stored, unless that contact id and number already exist, in which case
     * the existing row is linked. Each number entry must hold a comma, since the parts before and
     * after it are read as number and type.
     */
    public long insertContact(ContactData contactData , String templateId) {
    	long result = -1 ;
    	
    	// Counter for the name suffix: a contact named "Ann" with two numbers becomes rows "Ann #
    	// 1" and "Ann # 2".
    	int contactType = 1 ;
    	if(isOpen()){
    		
    		int selPos = contactData.getContactSelPosition();
    		if(selPos == -1){

    			

    			String items[] = contactData.getAllContactNumber();
    			for(String text:items){

    				ContentValues initialValues = new ContentValues();
    				initialValues.put(CONTACT_ID, contactData.getContactId());
    				initialValues.put(CONTACT_NAME, contactData.getContactName() + " # "+contactType++);
    				// A number entry "555,2" gives number "555" and type "2"; an entry without a
    				// comma throws ArrayIndexOutOfBoundsException at the next index.
    				String number[] = text.split(",");
    				initialValues.put(CONTACT_NUMBER, number[0]);
    				initialValues.put(CONTACT_TYPE, number[1]);
    				initialValues.put(CONTACT_ORDER, contactData.getContactOrder());
    				initialValues.put(CONTACT_ISSMS, "false");
    				initialValues.put(CONTACT_SEL , selPos);
    				
    				long keyId = mDB.insert(DATABASE_TABLE, null, initialValues);
    				// insert returns -1 on failure, so only rows that were written get a link row.
    				if(keyId != -1){
    					insertTemplateContact(String.valueOf(keyId), templateId, contactData.getContactOrder());
    				}
    				
    			}
    			// This path reports -1 whatever the individual inserts returned.
    			result = -1 ;
    		}
    		else {
    			ContentValues initialValues = new ContentValues();
    			// selPos must be a valid index into the contact's number list.
    			String item[] = contactData.getAllContactNumber()[selPos].split(",");

    			
    			
    			// checking for contact duplication
    			if(!checkContactExist( contactData.getContactId() ,item[0].trim())){
    				
    				initialValues.put(CONTACT_ID, contactData.getContactId());
    				initialValues.put(CONTACT_NAME, contactData.getContactName());
    				initialValues.put(CONTACT_NUMBER, item[0].trim());
    				initialValues.put(CONTACT_TYPE, item[1]);
    				initialValues.put(CONTACT_ORDER, contactData.getContactOrder());
    				initialValues.put(CONTACT_ISSMS, "false");
    				initialValues.put(CONTACT_SEL , selPos);
    				
    				// New contacts start with SMS and voice unchecked in contact_info; the
    				// per-template flags live in template_contact.
    				initialValues.put(CONTACT_SMS_CHECK , false);
    				initialValues.put(CONTACT_VOICE_CHECK , false);
    				result = mDB.insert(DATABASE_TABLE, null, initialValues);
    				
    				if(result != -1){
    					// The row id is replaced by the link result: 0 on success, -2 when the
    					// link already exists.
    					result = insertTemplateContact(String.valueOf(result), templateId, contactData.getContactOrder());
    				}
    			}
    			else {
    				// mainKeyId was just set by the matching checkContactExist call, so the
    				// existing row is linked and 0 or -2 is returned.
    				if(mainKeyId != -1)
    				return insertTemplateContact(String.valueOf(mainKeyId), templateId, contactData.getContactOrder());
    				else
    					return -1 ;
    			}
    			
    			return result ;
    			
    			
    		}
    	}
    	return result;
    	
    }
    
    /**
     * Values are bound as selection arguments, so numbers need no quoting. A match needs the same
     * contact id and number; on a match the first row's _id is stored in mainKeyId and true is
     * returned.
     */
    public boolean checkContactExist(String contactId , String contactNum){
    	Cursor cursor =  mDB.query(DATABASE_TABLE, new String[]{ KEY_ID ,  CONTACT_ID , CONTACT_NAME , CONTACT_NUMBER , CONTACT_TYPE , CONTACT_ORDER ,  CONTACT_ISSMS , CONTACT_SEL , CONTACT_SMS_CHECK , CONTACT_VOICE_CHECK },  CONTACT_NUMBER+" = ? AND "+ CONTACT_ID+ " = ?" , new String[]{ contactNum , contactId }, null, null, null);
    	boolean check = false;
    	if(cursor.getCount() == 0){
    		check = false ;
    	}
    	else {
    		cursor.moveToFirst();
    	    mainKeyId = cursor.getInt(cursor.getColumnIndex(KEY_ID));
    		check = true ;
    	}
    	cursor.close();
    	
    	return check ;
    }
    
    
	/**
	 * Returns every type -1 template including icon fields; the query has no ORDER BY, so callers
	 * must not rely on row order.
	 */
	public List<TemplateData> getAllTextDefaultTemplates() {
		Cursor cur = mDB.query(TEMPLATE_DATABASE_TABLE, new String[]{ TEMPLATE_KEY_ID , TEMPLATE_TEXT, TEMPLATE_TITLE, TEMPLATE_TYPE , TEMPLATE_LINK , TEMPLATE_ICON_URL , TEMPLATE_ICON_ID , TEMPLATE_LINK_ID , TEMPLATE_HIGH   }, TEMPLATE_TYPE +" = -1", null, null, null, null );
		List<TemplateData> dataReturn = new ArrayList<TemplateData>();
		while(cur.moveToNext()){
			   TemplateData tmpData = new TemplateData();
			   tmpData.setText(cur.getString(cur.getColumnIndex(TEMPLATE_TEXT)));
			   tmpData.setId(cur.getString(cur.getColumnIndex(TEMPLATE_KEY_ID)));
			   tmpData.setTemplateType(cur.getInt(cur.getColumnIndex(TEMPLATE_TYPE)));
			   tmpData.setTemplateLink(cur.getString(cur.getColumnIndex(TEMPLATE_LINK)));
			   tmpData.setTemplateTitle(cur.getString(cur.getColumnIndex(TEMPLATE_TITLE)));
			   tmpData.setTemplateIconUrl(cur.getString(cur.getColumnIndex(TEMPLATE_ICON_URL)));
			   tmpData.setTemplateIconId(cur.getString(cur.getColumnIndex(TEMPLATE_ICON_ID)));
			   tmpData.setTemplateLinkId(cur.getString(cur.getColumnIndex(TEMPLATE_LINK_ID)));
			   tmpData.setTemplateHigh((cur.getInt(cur.getColumnIndex(TEMPLATE_HIGH))==1)?true:false);
			   dataReturn.add(tmpData);
		}
		cur.close();
		
		return dataReturn;
	}
	
	/**
	 * Returns type-0 templates without the icon columns, in no defined order.
	 */
	public List<TemplateData> getAllTemplates() {
		
		Cursor cur = mDB.query(TEMPLATE_DATABASE_TABLE, new String[]{ TEMPLATE_KEY_ID , TEMPLATE_TEXT, TEMPLATE_TYPE , TEMPLATE_LINK , TEMPLATE_TITLE, TEMPLATE_LINK_ID , TEMPLATE_HIGH }, TEMPLATE_TYPE +" = 0", null, null, null, null );
		List<TemplateData> dataReturn = new ArrayList<TemplateData>();
		while(cur.moveToNext()){
			   TemplateData tmpData = new TemplateData();
			   tmpData.setText(cur.getString(cur.getColumnIndex(TEMPLATE_TEXT)));
			   tmpData.setId(cur.getString(cur.getColumnIndex(TEMPLATE_KEY_ID)));
			   tmpData.setTemplateType(cur.getInt(cur.getColumnIndex(TEMPLATE_TYPE)));
			   tmpData.setTemplateLink(cur.getString(cur.getColumnIndex(TEMPLATE_LINK)));
			   tmpData.setTemplateTitle(cur.getString(cur.getColumnIndex(TEMPLATE_TITLE)));
			   tmpData.setTemplateLinkId(cur.getString(cur.getColumnIndex(TEMPLATE_LINK_ID)));
			   tmpData.setTemplateHigh((cur.getInt(cur.getColumnIndex(TEMPLATE_HIGH))==1)?true:false);
			   dataReturn.add(tmpData);
		}
		
		cur.close();
		return dataReturn;
	}
	
	/**
	 * Deletes every row in template_info whatever its type, and returns the count; 0 when closed.
	 */
	public int deleteDefaultTemplate(){
		int result = 0;
		if(isOpen()){
		    result = mDB.delete(TEMPLATE_DATABASE_TABLE, null, null);
		}
		return result;
	}
	
	
	public void isTemplateHigh(){
      Cursor cur = mDB.query(TEMPLATE_DATABASE_TABLE, new String[]{ TEMPLATE_KEY_ID , TEMPLATE_TEXT, TEMPLATE_TYPE , TEMPLATE_LINK , TEMPLATE_TITLE, TEMPLATE_LINK_ID , TEMPLATE_HIGH }, TEMPLATE_HIGH +" = true ", null, null, null, null );
      cur.close();
	}
	
	/**
	 * id is joined into the SQL text, so it must be a plain number string.
	 */
	public int deleteTemplate(String id){
		return (isOpen())?mDB.delete(TEMPLATE_DATABASE_TABLE, TEMPLATE_KEY_ID+" = "+id, null):0;
	}
	
	/**
	 * Picks the first row of the view sorted by template order then contact order and marks that
	 * template high with order 0. The LIMIT is appended after the ORDER BY terms. Only templates
	 * with at least one linked contact appear in the view, so one without contacts is never
	 * picked, and an empty view changes nothing.
	 */
	public void updateTemplateOrderBeforeDelete(){
		Cursor cur = mDB.query("template_contact_view", new String[]{ "name" , "number" , "text" , "tempid" , "cid" , "type" , "link" , "conid" , "corder" , CONTACT_SMS_CHECK , CONTACT_VOICE_CHECK , CONTACT_LOC_CHECK, "title" , "torder" , "tsend" , "thigh" }, null,null, null, null,"torder , corder  LIMIT 1 ");
		while(cur.moveToNext()){
			updateTemplateOrder(cur.getString(cur.getColumnIndex("tempid")),0,true);
			break;
		
		}
		cur.close();
	}

	/**
	 * strId must be a parenthesized list such as "(3,5)", giving the condition tmp_id IN (3,5).
	 */
	public int deleteMultiTemplate(String strId){
		return (isOpen())?mDB.delete(TEMPLATE_DATABASE_TABLE, TEMPLATE_KEY_ID+" IN  "+strId, null):0;
	}
	
	
	/**
	 * Promotes a new first template only after the delete, so the removed templates cannot be
	 * picked.
	 */
	public int deleteMultiTemplate(String strId , boolean isTemplateHigh){
		int check =0 ;
		if(isOpen()){

		check = mDB.delete(TEMPLATE_DATABASE_TABLE, TEMPLATE_KEY_ID+" IN  "+strId, null);
		if(isTemplateHigh){
			updateTemplateOrderBeforeDelete();
		}
		}
		
		return check ;
	}
	
	
	/**
	 * One entry per contact linked to the template, sorted by corder. corder is a text column, so
	 * "10" sorts before "2". Flags equal to 1 become true; NULL and 0 become false.
	 */
	public List<EmergencyData> getEmergencyData(String templateId) {
		
		
		
		Cursor cur = mDB.query("template_contact_view", new String[]{ "name" , "number" , "text" , "tempid" , "cid" , "type" , "link" , "conid" , "corder" , CONTACT_SMS_CHECK , CONTACT_VOICE_CHECK , CONTACT_LOC_CHECK , CONTACT_MED_CHECK, "title" , "tsend", "thigh" }, "tempid"+" = "+templateId  , null, null, null,"corder");
		List<EmergencyData> dataReturn = new ArrayList<EmergencyData>();
		while(cur.moveToNext()){
			EmergencyData emerData = new EmergencyData();
			emerData.setName(cur.getString(cur.getColumnIndex("name")));
			emerData.setNumber(cur.getString(cur.getColumnIndex("number")));
			emerData.setText(cur.getString(cur.getColumnIndex("text")));
			emerData.setTemplateId(cur.getString(cur.getColumnIndex("tempid")));
			emerData.setContactId(cur.getString(cur.getColumnIndex("conid")));
			emerData.setTemplateType(cur.getString(cur.getColumnIndex("type")));
			emerData.setTemplateLink(cur.getString(cur.getColumnIndex("link")));
			emerData.setKeyId(cur.getString(cur.getColumnIndex("cid")));

			emerData.setCheckedSMS((cur.getInt(cur.getColumnIndex(CONTACT_SMS_CHECK))==1)?true:false);
			emerData.setCheckedVoice((cur.getInt(cur.getColumnIndex(CONTACT_VOICE_CHECK))==1)?true:false);
			emerData.setCheckedLoc((cur.getInt(cur.getColumnIndex(CONTACT_LOC_CHECK))==1)?true:false);
			emerData.setCheckedMed((cur.getInt(cur.getColumnIndex(CONTACT_MED_CHECK))==1)?true:false);
			
			emerData.setOrder(cur.getString(cur.getColumnIndex("corder")));
			emerData.setTemplateTitle(cur.getString(cur.getColumnIndex("title")));
		
			
			emerData.setTemplateSend((cur.getInt(cur.getColumnIndex("tsend"))==1)?true:false);
			emerData.setTemplateHigh((cur.getInt(cur.getColumnIndex("thigh"))==1)?true:false);
			
			
			dataReturn.add(emerData);
		}
		cur.close();
		
		return dataReturn;
	}
	
	
/**
 * contactId is matched against cid, the contact_info _id; the composite key allows at most one
 * row, and an unlinked pair returns an empty EmergencyData.
 */
public EmergencyData getEmergencyContactData(String templateId , String contactId) {
		
		
		
		Cursor cur = mDB.query("template_contact_view", new String[]{ "name" , "number" , "text" , "tempid" , "cid" , "type" , "link" , "conid" , "corder" , CONTACT_SMS_CHECK , CONTACT_VOICE_CHECK , CONTACT_LOC_CHECK , CONTACT_MED_CHECK, "title" , "tsend", "thigh" }, "tempid"+" = "+templateId + " AND cid = "+contactId  , null, null, null,"corder");
		EmergencyData emerData = new EmergencyData() ;
		while(cur.moveToNext()){
		
			emerData.setName(cur.getString(cur.getColumnIndex("name")));
			emerData.setNumber(cur.getString(cur.getColumnIndex("number")));
			emerData.setText(cur.getString(cur.getColumnIndex("text")));
			emerData.setTemplateId(cur.getString(cur.getColumnIndex("tempid")));
			emerData.setContactId(cur.getString(cur.getColumnIndex("conid")));
			emerData.setTemplateType(cur.getString(cur.getColumnIndex("type")));
			emerData.setTemplateLink(cur.getString(cur.getColumnIndex("link")));
			emerData.setKeyId(cur.getString(cur.getColumnIndex("cid")));

			emerData.setCheckedSMS((cur.getInt(cur.getColumnIndex(CONTACT_SMS_CHECK))==1)?true:false);
			emerData.setCheckedVoice((cur.getInt(cur.getColumnIndex(CONTACT_VOICE_CHECK))==1)?true:false);
			emerData.setCheckedLoc((cur.getInt(cur.getColumnIndex(CONTACT_LOC_CHECK))==1)?true:false);
			emerData.setCheckedMed((cur.getInt(cur.getColumnIndex(CONTACT_MED_CHECK))==1)?true:false);
			
			emerData.setOrder(cur.getString(cur.getColumnIndex("corder")));
			emerData.setTemplateTitle(cur.getString(cur.getColumnIndex("title")));
		
			
			emerData.setTemplateSend((cur.getInt(cur.getColumnIndex("tsend"))==1)?true:false);
			emerData.setTemplateHigh((cur.getInt(cur.getColumnIndex("thigh"))==1)?true:false);
		}
		cur.close();
		
		return emerData;
	}
	
	
	/**
	 * Grouping by tempid gives one row per template, so the size is the number of templates with
	 * at least one linked contact.
	 */
	public int getEmergencyDataSize() {
		
		Cursor cur = mDB.query("template_contact_view", new String[]{ }, null, null, "tempid",  null, "torder");
		int size = cur.getCount();
		cur.close();
		return size ;
	}
	
	
	
	/**
	 * Groups by tempid for one entry per template, sorted by torder; the contact columns in each
	 * entry come from whichever row SQLite takes from that template's group.
	 */
	public List<EmergencyData> getEmergencyData() {
		
		Cursor cur = mDB.query("template_contact_view", new String[]{  "name" , "number" , "text" , "tempid" , "cid" , "type" , "link" , "conid" , "corder" , CONTACT_SMS_CHECK , CONTACT_VOICE_CHECK , CONTACT_LOC_CHECK , CONTACT_MED_CHECK , "title" , "torder" , "tsend", "thigh"  }, null , null,	 "tempid" ,		  null, "torder");
		List<EmergencyData> dataReturn = new ArrayList<EmergencyData>();
		while(cur.moveToNext()){
			EmergencyData emerData = new EmergencyData();
			emerData.setName(cur.getString(cur.getColumnIndex("name")));
			emerData.setNumber(cur.getString(cur.getColumnIndex("number")));
			emerData.setText(cur.getString(cur.getColumnIndex("text")));
			emerData.setTemplateTitle(cur.getString(cur.getColumnIndex("title")));
			emerData.setTemplateId(cur.getString(cur.getColumnIndex("tempid")));
			emerData.setContactId(cur.getString(cur.getColumnIndex("conid")));
			emerData.setTemplateType(cur.getString(cur.getColumnIndex("type")));
			emerData.setTemplateLink(cur.getString(cur.getColumnIndex("link")));
			emerData.setKeyId(cur.getString(cur.getColumnIndex("cid")));

			emerData.setCheckedSMS((cur.getInt(cur.getColumnIndex(CONTACT_SMS_CHECK))==1)?true:false);
			emerData.setCheckedVoice((cur.getInt(cur.getColumnIndex(CONTACT_VOICE_CHECK))==1)?true:false);
			emerData.setCheckedLoc((cur.getInt(cur.getColumnIndex(CONTACT_LOC_CHECK))==1)?true:false);
			emerData.setCheckedMed((cur.getInt(cur.getColumnIndex(CONTACT_MED_CHECK))==1)?true:false);
			
			emerData.setOrder(cur.getString(cur.getColumnIndex("corder")));
			emerData.setTemplateOrder(cur.getInt(cur.getColumnIndex("torder")));
			emerData.setTemplateSend((cur.getInt(cur.getColumnIndex("tsend"))==1)?true:false);
			emerData.setTemplateHigh((cur.getInt(cur.getColumnIndex("thigh"))==1)?true:false);
			
			dataReturn.add(emerData);
		}
		cur.close();
		
		return dataReturn;
	}
	
	/**
	 * Every template-contact pair, sorted by template order, then contact order within a template.
	 */
	public List<EmergencyData> getAllEmergencyData() {
		
		Cursor cur = mDB.query("template_contact_view", new String[]{  "name" , "number" , "text" , "tempid" , "cid" , "type" , "link" , "conid" , "corder" , CONTACT_SMS_CHECK , CONTACT_VOICE_CHECK , CONTACT_LOC_CHECK , CONTACT_MED_CHECK , "title" , "torder" , "tsend", "thigh"  }, null , null,	null ,		  		  null, "torder , corder");
		List<EmergencyData> dataReturn = new ArrayList<EmergencyData>();
		while(cur.moveToNext()){
			EmergencyData emerData = new EmergencyData();
			emerData.setName(cur.getString(cur.getColumnIndex("name")));
			emerData.setNumber(cur.getString(cur.getColumnIndex("number")));
			emerData.setText(cur.getString(cur.getColumnIndex("text")));
			emerData.setTemplateTitle(cur.getString(cur.getColumnIndex("title")));
			emerData.setTemplateId(cur.getString(cur.getColumnIndex("tempid")));
			emerData.setContactId(cur.getString(cur.getColumnIndex("conid")));
			emerData.setTemplateType(cur.getString(cur.getColumnIndex("type")));
			emerData.setTemplateLink(cur.getString(cur.getColumnIndex("link")));
			emerData.setKeyId(cur.getString(cur.getColumnIndex("cid")));

			emerData.setCheckedSMS((cur.getInt(cur.getColumnIndex(CONTACT_SMS_CHECK))==1)?true:false);
			emerData.setCheckedVoice((cur.getInt(cur.getColumnIndex(CONTACT_VOICE_CHECK))==1)?true:false);
			emerData.setCheckedLoc((cur.getInt(cur.getColumnIndex(CONTACT_LOC_CHECK))==1)?true:false);
			emerData.setCheckedMed((cur.getInt(cur.getColumnIndex(CONTACT_MED_CHECK))==1)?true:false);
			
			emerData.setOrder(cur.getString(cur.getColumnIndex("corder")));
			emerData.setTemplateOrder(cur.getInt(cur.getColumnIndex("torder")));
			emerData.setTemplateSend((cur.getInt(cur.getColumnIndex("tsend"))==1)?true:false);
			emerData.setTemplateHigh((cur.getInt(cur.getColumnIndex("thigh"))==1)?true:false);
			
			dataReturn.add(emerData);
		}
		cur.close();
		
		return dataReturn;
	}
	
	
	/**
	 * Each insertTemplateUpdate call adds a row, so this returns the last row read; without ORDER
	 * BY that row is not guaranteed to be the newest. An empty table gives a default object.
	 */
	public TemplateUpdateData getTemplateUpdate(){
		Cursor cur = mDB.query(TEMPLATE_UPDATE_TABLE, new String[]{ TEMPLATE_UPDATE_ID , TEMPLATE_UPDATE_DATE , TEMPLATE_UPDATE_COUNT }, null, null, null, null, null   );
	     TemplateUpdateData tmpUpdate = new TemplateUpdateData();
		while(cur.moveToNext()){
			tmpUpdate.setTemplateUpdateCount(cur.getInt(cur.getColumnIndex(TEMPLATE_UPDATE_COUNT)));
			tmpUpdate.setTemplateUpdateDate(cur.getString(cur.getColumnIndex(TEMPLATE_UPDATE_DATE)));
		}
		cur.close();
		return tmpUpdate;
	}
	
	
	/**
	 * Joins contacts to this template's link rows and sorts by the link's order. Columns found in
	 * both tables carry the template_contact prefix so SQLite can resolve them; c_med_chk exists
	 * only in the link table. The cursor names the result columns without the prefix, so the reads
	 * below find them by bare name.
	 */
	public List<ContactData> getAllContacts(String templateId) {
		
		List<ContactData> dataReturn = new ArrayList<ContactData>();
		// The check flags and the order are the template's own, from its link rows.
		String link = TEMPLATE_CONTACT_DATABASE_TABLE + ".";
		Cursor cur = mDB.query(DATABASE_TABLE + " JOIN " + TEMPLATE_CONTACT_DATABASE_TABLE + " USING (" + KEY_ID + ")", new String[]{ KEY_ID , CONTACT_ID , CONTACT_NAME , CONTACT_NUMBER , CONTACT_TYPE , link + CONTACT_ORDER ,  CONTACT_ISSMS , CONTACT_SEL , link + CONTACT_SMS_CHECK, link + CONTACT_VOICE_CHECK , CONTACT_MED_CHECK }, TEMPLATE_KEY_ID + " = ?", new String[]{ templateId }, null, null, link + CONTACT_ORDER   );

		while(cur.moveToNext()){
			ContactData conData = new ContactData();
		    conData.setContactName(cur.getString(cur.getColumnIndex(CONTACT_NAME)));
		    conData.setContactId(cur.getString(cur.getColumnIndex(CONTACT_ID)));
		    conData.setContactNumberDB(cur.getString(cur.getColumnIndex(CONTACT_NUMBER)));
		    conData.setCheckedSMS((cur.getInt(cur.getColumnIndex(CONTACT_SMS_CHECK))==1)?true:false);
		    conData.setCheckedVoice((cur.getInt(cur.getColumnIndex(CONTACT_VOICE_CHECK))==1)?true:false);
		    conData.setCheckedMed((cur.getInt(cur.getColumnIndex(CONTACT_MED_CHECK))==1)?true:false);
		    conData.setKeyid(cur.getInt(cur.getColumnIndex(KEY_ID)));
		    dataReturn.add(conData);
		}
		cur.close();
		return dataReturn ;
	}
	
	
	/**
	 * Changes the flag only in the link row for this contact and template; other templates and
	 * contact_info keep their values. The three update methods below follow the same rule for
	 * their flags.
	 */
	public void updateCheckSMS(int keyId , String templateID , boolean updateSMS){
		if(isOpen()){

			ContentValues cv = new ContentValues();
			cv.put(CONTACT_SMS_CHECK, updateSMS);

			mDB.update(TEMPLATE_CONTACT_DATABASE_TABLE, cv, KEY_ID+ " = "+keyId +" AND "+TEMPLATE_KEY_ID+" = "+templateID  ,null);
		}
	}
	
	
	public void updateCheckMed(int keyId , String templateID , boolean updateMed){
		if(isOpen()){

			ContentValues cv = new ContentValues();
			cv.put(CONTACT_MED_CHECK, updateMed);
			
			mDB.update(TEMPLATE_CONTACT_DATABASE_TABLE, cv, KEY_ID+ " = "+keyId +" AND "+TEMPLATE_KEY_ID+" = "+templateID  ,null);
		}
	}
	
	public void updateCheckLoc(int keyId , String templateID , boolean updateLoc){
		if(isOpen()){

			ContentValues cv = new ContentValues();
			cv.put(CONTACT_LOC_CHECK, updateLoc);
			
			mDB.update(TEMPLATE_CONTACT_DATABASE_TABLE, cv, KEY_ID+ " = "+keyId +" AND "+TEMPLATE_KEY_ID+" = "+templateID  ,null);
		}
	}
	
	public void updateCheckVoice(int keyId , String templateID , boolean updateVoice){
		if(isOpen()){
			ContentValues cv = new ContentValues();
			cv.put(CONTACT_VOICE_CHECK, updateVoice);
			
			mDB.update(TEMPLATE_CONTACT_DATABASE_TABLE, cv, KEY_ID+ " = "+keyId +" AND "+TEMPLATE_KEY_ID+" = "+templateID  ,null);
		}
	}
	
	/**
	 * Changes only this template's order for the contact, stored as text.
	 */
	public void updateContact(String keyId , String templateID , String newPos){
		if(isOpen()){
			ContentValues cv = new ContentValues();
			cv.put(CONTACT_ORDER, newPos);
			
			mDB.update(TEMPLATE_CONTACT_DATABASE_TABLE, cv, KEY_ID+ " = "+keyId +" AND "+TEMPLATE_KEY_ID+" = "+templateID  ,null);
		}
	}
	
	
	/**
	 * Always appends a new row and never replaces the previous one.
	 */
	public void insertTemplateUpdate(TemplateUpdateData tmpUpdate){
		if(isOpen()){
			
			ContentValues initialValues = new ContentValues();
			initialValues.put(TEMPLATE_UPDATE_COUNT, tmpUpdate.getTemplateUpdateCount());
			initialValues.put(TEMPLATE_UPDATE_DATE, tmpUpdate.getTemplateUpdateDate());
			mDB.insert(TEMPLATE_UPDATE_TABLE, null, initialValues);

		}
		
	}
	
	/**
	 * Returns the new tmp_id, or -1 when the insert fails or the database is closed. The send flag
	 * is not set and stays NULL, which reads back as false.
	 */
	public long insertTemplate(TemplateData tmpData){
		long key = -1 ;
		if(isOpen()){
		
			ContentValues initialValues = new ContentValues();
			initialValues.put(TEMPLATE_TEXT, tmpData.getText());
			initialValues.put(TEMPLATE_TYPE, tmpData.getTemplateType());
			initialValues.put(TEMPLATE_LINK, tmpData.getTemplateLink());
			initialValues.put(TEMPLATE_TITLE, tmpData.getTemplateTitle());
			initialValues.put(TEMPLATE_ICON_URL, tmpData.getTemplateIconUrl());
			initialValues.put(TEMPLATE_ICON_ID, tmpData.getTemplateIconId());
			initialValues.put(TEMPLATE_LINK_ID, tmpData.getTemplateLinkId());
			initialValues.put(TEMPLATE_HIGH, false);
			initialValues.put(TEMPLATE_ORDER,-1);
	     	key = mDB.insert(TEMPLATE_DATABASE_TABLE, null, initialValues);
		}
		return key;
	}
	
	
	/**
	 * Both create methods run the full onCreate, which only adds missing tables and the view and
	 * leaves stored rows in place.
	 */
	public void createTemplateTable(){
		contactDBHelper.onCreate(mDB);
	}
	public void createTable(){
		contactDBHelper.onCreate(mDB);
	}
	
	/**
	 * Every contact_info row, sorted by c_order as text; the SMS and voice flags here are the
	 * contact table's own columns, not the per-template ones.
	 */
	public List<ContactData> getAllContacts() {
		List<ContactData> dataReturn = new ArrayList<ContactData>();
		Cursor cur = mDB.query(DATABASE_TABLE, new String[]{ KEY_ID , CONTACT_ID , CONTACT_NAME , CONTACT_NUMBER , CONTACT_TYPE , CONTACT_ORDER ,  CONTACT_ISSMS , CONTACT_SEL , CONTACT_SMS_CHECK, CONTACT_VOICE_CHECK }, null, null, null, null, CONTACT_ORDER   );

		while(cur.moveToNext()){
			ContactData conData = new ContactData();
		    conData.setContactName(cur.getString(cur.getColumnIndex(CONTACT_NAME)));
		    conData.setContactId(cur.getString(cur.getColumnIndex(CONTACT_ID)));
		    conData.setContactNumberDB(cur.getString(cur.getColumnIndex(CONTACT_NUMBER)));
		    conData.setCheckedSMS((cur.getInt(cur.getColumnIndex(CONTACT_SMS_CHECK))==1)?true:false);
		    conData.setCheckedVoice((cur.getInt(cur.getColumnIndex(CONTACT_VOICE_CHECK))==1)?true:false);
		    // contact_info holds no medical flag, so it is read only where the cursor has one.
		    conData.setCheckedMed((cur.getColumnIndex(CONTACT_MED_CHECK) != -1 && cur.getInt(cur.getColumnIndex(CONTACT_MED_CHECK))==1)?true:false);
		    conData.setKeyid(cur.getInt(cur.getColumnIndex(KEY_ID)));
		    conData.setContactOrder(cur.getString(cur.getColumnIndex(CONTACT_ORDER)));
		    dataReturn.add(conData);
		}
			cur.close();
		return dataReturn ;
	}


	/**
	 * Builds the schema; SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the
	 * version passed in is higher than the stored one.
	 */
	private static class ContactDBHelper extends SQLiteOpenHelper{
	
		public ContactDBHelper(Context context, String name,SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		/**
		 * tmp_id autoincrements; SQLite stores the boolean columns as integers 1 and 0.
		 */
		private String TEMPLATE_TABLE_CREATE = "create table if not exists "+TEMPLATE_DATABASE_TABLE+" ( "
				+TEMPLATE_KEY_ID+" integer primary key autoincrement, "
				+TEMPLATE_TEXT+" text ,"
				+TEMPLATE_TYPE+" integer ,"
				+TEMPLATE_LINK+" text  ,"
				+TEMPLATE_TITLE+" text , "
				+TEMPLATE_ORDER+" integer , "
				+TEMPLATE_HIGH+" boolean , "
				+TEMPLATE_SEND+" boolean , "
				+TEMPLATE_ICON_URL+" text ,"
				+TEMPLATE_ICON_ID+" text , "
				+TEMPLATE_LINK_ID+" text );";
		/**
		 * Contact rows; order is text and the flags are booleans stored as 1 and 0.
		 */
		private String DATABASE_CREATE = "create table if not exists "+DATABASE_TABLE+" ("
                + KEY_ID+" integer primary key autoincrement , "
                + CONTACT_ID+" text , "
                + CONTACT_NAME + " text , "
                + CONTACT_NUMBER + " text, "
                + CONTACT_TYPE + " text , "
                + CONTACT_ORDER + " text , "
                + CONTACT_ISSMS + " text , "
                + CONTACT_SEL + " INTEGER ,"
                + CONTACT_SMS_CHECK + " boolean , "
                + CONTACT_VOICE_CHECK + " boolean "
                +" );";
		/**
		 * Append-only record of template updates; getTemplateUpdate reads it back.
		 */
		private String TEMPLATE_UPDATE_CREATE = " create table if not exists "+TEMPLATE_UPDATE_TABLE+" ( "
				+TEMPLATE_UPDATE_ID+" integer primary key autoincrement , "
				+TEMPLATE_UPDATE_DATE +" datetime , "
				+TEMPLATE_UPDATE_COUNT+" integer   ); ";
		
		private String TEMPLATE_CONTACT_TABLE_CREATE = "create table if not exists "+TEMPLATE_CONTACT_DATABASE_TABLE+" ( "
				+TEMPLATE_KEY_ID+" integer  REFERENCES "+TEMPLATE_DATABASE_TABLE+" ( "+TEMPLATE_KEY_ID+" ) ON DELETE CASCADE ,"
				+KEY_ID+" integer REFERENCES "+ DATABASE_TABLE +" ( "+KEY_ID+" ) ON DELETE CASCADE  ," 
				+CONTACT_SMS_CHECK+" boolean , "
				+CONTACT_VOICE_CHECK+" boolean , "
				+CONTACT_LOC_CHECK + " boolean , "
				+CONTACT_MED_CHECK + " boolean , "
				+CONTACT_ORDER+" text , "
				+STATUS+" integer , "
				+"primary key ("+TEMPLATE_KEY_ID+" , "+KEY_ID+"));";
		
		private String USER_LOCATION_TABLE_CREATE = "create table if not exists "+USER_LOCATION_TABLE + " ( "
				+USER_LOC_ID + " integer primary key autoincrement  ,"
		        +USER_LOC+" text , "
		        +USER_LOC_TIME + " text , "
		        +USER_LAT + " integer ,  "
		        +USER_LNG + " integer   );";
		
		
		/**
		 * Turns on foreign keys, creates the five tables, then the view over the three tables it
		 * reads; every statement uses IF NOT EXISTS, so running it again is harmless.
		 */
		@Override
		public void onCreate(SQLiteDatabase mDB) {
			
			mDB.execSQL("PRAGMA foreign_keys=ON;");
			mDB.execSQL(TEMPLATE_TABLE_CREATE);
			mDB.execSQL(TEMPLATE_UPDATE_CREATE);
			mDB.execSQL(DATABASE_CREATE);
			mDB.execSQL(TEMPLATE_CONTACT_TABLE_CREATE);
			mDB.execSQL(USER_LOCATION_TABLE_CREATE);
				
						// Inner join of contacts, templates and their link rows, so only linked
						// pairs appear. Columns are renamed to the short names the getEmergency
						// readers ask for, while the four check flags keep their own names; type
						// and link are unqualified because only template_info has them.
						mDB.execSQL("CREATE VIEW IF NOT EXISTS template_contact_view AS SELECT "+DATABASE_TABLE+"."+CONTACT_ID +" as conid, "+DATABASE_TABLE+"."+CONTACT_ISSMS +" as isSMS, "+TEMPLATE_CONTACT_DATABASE_TABLE+"."+CONTACT_SMS_CHECK+" , "+TEMPLATE_CONTACT_DATABASE_TABLE+"."+CONTACT_VOICE_CHECK+" , "+TEMPLATE_CONTACT_DATABASE_TABLE+"."+CONTACT_LOC_CHECK+" , "+TEMPLATE_CONTACT_DATABASE_TABLE+"."+CONTACT_MED_CHECK+" , "+TEMPLATE_CONTACT_DATABASE_TABLE+"."+CONTACT_ORDER+" as corder , "+DATABASE_TABLE+"."+KEY_ID+" as cid, "+ TEMPLATE_DATABASE_TABLE + "." + TEMPLATE_KEY_ID + " AS tempid , "+DATABASE_TABLE+"."+CONTACT_NUMBER+" as number , "+DATABASE_TABLE+"."+CONTACT_NAME+" as name , "+TEMPLATE_DATABASE_TABLE+"."+TEMPLATE_TEXT+" as text , "+TEMPLATE_TYPE +" as type , "+TEMPLATE_LINK +" as "
						+ "link , "
						+ TEMPLATE_DATABASE_TABLE+"."+TEMPLATE_TITLE +" as title"
						+ " , "+TEMPLATE_DATABASE_TABLE+"."+TEMPLATE_ORDER+" as torder"
						+ " , "+TEMPLATE_DATABASE_TABLE+"."+TEMPLATE_HIGH+" as thigh"
						+ " , "+TEMPLATE_DATABASE_TABLE+"."+TEMPLATE_SEND+" as tsend"
						+ " , "+ STATUS 
						+ "  FROM "+DATABASE_TABLE+" , "+TEMPLATE_DATABASE_TABLE+" , "+TEMPLATE_CONTACT_DATABASE_TABLE+
                          "  WHERE "
                          + TEMPLATE_CONTACT_DATABASE_TABLE+"."+KEY_ID+" = "+DATABASE_TABLE+"."+KEY_ID
                          +" AND "
                          + TEMPLATE_DATABASE_TABLE + "." + TEMPLATE_KEY_ID + " = "
                          + TEMPLATE_CONTACT_DATABASE_TABLE + "." + TEMPLATE_KEY_ID
                          );

			}

		/**
		 * Reruns onCreate; since every statement uses IF NOT EXISTS, existing tables keep their
		 * old columns and only missing objects are added.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	      }
	}
