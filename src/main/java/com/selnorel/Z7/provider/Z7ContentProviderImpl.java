/*
 * Empty subclass that inherits all behavior from Z7ContentProvider unchanged.
 */
package com.selnorel.Z7.provider;

import com.pelvitec.Z7.provider.Z7ContentProvider;

public class Z7ContentProviderImpl extends Z7ContentProvider {

}
