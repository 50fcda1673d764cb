/*
 * Three body formats, with checks for HTML and plain text; MIME has no check of its own.
 */
package com.pelvitec.eas.protocol.sync;

public enum EmailBodyContentType {
    TEXT,
    HTML,
    MIME;

    public boolean isHtml() {
        return this == HTML;
    }

    public boolean isText() {
        return this == TEXT;
    }

}
