package com.pelvitec.Z7.servicebundle.ping.sources.modules.util;

import android.content.Context;

import com.pelvitec.Z7.servicebundle.ping.PingWakeLockOwner;
import com.pelvitec.Z7.shared.Z7Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Http resource fetcher
 */
public class HttpResourceFetcher implements Runnable
{
	/**
	 * One worker thread drains mQueue in order. The mQueue monitor also guards mUrlResource, which
	 * maps each queued url to the app id that submitted it.
	 */
	protected Context				mContext;

	// http resources queue
	protected Vector<String>		mQueue;
	// url - appId map
	private HashMap<String, String> mUrlResource	= null;

	private Vector<IHttpResourceFetcherListener>	mListeners;

	private static HttpResourceFetcher	mInstance = null;
	// whether a worker thread drains mQueue; guarded by the class lock
	private boolean					mRunning = false;

	protected PingWakeLockOwner		mWakeLockOwner;
	protected String				mWakeLockKey;
	
	public final static String		TAG = "HttpResourceFetcher";

	private HttpResourceFetcher(Context ctx, PingWakeLockOwner wakeLockOwner)
	{
		mContext = ctx;
		mQueue = new Vector<String>();
		mListeners = new Vector<IHttpResourceFetcherListener>();
		mUrlResource = new HashMap<String, String>();
		mWakeLockOwner = wakeLockOwner;
		mWakeLockKey = "com.selnorel.Z7.PING::http_resource_fetcher";
	}

	/**
	 * HttpResourceFetcher singleton
	 * @param ctx context
	 * @param wakeLockOwner wake lock owner
	 * @return HttpResourceFetcher singleton
	 */
	public synchronized static HttpResourceFetcher getInstance(Context ctx, PingWakeLockOwner wakeLockOwner)
	{
		// Only the first call's context and wake lock owner are used. The single worker thread is
		// started on the first call, and again on a call after it has ended.
		if (mInstance == null)
		{
			mInstance = new HttpResourceFetcher(ctx, wakeLockOwner);
		}
		if (!mInstance.mRunning)
		{
			mInstance.mRunning = true;
			new Thread(mInstance).start();
		}
		return mInstance;
	}

	/**
	 * Shutdown
	 */
	public void shutdown()
	{
		synchronized (mQueue)
		{
			// This only wakes a waiting worker. The worker exits if it finds the queue empty after
			// waking; otherwise it keeps fetching.
			mQueue.notify();
		}
	}

