/*
 * Holds one contact's id, name, order, list position and three independent selection flags, plus a
 * map of phone numbers keyed by a stringified integer. Numbers go in through setContactNumber(int,
 * String, String), which joins the number and its type with a comma. They come out either by key
 * or all at once as an array. The map is shared by reference through its getters and setter, so
 * changes made elsewhere show up here.
 */
package com.lanteto.data;

import java.util.HashMap;
import java.util.Map;

public class ContactData {

	private String contactId;
	private String contactName;
	/**
	 * Defaults to "1", so a contact whose order is never set reports order one.
	 */
	private String contactOrder="1";
	private int contactSelPosition;
	private String contactNumberDB;
	
	private boolean checkedSMS=false;
	private boolean checkedVoice=false;
	private boolean checkedMed=false;
	private int keyid;
	
	
	public int getKeyid() {
		return keyid;
	}
	public void setKeyid(int keyid) {
		this.keyid = keyid;
	}

	public void toggleCheckedVoice() {
		this.checkedVoice = !checkedVoice;
	}

	public boolean isCheckedVoice() {
		return checkedVoice;
	}

	public void setCheckedVoice(boolean checked) {
		this.checkedVoice = checked;
	}
	public boolean getCheckedVoice() {
		return checkedVoice;
	}
	public void toggleCheckedSMS() {
		this.checkedSMS = !checkedSMS;
	}

	public boolean isCheckedSMS() {
		return checkedSMS;
	}

	public void setCheckedSMS(boolean checked) {
		this.checkedSMS = checked;
	}
	public boolean getCheckedSMS() {
		return checkedSMS;
	}
	public void toggleCheckedMed() {
		this.checkedMed = !checkedMed;
	}

	public boolean isCheckedMed() {
		return checkedMed;
	}

	public void setCheckedMed(boolean checked) {
		this.checkedMed = checked;
	}

	public boolean getCheckedMed() {
		return checkedMed;
	}

	
	public String getContactOrder() {
		return contactOrder;
	}
	public void setContactOrder(String contactOrder) {
		this.contactOrder = contactOrder;
	}
	public String getContactId() {
		return contactId;
	}
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	public void setContactNumberDB(String num) {
		this.contactNumberDB=num;
	}
	public String getContactNumberDB() {
		return contactNumberDB;
	}

	public int getContactSelPosition() {
		return contactSelPosition;
	}
	public void setContactSelPosition(int contactSelPosition) {
		this.contactSelPosition = contactSelPosition;
	}
	public String getContactName() {
		return contactName;
	}
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	/**
	 * A HashMap, so iteration order over its values is unspecified.
	 */
	private Map<String,String> contactNumber=new HashMap<String, String>();

	/**
	 * Example: (2, "555", "mobile") stores key "2" with value "555,mobile"; calling again with key
	 * 2 overwrites that entry.
	 */
	public void setContactNumber(int key,String number, String type) {
		this.contactNumber.put(String.valueOf(key), number+","+type);
		System.out.println("NUMBER SIZE in set"+contactNumber.values().size());
	}

	/**
	 * Returns the joined "number,type" string, or null when no entry exists for that key.
	 */
	public String getContactNumber(int key) {
		return contactNumber.get(String.valueOf(key));
	}

	public Map<String, String> getContactNumber() {
		return contactNumber;
	}

	/**
	 * Replaces the map reference, so later puts go straight into the caller's map.
	 */
	public void setContactNumber(Map<String, String> contactNumber) {
		this.contactNumber = contactNumber;
	}

	/**
	 * The array is sized to the value count, so toArray fills and returns that same array; element
	 * order follows the HashMap, not the keys.
	 */
	public String[] getAllContactNumber() {
		String [] allContactNumber=new String[contactNumber.values().size()];
		System.out.println("NUMBER SIZE  ing get"+contactNumber.values().size());
		return contactNumber.values().toArray(allContactNumber);

	}
	public Map getContactData(){
		return contactNumber;
	}

}
