package com.pelvitec.Z7.common.util;

import android.net.Uri;

import java.io.File;

/**
 * Attachment URIs arrive either encoded ("file:///sdcard/a%20b.txt") or not ("file:///sdcard/a
 * b.txt"); these helpers give the one form or the other.
 */
public class UriUtilities {

    /** The URI with its path percent-encoded once. */
    public static Uri getEncodedUri(Uri uri) {
        return uri.buildUpon().path(uri.getPath()).build();
    }

    public static Uri getDecodedUri(Uri uri) {
        return getDecodedUri(uri.toString());
    }

    public static Uri getDecodedUri(String uri) {
        return Uri.parse(Uri.decode(uri));
    }

    public static boolean isFileUri(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    public static boolean isFileUri(String uri) {
        return isFileUri(Uri.parse(uri));
    }

    public static boolean isContentUri(Uri uri) {
        return "content".equals(uri.getScheme());
    }

    public static boolean isContentUri(String uri) {
        return isContentUri(Uri.parse(uri));
    }

    public static File fileFromUri(Uri uri) {
        return new File(uri.getPath());
    }

    public static File fileFromUri(String uri) {
        return fileFromUri(Uri.parse(uri));
    }
}
