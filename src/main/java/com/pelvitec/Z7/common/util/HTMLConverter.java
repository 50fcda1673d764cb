package com.pelvitec.Z7.common.util;

import android.text.Html;

/**
 * HTML to plain text: head, style and script blocks are dropped, the rest goes through
 * Html.fromHtml (line breaks for br and block tags, entities decoded).
 */
public class HTMLConverter {

    public static String convertToPlainText(String html) {
        if (html == null) return null;
        String body = html.replaceAll("(?is)<(head|style|script)[^>]*>.*?</\\1\\s*>", "");
        return Html.fromHtml(body).toString().replace('\u00a0', ' ').replace("\ufffc", "").trim();
    }
}
