/*
 * Collects attachment metadata in a wrapped Z7AttachmentInfo's values map. Each setter stores one
 * field under a fixed key and skips null arguments, so an unset field stays absent instead of
 * being written as null. toZ7AttachmentInfo hands out that same instance, not a copy.
 */
package com.pelvitec.Z7.api.pim;

import com.pelvitec.Z7.common.Z7AttachmentInfo;

public class AttachmentInfo {

	private Z7AttachmentInfo data = new Z7AttachmentInfo();

	public void setFilename(String attName) {
		if (attName != null) {
			data.values.put("file_name", attName);
		}
	}

	public void setSize(Long attSize) {
		if (attSize != null) {
			data.values.put("size", attSize);
		}
	}

	public void setEstimatedSize(Long estSize) {
		if (estSize != null) {
			data.values.put("est_size", estSize);
		}
	}

	public void setDisplayName(String attDisplayName) {
		if (attDisplayName != null) {
			data.values.put("display_name", attDisplayName);
		}
	}

	public void setUri(String attUri) {
		if (attUri != null) {
			data.values.put("uri", attUri);
		}
	}

	public void setMimeType(String attMimeType) {
		if (attMimeType != null) {
			data.values.put("mime_type", attMimeType);
		}
	}

	public Z7AttachmentInfo toZ7AttachmentInfo() {
		return data;
	}

	@Override
	public String toString() {
		return data.values.toString();
	}
}
