/*
 * Carries one emergency entry (contact name and number, template identifiers, group fields,
 * ordering and four channel flags) and can cross Android component boundaries as a Parcelable. The
 * parcel carries no field names, so writeToParcel and the Parcel constructor must handle the same
 * fields in the same order. CREATOR calls that constructor when the system rebuilds an object.
 * Eleven fields make the trip. Text, templateId, the three group fields, templateSend and the four
 * checked flags are not written, so a rebuilt copy holds null or false for them.
 */
package com.lanteto.data;

import android.os.Parcel;
import android.os.Parcelable;

public class EmergencyData implements Parcelable {

	/**
	 * These fields have no access modifier, so they are package-private and other classes in this
	 * package can read and write them without the accessors.
	 */
	String name;
	String number;
	String text;
	String contactId;
	String templateId;
	String templateType;
	String templateLink;
	String keyId;
	String templateTitle;
	String grpTempId;
	String grpType;
	String grpText;
	String order;
	boolean templateSend;
	int templateOrder;
	String templateLoc;
	boolean templateHigh;
	
	
	
	public boolean getTemplateHigh() {
		return templateHigh;
	}

	public void setTemplateHigh(boolean templateHigh) {
		this.templateHigh = templateHigh;
	}

	/**
	 * Each flag has an is-getter, a get-getter and a setter. The med and loc get-getters are named
	 * getCheckd..., and loc also has getCheckedLoc; each of these reads the same field.
	 */
	private boolean checkedSMS=false;
	private boolean checkedVoice=false;
	private boolean checkedLoc=false;
	private boolean checkedMed=false;
	
	public boolean isCheckedMed() {
		return checkedMed;
	}

	public void setCheckedMed(boolean checked) {
		this.checkedMed = checked;
	}
	
	
	public boolean getCheckdMed(){
		return checkedMed;
	}

	public boolean isCheckedLoc() {
		return checkedLoc;
	}
	public boolean getCheckdLoc(){
		return checkedLoc;
	}
	public void setCheckedLoc(boolean checked) {
		this.checkedLoc = checked;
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
	public boolean isCheckedVoice() {
		return checkedVoice;
	}

	public void setCheckedVoice(boolean checked) {
		this.checkedVoice = checked;
	}
	public boolean getCheckedLoc() {
		return checkedLoc;
	}
	public boolean getCheckedVoice() {
		return checkedVoice;
	}
	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getTemplateTitle() {
		return templateTitle;
	}

	public void setTemplateTitle(String templateTitle) {
		this.templateTitle = templateTitle;
	}

	/**
	 * Needed explicitly, because declaring the Parcel constructor removes the implicit no-argument
	 * one.
	 */
	public EmergencyData() {
	}

	public String getGrpText() {
		return grpText;
	}

	public void setGrpText(String grpText) {
		this.grpText = grpText;
	}

	public String getGrpType() {
		return grpType;
	}

	public void setGrpType(String grpType) {
		this.grpType = grpType;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getTemplateLink() {
		return templateLink;
	}

	public void setTemplateLink(String templateLink) {
		this.templateLink = templateLink;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	public String getGrpTempId() {
		return grpTempId;
	}

	public void setGrpTempId(String grpTempId) {
		this.grpTempId = grpTempId;
	}

	public boolean isTemplateSend() {
		return templateSend;
	}

	public void setTemplateSend(boolean templateSend) {
		this.templateSend = templateSend;
	}

	public int getTemplateOrder() {
		return templateOrder;
	}

	public void setTemplateOrder(int templateOrder) {
		this.templateOrder = templateOrder;
	}
	/**
	 * Reads in exactly the order writeToParcel writes. Swapping two reads would move one field's
	 * value into another, and pairing a readInt with a writeString would misalign every later
	 * field.
	 */
	public EmergencyData(Parcel source){
		this.name=source.readString();
		this.number=source.readString();
		this.contactId=source.readString();
		this.templateType=source.readString();
		this.templateLink=source.readString();
		this.keyId=source.readString();
		this.templateTitle=source.readString();
		this.order=source.readString();
		this.templateOrder=source.readInt();
		this.templateLoc=source.readString();
		// A byte of 1 becomes true; any other byte, including 0, becomes false.
		this.templateHigh=(source.readByte()==1);
	}
	@Override
	public int describeContents() {
		// Zero declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.number);
		dest.writeString(this.contactId);
		dest.writeString(this.templateType);
		dest.writeString(this.templateLink);
		dest.writeString(this.keyId);
		dest.writeString(this.templateTitle);
		dest.writeString(this.order);
		dest.writeInt(this.templateOrder);
		dest.writeString(this.templateLoc);
		// The boolean travels as a single byte, 1 for true and 0 for false, and is read back the
		// same way in the Parcel constructor.
		dest.writeByte((byte) (this.templateHigh ? 1 : 0)); 
	}
	/**
	 * The Parcelable framework finds this static field by name to rebuild instances, and uses
	 * newArray to allocate typed arrays of them.
	 */
	public static final Parcelable.Creator<EmergencyData> CREATOR = new Parcelable.Creator<EmergencyData>(){

		@Override
		public EmergencyData createFromParcel(Parcel source) {
			return new EmergencyData(source);
		}

		@Override
		public EmergencyData[] newArray(int size) {
			return new EmergencyData[size];
		}
		
	};

	public String getTemplateLoc() {
		return templateLoc;
	}

	public void setTemplateLoc(String templateLoc) {
		this.templateLoc = templateLoc;
	}

}
