/*
 * Marks a change response; adds nothing to BaseCommandResponse.
 */
package com.pelvitec.eas.protocol.entity;

public class ChangeResponse extends BaseCommandResponse {
}