	/**
	 * Submit http resource fetching task
	 * @param appId app id
	 * @param resource resource
	 */
	public void submitTask(String appId, String resource)
	{
		synchronized (mQueue)
		{
			// A url that is already queued is dropped, even while it is being fetched, and its
			// first app id is kept.
			if (!mQueue.contains(resource))
			{
				mUrlResource.put(resource, appId);
				mQueue.add(resource);
				mQueue.notify();
			}
		}	
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		if (Z7Logger.isLoggable(Level.INFO))
		{
			Z7Logger.log(Level.INFO, TAG, "http resource fetcher started");
		}

		while (true)
		{
			// The wake lock is held only while the queue is drained, and the finally block
			// releases it before waiting.
			mWakeLockOwner.acquire(mWakeLockKey);

			boolean success = false;
			String resource = null;
			String appId = null;

			try
			{
				// process resources
				while (!mQueue.isEmpty())
				{
					// get http resource
					synchronized (mQueue)
					{
						// The head stays queued until it has been processed, so a new submit of
						// the same url is ignored until then.
						resource = mQueue.get(0);
						appId = mUrlResource.get(resource);
					}

					long ts = System.currentTimeMillis();
					success = false;

					if (resource == null || resource.trim().length() <= 0)
					{
						// nothing to fetch for an empty url
						success = true;
						// A null or blank url counts as success and is reported with a single
						// space as file name.
						notifyListeners(resource, " ");
					}
					else
					{
						HttpClient httpclient = new DefaultHttpClient();
						// As the app's other HTTP fetches, a connect or read that stalls for 30 s fails
						// the url, so the queue goes on and the wake lock is released.
						HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
						HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);
						try
						{
							HttpResponse response = httpclient.execute(new HttpGet(resource));
							// Check the 'Content-length' header  
							Header[] headers = response.getHeaders("Content-Length");  
							Header[] typeHeaders = response.getHeaders("Content-Type");
							// Without exactly one Content-Length header, nothing is written and
							// the url is reported as an error.
							if (headers != null && headers.length == 1)
							{  
								// The name is the app id, an underscore and the current millis,
								// plus the Content-Type subtype. For example, app a1 with
								// image/png gives a1_<millis>.png. A type without '/' is appended
								// whole.
								String filename = appId + "_" + System.currentTimeMillis();
								FileOutputStream os = null;

								try
								{
									if (typeHeaders != null && typeHeaders.length == 1)
									{
										String ct = typeHeaders[0].getValue();

										if (ct.indexOf('/') > 0)
										{
											filename = filename + "." + ct.substring(ct.indexOf('/')+1);
										}
										else
										{
											filename = filename + "." + ct; 
										}
									}

									// Mode 0 is Context.MODE_PRIVATE, which replaces any existing
									// file of that name.
									os = mContext.openFileOutput(filename, 0);
									int contentLength = Integer.parseInt(headers[0].getValue());
									int bytesRead = 0;  
									// create a buffer...  
									byte[] buffer = new byte[8192];
									InputStream inputStream = response.getEntity().getContent();
									if (inputStream != null)
									{
										// Reading stops at the declared length or at end of
										// stream. Only an exact byte count counts as success.
										while (bytesRead < contentLength)  
										{
											int nLen = inputStream.read(buffer, 0, 8192);
											if (nLen == -1)
											{
												break;
											}
											os.write(buffer, 0, nLen);
											bytesRead = bytesRead + nLen;
										}  
										if (bytesRead == contentLength)
										{
											success = true;
											notifyListeners(resource, filename);
										}
										else
										{
											if (Z7Logger.isLoggable(Level.WARNING))
											{
												Z7Logger.log(Level.WARNING, TAG, "failed to write resource: " + resource);
											}
										}
									}
								}
								catch (Exception f)
								{
									if (Z7Logger.isLoggable(Level.SEVERE))
									{
										Z7Logger.log(Level.SEVERE, TAG, "exception while writing resource: ", f);
									}
								}
								finally
								{
									if (os != null)
									{
										os.close();
									}
								}
							}
						}
						catch (Exception e)
						{
							if (Z7Logger.isLoggable(Level.SEVERE))
							{
								Z7Logger.log(Level.SEVERE, TAG, "network exception", e);
							}
						}
						finally
						{
							httpclient.getConnectionManager().shutdown();
						}
					}

					if (!success)
					{
						// Every failure path, including caught exceptions, ends here with the app
						// id looked up when the task was taken.
						notifyListenersError(appId, resource);
					}

					// remove task from queue
					synchronized (mQueue)
					{
						mQueue.remove(0);
						mUrlResource.remove(resource);
					}

					if (Z7Logger.isLoggable(Level.INFO))
					{
						Z7Logger.log(Level.INFO, TAG, "queue task completed in " + (System.currentTimeMillis() - ts) + " ms");
					}
				}
			}
			finally
			{
				mWakeLockOwner.release(mWakeLockKey);
			}

			try
			{
				synchronized (mQueue)
				{
					// submitTask or shutdown wakes this wait. An empty queue afterwards ends the
					// thread.
					if (mQueue.isEmpty())
					{
						mQueue.wait();
					}
				}

				boolean exiting;
				synchronized (HttpResourceFetcher.class)
				{
					exiting = (mQueue.size() == 0);
					if (exiting)
					{
						mRunning = false;
					}
				}

				if (exiting)
				{
					if (Z7Logger.isLoggable(Level.INFO))
					{
						Z7Logger.log(Level.INFO, TAG, "http resource fetcher is exiting");
					}
					break;
				}
			}
			catch (InterruptedException e)
			{
				// After an interrupt the loop goes back to draining the queue.
				if (Z7Logger.isLoggable(Level.FINEST))
				{
					Z7Logger.log(Level.FINEST, TAG, "new task detected");
				}
			}
		}

		if (Z7Logger.isLoggable(Level.INFO))
		{
			Z7Logger.log(Level.INFO, TAG, "http resource fetcher stopping");
		}
	}

	/**
	 * Register callback for http fetching results
	 * @param listener listener
	 */
	public void registerListener(IHttpResourceFetcherListener listener)
	{
		// Each listener is registered at most once.
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	/**
	 * Remove registered listener
	 * @param listener listener
	 */
	public void unregisterListener(IHttpResourceFetcherListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Notify listeners of fetched resource
	 * @param url url
	 * @param filename file name
	 */
	public void notifyListeners(String url, String filename)
	{
		// Listeners run on the worker thread, before the task is removed from the queue.
		for (IHttpResourceFetcherListener listener : new Vector<IHttpResourceFetcherListener>(mListeners))
		{
			listener.onResourceFetched(url, filename);
		}
	}

	/**
	 * Notify about error occurred during fetch
	 * @param appId app id
	 * @param url url
	 */
	public void notifyListenersError(String appId, String url)
	{
		for (IHttpResourceFetcherListener listener : new Vector<IHttpResourceFetcherListener>(mListeners))
		{
			listener.onResourceFetchedError(appId, url);
		}
	}
}
