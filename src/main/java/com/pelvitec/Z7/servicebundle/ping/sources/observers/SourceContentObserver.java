/*
 * Watches a content URI through the ContentResolver and tells registered listeners whenever it
 * changes. The ContentObserver is registered when the first listener arrives and unregistered when
 * the last one leaves. A change reaches listeners through notifyChange with no data, because this
 * source carries no payload.
 */
package com.pelvitec.Z7.servicebundle.ping.sources.observers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.pelvitec.Z7.servicebundle.ping.sources.ISourceChangeListener;
import com.pelvitec.Z7.servicebundle.ping.sources.ISourceObserver;

import java.util.ArrayList;

public class SourceContentObserver implements ISourceObserver
{

    /**
     * Created without a Looper argument, so it binds to the Looper of the thread constructing this
     * object; onChange callbacks are posted to that thread.
     */
    Handler mHandler = new Handler();
    ContentObserver mObserver = new ContentObserver(mHandler){
        @Override
        public void onChange(boolean selfChange)
        {
            // Content changes carry no payload here, so null is passed and listeners must not
            // expect extras.
            notifyChange(null);
        }
    };
    Context mContext;
    ArrayList<ISourceChangeListener> mListeners;
    Uri mContentUri;

    public SourceContentObserver(Uri i_uri, Context i_context)
    {
        mContext = i_context;
        mContentUri = i_uri;
        mListeners = new ArrayList<ISourceChangeListener>();
    }

    @Override
    synchronized public void notifyChange(Bundle i_data)
    {
        // A copy is iterated so listeners may unregister themselves from inside the callback.
        for (ISourceChangeListener listener : new ArrayList<ISourceChangeListener>(mListeners))
        {
            // Listeners always receive null, whatever Bundle the caller passed in.
            listener.onSourceChanged(null);
        }
    }

    @Override
    synchronized public void registerListener(ISourceChangeListener i_data)
    {
        if (mListeners.contains(i_data) == false)
        {
            // The true argument also reports changes to URIs under mContentUri, not just the exact
            // URI.
            if (mListeners.isEmpty())
                mContext.getContentResolver().registerContentObserver(mContentUri, true, mObserver);
            mListeners.add(i_data);
        }
    }

    @Override
    synchronized public void unregisterListener(ISourceChangeListener i_data)
    {
        // Unregisters only when a listener was actually removed and none remain, which keeps the
        // register and unregister calls paired.
        if (mListeners.remove(i_data) && mListeners.isEmpty())
            mContext.getContentResolver().unregisterContentObserver(mObserver);
    }

}
