/*
 * Empty subclass that inherits all behavior from EmailSearchProvider unchanged.
 */
package com.selnorel.Z7.app.emailsearch;

import com.pelvitec.Z7.app.emailsearch.EmailSearchProvider;

public class EmailSearchProviderImpl extends EmailSearchProvider {
	
}
