package com.pelvitec.Z7.servicebundle.ping.sources.modules.util;

/**
 * HttpResource fetcher listener
 *
 */
public interface IHttpResourceFetcherListener
{
	/**
	 * Fetched resource
	 * @param url url
	 * @param filename local file name
	 */
	void onResourceFetched(String url, String filename);

	/**
	 * Error during fetching url
	 * @param appId app id
	 * @param url url
	 */
	void onResourceFetchedError(String appId, String url);
}
