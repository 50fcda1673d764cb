/*
 * Builds the source module for a source id string, together with the observers that feed it.
 * Provider-backed sources get content observers and intent-driven sources get broadcast observers.
 * Each recognized id gives one module subclass, wired to this factory's context and wake lock
 * owner. An unrecognized id gives null, and so does the hot button source when push apps are not
 * configured, so callers must handle a null module.
 */
package com.pelvitec.Z7.servicebundle.ping.sources;

import android.content.Context;
import android.content.res.Resources;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.pelvitec.Z7.servicebundle.ping.PingServiceConstants;
import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.CallLogSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.ContactsSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.HotButtonSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.RelevanceSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.SMSSourceModule;
import com.pelvitec.Z7.servicebundle.ping.sources.modules.Z7SourceModule;

import java.util.ArrayList;

public class SourceModuleFactory {
	/**
	 * Id strings are matched exactly and case-sensitively against idStr in createSourceModule.
	 */
	public static final String SOURCE_Z7="com.selnorel.Z7";
	public static final String SOURCE_CALL_LOG="com.android.calllog";
	public static final String SOURCE_CONTACTS="com.android.contacts";
	public static final String SOURCE_SMS="com.android.mms";
	public static final String SOURCE_HOT_BUTTON="com.pelvitec.hotbutton";
	public static final String INTERNAL_SOURCE_RELEVANCE="com.selnorel.Z7.service.servicebundle.ping.relevance";
	
	private Context mContext = null;
	private PingWakeLockOwner mWakeLockOwner = null;
	private SourceObserverFactory mObserverFactory = null;

	public SourceModuleFactory(ModulesManager modulesMgr, Context ctx, PingWakeLockOwner wlOwner) {
		mContext = ctx;
		mWakeLockOwner = wlOwner;
		// One observer factory is shared by every module this factory creates.
		mObserverFactory = new SourceObserverFactory(mContext);
	}
	
	public SourceModule createSourceModule(long _id, String idStr, long lastEventDate)
	{
		// Stays null unless one of the branches below matches.
		SourceModule module = null;
		// A new observer list is made on each call; the module constructor registers itself with
		// every observer in it.
		ArrayList<ISourceObserver> sourceObservers = new ArrayList<ISourceObserver>();
		ISourceObserver observer;
		
		// idStr must not be null, because equals is called on it.
		if(idStr.equals(SOURCE_CONTACTS))
		{	
			// Contacts gets two observers, one for provider changes on the contacts URI and one
			// for review-event broadcasts, and both feed the same module.
			observer = mObserverFactory.createSourceObserver(SourceObserverFactory.TYPE_CONTENT, ContactsContract.Contacts.CONTENT_URI, null);
			sourceObservers.add(observer);
			
			observer = mObserverFactory.createSourceObserver(SourceObserverFactory.TYPE_BROADCAST, PingServiceConstants.SourceReviewEventsFilter, null);
			sourceObservers.add(observer);
			
			module = new ContactsSourceModule(_id, SOURCE_CONTACTS, lastEventDate, sourceObservers, mContext, mWakeLockOwner);
		}	
		else if(idStr.equals(SOURCE_CALL_LOG))
		{
			observer = mObserverFactory.createSourceObserver(SourceObserverFactory.TYPE_CONTENT, CallLog.Calls.CONTENT_URI, null);
			sourceObservers.add(observer);
			
			module = new CallLogSourceModule(_id, SOURCE_CALL_LOG, lastEventDate, sourceObservers, mContext, mWakeLockOwner);
		}
		else if(idStr.equals(SOURCE_SMS))
		{
			observer = mObserverFactory.createSourceObserver(SourceObserverFactory.TYPE_CONTENT, SMSSourceModule.CONTENT_URI, null);
			sourceObservers.add(observer);
			
			module = new SMSSourceModule(_id, SOURCE_SMS, lastEventDate, sourceObservers, mContext,  mWakeLockOwner);
		}
		else if(idStr.equals(SOURCE_Z7))
		{

			// The Z7 and relevance sources are broadcast-only and have no content observer.
			observer = mObserverFactory.createSourceObserver(SourceObserverFactory.TYPE_BROADCAST, PingServiceConstants.Z7EventsFilter, null);
			sourceObservers.add(observer);
			
			module = new Z7SourceModule(_id, SOURCE_Z7, lastEventDate, sourceObservers, mContext,  mWakeLockOwner);
		}
		else if (idStr.equals(INTERNAL_SOURCE_RELEVANCE))
		{
			observer = mObserverFactory.createSourceObserver(SourceObserverFactory.TYPE_BROADCAST, PingServiceConstants.RelevanceEventsFilter, null);
			sourceObservers.add(observer);
			
			module = new RelevanceSourceModule(_id, INTERNAL_SOURCE_RELEVANCE, lastEventDate, sourceObservers, mContext,  mWakeLockOwner);
		}
		else if (idStr.equals(SOURCE_HOT_BUTTON))
		{
			//check if push is enabled
			Resources resources = mContext.getResources();
			// The resources are looked up by name in this app's package, so both string resources
			// must be defined.
			int resId = resources.getIdentifier("client_android_push_applications", "string", mContext.getPackageName());
			String cfg_pushApps = resources.getString(resId);
			resId = resources.getIdentifier("client_android_push_applications_ids", "string", mContext.getPackageName());
			String cfg_pushAppIds = resources.getString(resId);
			// Both values must be non-empty; if either is empty, no observer or module is created
			// and null is returned.
			if (cfg_pushApps != null && cfg_pushApps.length() > 0 &&
				cfg_pushAppIds != null && cfg_pushAppIds.length() > 0) {
				// Only broadcasts from senders that hold this permission reach the observer.
				observer = mObserverFactory.createSourceObserver(SourceObserverFactory.TYPE_BROADCAST, PingServiceConstants.PushNotificationFilter, "com.selnorel.Z7.permission.ACCESS_EVENTS");
				sourceObservers.add(observer);
					
				module = new HotButtonSourceModule(_id, SOURCE_HOT_BUTTON, lastEventDate, sourceObservers, mContext, mWakeLockOwner);
			}
		}
		
		// Null for an unknown id or when push is not configured.
		return module;
	}
}
