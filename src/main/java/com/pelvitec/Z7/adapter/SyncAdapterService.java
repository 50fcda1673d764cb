/*
 * Gives the sync adapter service a set of distinct class names, one per account type and content
 * kind; each nested class inherits all behavior unchanged from Z7SyncAdapterService.
 */
package com.pelvitec.Z7.adapter;

public class SyncAdapterService extends Z7SyncAdapterService {

	public static final String TAG = "SyncAdapterService";
	
	/**
	 * Three variants for this account type: contacts and two calendar classes, the second marked
	 * by the 2 suffix.
	 */
	public static class WorkEasContactsSyncAdapterService extends SyncAdapterService {}
	public static class WorkEasCalendarSyncAdapterService extends SyncAdapterService {}
	public static class WorkEasCalendarSyncAdapterService2 extends SyncAdapterService {}
	
	public static class WorkContactsSyncAdapterService extends SyncAdapterService {}
	public static class WorkCalendarSyncAdapterService extends SyncAdapterService {}
	public static class WorkCalendarSyncAdapterService2 extends SyncAdapterService {}
	
	/**
	 * This account type has only a contacts class and one calendar class, without a 2 variant.
	 */
	public static class MsnContactsSyncAdapterService extends SyncAdapterService {}
	public static class MsnCalendarSyncAdapterService extends SyncAdapterService {}
	
	public static class FacebookContactsSyncAdapterService extends SyncAdapterService {}
	public static class FacebookCalendarSyncAdapterService extends SyncAdapterService {}
	public static class FacebookCalendarSyncAdapterService2 extends SyncAdapterService {}
	
	public static class GmailContactsSyncAdapterService extends SyncAdapterService {}
	public static class GmailCalendarSyncAdapterService extends SyncAdapterService {}
	public static class GmailCalendarSyncAdapterService2 extends SyncAdapterService {}
	
	public static class YahooContactsSyncAdapterService extends SyncAdapterService {}
	public static class YahooCalendarSyncAdapterService extends SyncAdapterService {}
	public static class YahooCalendarSyncAdapterService2 extends SyncAdapterService {}
	
}
