package com.pelvitec.Z7.servicebundle.ping.sources;

import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;

import com.pelvitec.Z7.servicebundle.ping.sources.observers.SourceBroadcastObserver;
import com.pelvitec.Z7.servicebundle.ping.sources.observers.SourceContentObserver;

public class SourceObserverFactory {
	
	public static final int TYPE_CONTENT = 1;
	public static final int TYPE_BROADCAST = 2;
	Context mContext = null;
	
	public SourceObserverFactory(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * uriOrFilter must be a Uri for TYPE_CONTENT or an IntentFilter for TYPE_BROADCAST. permission is a
	 * permission string and is used only for broadcast observers. An unknown type returns null.
	 */
	public ISourceObserver createSourceObserver(int type, Object uriOrFilter, Object permission) {
		ISourceObserver observer = null;
		switch (type) {
			case TYPE_CONTENT:
				observer =  new SourceContentObserver((Uri)uriOrFilter, mContext);
				break;
			case TYPE_BROADCAST:
				observer = new SourceBroadcastObserver((IntentFilter)uriOrFilter, mContext, (String)permission);
				break;
			default:
				break;
		}
		return observer;
	}
}
