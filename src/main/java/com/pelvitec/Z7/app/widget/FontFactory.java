package com.pelvitec.Z7.app.widget;

/**
 * The app's font cache: the one the Live sign-in widgets use (getInstance is inherited).
 */
public class FontFactory extends com.microsoft.widget.FontFactory {

    private FontFactory() {
    }
}
