/*
 * Contract for an object that renders an SQL WHERE clause fragment on demand.
 */
package com.pelvitec.Z7.common.pim.selections;

public interface Selection {
	String getSelection();
}
