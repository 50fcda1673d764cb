/*
 * Declares four status actions applied to one meeting request.
 */
package com.pelvitec.Z7.api.pim;

public interface MeetingRequest {

	public abstract void accept();

	public abstract void decline();

	public abstract void tentative();

	public abstract void cancel();

}
