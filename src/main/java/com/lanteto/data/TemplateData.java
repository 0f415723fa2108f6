/*
 * Describes one template, holding its id, link, text, numeric type, title, order, icon and
 * location fields. It also carries on-screen state: a check flag and an ImageView reference. As a
 * Parcelable it writes eight fields, and the Parcel constructor reads them back in the same order.
 * The ImageView, check flag, icon fields, templateLoc and templateSend are not written, so a copy
 * rebuilt from a parcel holds null or false for them.
 */
package com.lanteto.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

public class TemplateData implements Parcelable {

	private String id;
	private String templateLink;
	private String text;
	private int templateType;
	/**
	 * Holds a reference to a view object, not image data, and is never written to the parcel.
	 */
	private ImageView refImage;
	private boolean isTemplateCheck;
	
	public boolean isTemplateCheck() {
		return isTemplateCheck;
	}

	public void setTemplateCheck(boolean isTemplateCheck) {
		this.isTemplateCheck = isTemplateCheck;
	}

	public ImageView getRefImage() {
		return refImage;
	}

	public void setRefImage(ImageView refImage) {
		this.refImage = refImage;
	}

	private String templateTitle;
	/**
	 * Kept as a String here, while EmergencyData keeps its templateOrder as an int.
	 */
	private String templateOrder;
	private String templateIconId;
	public String getTemplateIconId() {
		return templateIconId;
	}

	public void setTemplateIconId(String templateIconId) {
		this.templateIconId = templateIconId;
	}
	public String getTemplateIconUrl() {
		return templateIconUrl;
	}

	public void setTemplateIconUrl(String templateIconUrl) {
		this.templateIconUrl = templateIconUrl;
	}

	private String templateIconUrl;
	private String templateLoc;
	private String templateLinkId;
	private boolean templateSend;
	private boolean templateHigh;
	
	public boolean getTemplateHigh() {
		return templateHigh;
	}

	public void setTemplateHigh(boolean templateHigh) {
		this.templateHigh = templateHigh;
	}


	public String getTemplateLinkId() {
		return templateLinkId;
	}

	public void setTemplateLinkId(String templateLinkId) {
		this.templateLinkId = templateLinkId;
	}
	public String getTemplateLoc() {
		return templateLoc;
	}

	public void setTemplateLoc(String templateLoc) {
		this.templateLoc = templateLoc;
	}

	public boolean isTemplateSend() {
		return templateSend;
	}

	public void setTemplateSend(boolean templateSend) {
		this.templateSend = templateSend;
	}

	public String getTemplateOrder() {
		return templateOrder;
	}

	public void setTemplateOrder(String templateOrder) {
		this.templateOrder = templateOrder;
	}

	public String getTemplateTitle() {
		return templateTitle;
	}

	public void setTemplateTitle(String templateTitle) {
		this.templateTitle = templateTitle;
	}


	public String getTemplateLink() {
		return templateLink;
	}

	public void setTemplateLink(String templateLink) {
		this.templateLink = templateLink;
	}

	public int getTemplateType() {
		return templateType;
	}

	public void setTemplateType(int templateType) {
		this.templateType = templateType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(templateLink);
		dest.writeString(text);
		dest.writeInt(templateType);
		dest.writeString(templateTitle);
		dest.writeString(templateOrder);
		dest.writeString(templateLinkId);
		// The boolean travels as one byte, 1 for true and 0 for false.
		dest.writeByte((byte)(templateHigh?1:0));
	}
	/**
	 * The Parcelable framework finds this static field by name; createFromParcel delegates to the
	 * Parcel constructor below.
	 */
	public static final Parcelable.Creator<TemplateData> CREATOR = new Parcelable.Creator<TemplateData>(){

		@Override
		public TemplateData createFromParcel(Parcel source) {
			return new TemplateData(source);
		}

		@Override
		public TemplateData[] newArray(int size) {
			return new TemplateData[size];
		}
		
	};
/**
 * Explicit no-argument constructor, needed because declaring the Parcel constructor suppresses the
 * default one.
 */
public TemplateData() {
}
/**
 * Read order must mirror writeToParcel exactly. For example, the readInt for templateType is
 * fourth because writeInt is fourth there.
 */
public TemplateData(Parcel source){
	this.id=source.readString();
	this.templateLink=source.readString();
	this.text=source.readString();
	this.templateType=source.readInt();
	this.templateTitle=source.readString();
	this.templateOrder=source.readString();
	this.templateLinkId=source.readString();
	this.templateHigh=(source.readByte()==1);
}
}
