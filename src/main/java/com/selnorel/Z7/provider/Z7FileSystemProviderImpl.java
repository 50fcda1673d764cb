/*
 * Empty subclass that inherits all behavior from Z7FileSystemProvider unchanged.
 */
package com.selnorel.Z7.provider;

import com.pelvitec.Z7.provider.Z7FileSystemProvider;

public class Z7FileSystemProviderImpl extends Z7FileSystemProvider {

}
