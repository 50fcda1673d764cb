/*
 * Typed accessors over a folder's key-value data for calendar folders. Each property has a getter,
 * a setter that puts the value under its key, and a has-method that tests whether the key is
 * present. The boolean getters default to false and the access level defaults to 6 (OWNER) when
 * the key is absent. Time zone, summary, location and authors are read with no default. The time
 * zone, summary and location setters always return Z7_OK.
 */
package com.pelvitec.sync;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;
import com.pelvitec.util.Z7TimeZone;

import java.util.ArrayList;
import java.util.List;

public class Z7CalendarFolder
extends Z7Folder{
	/**
	 * Codes stored under the access level key; getCalendarAccessLevel treats a missing key as
	 * OWNER.
	 */
	public static final int Z7_CALENDAR_SYNC_FOLDER_ACCESSLEVEL_NONE = 0;
	public static final int Z7_CALENDAR_SYNC_FOLDER_ACCESSLEVEL_READ = 1;
	public static final int Z7_CALENDAR_SYNC_FOLDER_ACCESSLEVEL_FREEBUSY = 2;
	public static final int Z7_CALENDAR_SYNC_FOLDER_ACCESSLEVEL_RESPOND = 3;
	public static final int Z7_CALENDAR_SYNC_FOLDER_ACCESSLEVEL_OVERRIDE = 4;
	public static final int Z7_CALENDAR_SYNC_FOLDER_ACCESSLEVEL_EDITOR = 5;
	public static final int Z7_CALENDAR_SYNC_FOLDER_ACCESSLEVEL_OWNER = 6;
	public static final int Z7_CALENDAR_SYNC_FOLDER_ACCESSLEVEL_ROOT = 7;
	public static final int Z7_CALENDAR_SYNC_FOLDER_ACCESSLEVEL_CONTRIBUTOR = 8;
	

	public Z7CalendarFolder(){
		super();
	}

	public Z7CalendarFolder(int capacity){
		super(capacity);
	}

	/**
	 * Builds the folder from existing folder data through the Z7Folder constructor.
	 */
	public Z7CalendarFolder(IntArrayMap obj){
		super(obj);
	}

	public String getCalendarColor(){
		return getString(Z7Constants.Z7_KEY_CALENDAR_FOLDER_COLOR_ID);
	}

	public void setCalendarColor(String color){
		put(Z7Constants.Z7_KEY_CALENDAR_FOLDER_COLOR_ID, color);
	}

	public boolean hasCalendarColor(){
		return containsKey(Z7Constants.Z7_KEY_CALENDAR_FOLDER_COLOR_ID);
	}

	/**
	 * Returns the stored level, or 6 (OWNER) when the folder carries none.
	 */
	public int getCalendarAccessLevel(){
		return getInt(Z7Constants.Z7_KEY_CALENDAR_FOLDER_ACCESS_LEVEL,6);
	}

	public void setCalendarAccessLevel(Integer access){
		put(Z7Constants.Z7_KEY_CALENDAR_FOLDER_ACCESS_LEVEL, access);
	}

	public boolean hasCalendarAccessLevel(){
		return containsKey(Z7Constants.Z7_KEY_CALENDAR_FOLDER_ACCESS_LEVEL);
	}

	public boolean getCalendarHidden(){
		return getBoolean(Z7Constants.Z7_KEY_CALENDAR_FOLDER_HIDDEN, false);
	}

	public void setCalendarHidden(Boolean hidden){
		put(Z7Constants.Z7_KEY_CALENDAR_FOLDER_HIDDEN, hidden);
	}

	public boolean hasCalendarHidden(){
		return containsKey(Z7Constants.Z7_KEY_CALENDAR_FOLDER_HIDDEN);
	}

	public boolean getCalendarSelected(){
		return getBoolean(Z7Constants.Z7_KEY_CALENDAR_FOLDER_SELECTED, false);
	}

	public void setCalendarSelected(Boolean selected){
		put(Z7Constants.Z7_KEY_CALENDAR_FOLDER_SELECTED, selected);
	}

	public boolean hasCalendarSelected(){
		return containsKey(Z7Constants.Z7_KEY_CALENDAR_FOLDER_SELECTED);
	}

	public boolean getCalendarCanEdit(){
		return getBoolean(Z7Constants.Z7_KEY_CALENDAR_FOLDER_CAN_EDIT, false);
	}

	public void setCalendarCanEdit(Boolean canEdit){
		put(Z7Constants.Z7_KEY_CALENDAR_FOLDER_CAN_EDIT, canEdit);
	}

	public boolean hasCalendarCanEdit(){
		return containsKey(Z7Constants.Z7_KEY_CALENDAR_FOLDER_CAN_EDIT);
	}
	
	/**
	 * The getter for this flag reads the same key and returns false when it is absent.
	 */
	public void setCalendarIsDefaultFolder(Boolean isDefault){
		put(Z7Constants.Z7_KEY_CALENDAR_IS_DEFAULT, isDefault);
	}
	
	public boolean getCalendarIsDefaultFolder(){
		return getBoolean(Z7Constants.Z7_KEY_CALENDAR_IS_DEFAULT, false);
	}
	
	public boolean hasCalendarIsDefault(){
		return containsKey(Z7Constants.Z7_KEY_CALENDAR_IS_DEFAULT);
	}

	public Z7Result setTimeZone(Z7TimeZone timeZone) {
		put(Z7Constants.Z7_KEY_CALENDAR_FOLDER_TIME_ZONE, timeZone);
		return Z7Result.Z7_OK;
	}

	public Z7TimeZone getTimeZone() {
		// The stored value is cast straight to Z7TimeZone, so only a time zone should be put under
		// this key.
		return (Z7TimeZone) get(Z7Constants.Z7_KEY_CALENDAR_FOLDER_TIME_ZONE);
	}

	public boolean hasTimeZone() {
		return containsKey(Z7Constants.Z7_KEY_CALENDAR_FOLDER_TIME_ZONE);
	}

	public Z7Result setSummary(String summary) {
		put(Z7Constants.Z7_KEY_CALENDAR_FOLDER_SUMMARY, summary);
		return Z7Result.Z7_OK;
	}

	public String getSummary() {
		return getString(Z7Constants.Z7_KEY_CALENDAR_FOLDER_SUMMARY);
	}

	public boolean hasSummary() {
		return containsKey(Z7Constants.Z7_KEY_CALENDAR_FOLDER_SUMMARY);
	}

	public Z7Result setLocation(String location) {
		put(Z7Constants.Z7_KEY_CALENDAR_FOLDER_LOCATION, location);
		return Z7Result.Z7_OK;
	}

	public String getLocation() {
		return getString(Z7Constants.Z7_KEY_CALENDAR_FOLDER_LOCATION);
	}

	public boolean hasLocation() {
		return containsKey(Z7Constants.Z7_KEY_CALENDAR_FOLDER_LOCATION);
	}

	public ArrayList getAuthors() {
		return (ArrayList) getList(Z7Constants.Z7_KEY_CALENDAR_FOLDER_AUTHORS);
	}

	@SuppressWarnings("unchecked")
	public void setAuthors(List authors) {
		put(Z7Constants.Z7_KEY_CALENDAR_FOLDER_AUTHORS, authors);
	}

	/**
	 * True only when the list exists and holds at least one author, unlike the other has-methods,
	 * which test only key presence.
	 */
	@SuppressWarnings("unchecked")
	public boolean hasAuthors() {
		ArrayList tmpList = (ArrayList) getList(Z7Constants.Z7_KEY_CALENDAR_FOLDER_AUTHORS);
		return tmpList != null && !tmpList.isEmpty();
	}

}
