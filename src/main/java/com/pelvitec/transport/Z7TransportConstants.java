package com.pelvitec.transport;

/**
 * Constants of the transport protocol shared through Z7ExtConstants.
 */
public interface Z7TransportConstants {
}
