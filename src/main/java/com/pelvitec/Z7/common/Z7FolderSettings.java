package com.pelvitec.Z7.common;

// Manages folder-based settings
public interface Z7FolderSettings {

	/**
	 * The queries below return boxed Booleans. Unboxing a null result into boolean throws
	 * NullPointerException.
	 */
	String SETTING_BASE_NAME = "folder_settings_view";
	String SELECT_VIEW_SETTING_BASE_NAME = "folder_select_view";

	// Returns whether folder is a sync folder 
	Boolean isSyncEnabled(String key);
	
	// Returns whether folder is visible (affected by other configuration settings)
	Boolean isVisible(String key);
	
	// Returns whether the folder is read only 
	Boolean isReadOnly(String key);
	
	// Returns whether folder is selectable by the user
	Boolean isSelectable(String key);
	
}
