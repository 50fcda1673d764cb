/*
 * Empty subclass that inherits all behavior from TimescapeProvider unchanged.
 */
package com.selnorel.Z7.app.timescape;

import com.pelvitec.Z7.app.timescape.TimescapeProvider;

public class TimescapeProviderImpl extends TimescapeProvider {

}
