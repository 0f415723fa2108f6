/*
 * Holds a template id with an update date, kept as a String, and an update count. The count starts
 * at zero, and only its setter changes it.
 */
package com.lanteto.data;

public class TemplateUpdateData {
	private String id;
	private String templateUpdateDate;
	private int templateUpdateCount;
	
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTemplateUpdateDate() {
		return templateUpdateDate;
	}
	public void setTemplateUpdateDate(String templateUpdateDate) {
		this.templateUpdateDate = templateUpdateDate;
	}
	public int getTemplateUpdateCount() {
		return templateUpdateCount;
	}
	public void setTemplateUpdateCount(int templateUpdateCount) {
		this.templateUpdateCount = templateUpdateCount;
	}
	
}
