/*
 * Plain holder for one history record. It keeps a date, duration, transaction ids, two
 * destinations and two statuses, currency, rate, debit, contact name and a tag, all as Strings.
 * Nothing is computed or checked, and every field stays null until its setter runs. The fields
 * carry no access modifier, so other classes in the package can read and write them directly.
 */
package com.lanteto.data;

public class HistoryData {

	String hisKey;
	String hisDate;
	String hisDuration;
	/**
	 * Separate from hisTransID below: the two names differ only in case, and each has its own
	 * getter and setter and stores its value independently.
	 */
	String hisTransId;
	String hisDestOne;
	String hisDestTwo;
	String hisStatusOne;
	String hisStatusTwo;
	String hisCurrency;
	/**
	 * Rate and debit are held as text, so a caller that needs arithmetic must parse them.
	 */
	String hisRate;
	String hisDebit;
	String hisTransID;
	String contactName;
	String hisTag;
	
	
	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getHisDate() {
		return hisDate;
	}

	public void setHisDate(String hisDate) {
		this.hisDate = hisDate;
	}

	public String getHisKey() {
		return hisKey;
	}

	public void setHisKey(String hisKey) {
		this.hisKey = hisKey;
	}

	public String getHisDuration() {
		return hisDuration;
	}

	public void setHisDuration(String hisDuration) {
		this.hisDuration = hisDuration;
	}

	public String getHisTransId() {
		return hisTransId;
	}

	public void setHisTransId(String hisTransId) {
		this.hisTransId = hisTransId;
	}

	public String getHisDestOne() {
		return hisDestOne;
	}

	public void setHisDestOne(String hisDestOne) {
		this.hisDestOne = hisDestOne;
	}

	public String getHisDestTwo() {
		return hisDestTwo;
	}

	public void setHisDestTwo(String hisDestTwo) {
		this.hisDestTwo = hisDestTwo;
	}

	public String getHisStatusOne() {
		return hisStatusOne;
	}

	public void setHisStatusOne(String hisStatusOne) {
		this.hisStatusOne = hisStatusOne;
	}

	public String getHisStatusTwo() {
		return hisStatusTwo;
	}

	public void setHisStatusTwo(String hisStatusTwo) {
		this.hisStatusTwo = hisStatusTwo;
	}

	public String getHisCurrency() {
		return hisCurrency;
	}

	public void setHisCurrency(String hisCurrency) {
		this.hisCurrency = hisCurrency;
	}

	public String getHisRate() {
		return hisRate;
	}

	public void setHisRate(String hisRate) {
		this.hisRate = hisRate;
	}

	public String getHisDebit() {
		return hisDebit;
	}

	public void setHisDebit(String hisDebit) {
		this.hisDebit = hisDebit;
	}

	public String getHisTransID() {
		return hisTransID;
	}

	public void setHisTransID(String hisTransID) {
		this.hisTransID = hisTransID;
	}

	public String getHisTag() {
		return hisTag;
	}

	public void setHisTag(String hisTag) {
		this.hisTag = hisTag;
	}
	
}
