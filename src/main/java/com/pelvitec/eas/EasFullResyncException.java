/*
 * Thrown with code 39 when a full resynchronization is needed. It keeps the response headers so a
 * caller can read the server's supported protocol versions and commands from them.
 */
package com.pelvitec.eas;

import com.pelvitec.eas.network.EasConnectorException;
import com.pelvitec.eas.network.EasHeader;

import java.util.Collection;

public class EasFullResyncException extends EasConnectorException {

  private static final String TAG = "EasFullResynchronizationException";
  private static final long serialVersionUID = 1L;
  
  private Collection<EasHeader> mHeaders;
  
  public EasFullResyncException(Collection<EasHeader> headers) {
    super(EasException.CODE_FULL_RESYNCHRONIZATION," X-MS-RP received, need a full resynchronization");
    mHeaders = headers;
  }
  
  public EasHeader getServerSupportedVersions() {
    // The header name is matched without regard to case, and the first match is returned. The
    // method returns null if no header matches. The headers collection must not be null.
    for(EasHeader header : mHeaders) {
      if(header.getName().equalsIgnoreCase("MS-ASProtocolVersions")) {
        return header;
      }
    }
    
    return null;
  }

  /**
   * Uses the same lookup as getServerSupportedVersions, but for the commands header.
   */
  public EasHeader getServerSupportedCommands() {
    for(EasHeader header : mHeaders) {
      if(header.getName().equalsIgnoreCase("MS-ASProtocolCommands")) {
        return header;
      }
    }
    
    return null;
  }
  
  public String getTag() {
    return TAG;
  }
}
