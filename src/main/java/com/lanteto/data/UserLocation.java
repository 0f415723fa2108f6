/*
 * A plain holder for one stored location record: callers fill it through the setters and read back
 * the address text, time and coordinates through the getters, with no checking or conversion
 * between.
 */
package com.lanteto.data;

/**
 * Holds the user's last stored location: its address text, the time it was taken and the
 * latitude and longitude in microdegrees.
 */
public class UserLocation {
	private String userId;
	private String userLocation;
	private String userTime;
	/**
	 * A value in degrees times one million, so 52.5 degrees is 52500000; the ±180 degree range
	 * fits well inside an int.
	 */
	private int userLat;
	private int userLng;
	
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserLocation() {
		return userLocation;
	}
	public void setUserLocation(String userLocation) {
		this.userLocation = userLocation;
	}
	public String getUserTime() {
		return userTime;
	}
	public void setUserTime(String userTime) {
		this.userTime = userTime;
	}
	public int getUserLat() {
		return userLat;
	}
	public void setUserLat(int userLat) {
		this.userLat = userLat;
	}
	public int getUserLng() {
		return userLng;
	}
	public void setUserLng(int userLng) {
		this.userLng = userLng;
	}
	
}
