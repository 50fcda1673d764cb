/*
 * Raised with code 451 for a server redirect, keeping only the header's value as the new location.
 */
package com.pelvitec.eas;

import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.network.EasHeader;

public class EasRedirectException extends EasConnectorException {

    private static final String TAG = "EasRedirectException";
    private static final long serialVersionUID = 1L;
    private String mXmsLocation = null;

    public EasRedirectException(EasHeader xmsLocation) {
      super(EasException.CODE_HTTP_REDIRECT_SERVER,"redirect server");
      
      // A null header leaves the location null.
      if(xmsLocation != null) {
        mXmsLocation = xmsLocation.getValue();
      }
    }
    
    /**
     * Returns false when the location is null or the empty string.
     */
    public boolean hasValidXmsLocation() {
      return mXmsLocation != null && mXmsLocation.length() > 0;
    }
    
    public String getXmsLocation() {
      return mXmsLocation;
    }

    public String getTag() {
      return TAG;
    }
}
