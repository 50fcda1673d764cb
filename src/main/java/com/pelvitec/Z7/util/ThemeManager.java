/*
 * Applies one of eleven app styles and matching dialog button looks, chosen by the string stored
 * under the global preference key "pref_theme". setTheme(Context) reads the preference, records it
 * in the static currentTheme and applies the style. checkTheme and applyTheme later compare a
 * fresh read against that recorded value, so setTheme(Context) must run first in the process. Any
 * value other than "1" to "10", including a missing key, gets theme 0.
 */
package com.pelvitec.Z7.util;

import android.content.Context;
import android.widget.Button;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.shared.Z7DBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.logging.Level;

/**
 * Every member is static, so currentTheme is shared by all callers in the process.
 */
public class ThemeManager {
    
    /**
     * Values are compared as exact strings, so "01" or " 1" match nothing and fall through to
     * theme 0.
     */
    private final static String THEME_VALUE_0 = "0";
    private final static String THEME_VALUE_1 = "1";
    private final static String THEME_VALUE_2 = "2";
    private final static String THEME_VALUE_3 = "3";
    private final static String THEME_VALUE_4 = "4";
    private final static String THEME_VALUE_5 = "5";
    private final static String THEME_VALUE_6 = "6";
    private final static String THEME_VALUE_7 = "7";
    private final static String THEME_VALUE_8 = "8";
    private final static String THEME_VALUE_9 = "9";
    private final static String THEME_VALUE_10 = "10";
    
    /**
     * Null until setTheme(Context) runs; only that method assigns it.
     */
    private static String currentTheme = null;
    
    /**
     * initialize theme setting
     * 
     * @param context
     */
    public static void setTheme(Context context) {
        // A missing key yields "0", so currentTheme is non-null after this line.
        currentTheme = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context).getString("pref_theme", THEME_VALUE_0);
        // Delegates to the private overload so the value-to-style mapping exists in one place.
        setTheme(context, currentTheme);
    }

    /**
     * Applies the style for the theme value stored in the global preference ('pref_theme').
     * 
     * @param theme
     */
    private static void setTheme(Context context, String theme) {
        // The chain tests "1" to "10" in turn; for example "7" selects Z7_Theme_Email_7, while
        // "11" or "" reaches the final else.
        if (theme.equals(THEME_VALUE_1)) {
            context.setTheme(R.style.Z7_Theme_Email_1);
        } else if (theme.equals(THEME_VALUE_2)) {
            context.setTheme(R.style.Z7_Theme_Email_2);
        } else if (theme.equals(THEME_VALUE_3)) {
            context.setTheme(R.style.Z7_Theme_Email_3);
        } else if (theme.equals(THEME_VALUE_4)) {
            context.setTheme(R.style.Z7_Theme_Email_4);
        } else if (theme.equals(THEME_VALUE_5)) {
            context.setTheme(R.style.Z7_Theme_Email_5);
        } else if (theme.equals(THEME_VALUE_6)) {
            context.setTheme(R.style.Z7_Theme_Email_6);
        } else if (theme.equals(THEME_VALUE_7)) {
            context.setTheme(R.style.Z7_Theme_Email_7);
        } else if (theme.equals(THEME_VALUE_8)) {
            context.setTheme(R.style.Z7_Theme_Email_8);
        } else if (theme.equals(THEME_VALUE_9)) {
            context.setTheme(R.style.Z7_Theme_Email_9);
        } else if (theme.equals(THEME_VALUE_10)) {
            context.setTheme(R.style.Z7_Theme_Email_10);
        } else {
            // Fallback for theme 0 and for every unrecognised value.
            context.setTheme(R.style.Z7_Theme_Email_0);
        }
    }
    
    /**
     * check setting theme and current theme 
     * 
     * @param context
     * @return <code>true</code> if setting and current theme are different, else <code>false</code>.
     */
    public static boolean checkTheme(Context context) {
        // Reads the preference fresh on each call, so a change made elsewhere is seen at once.
        String theme = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context).getString("pref_theme", THEME_VALUE_0);
        if (Z7Logger.isLoggable(Level.FINE)) {
            Z7Logger.log(Level.FINE, "===", "theme : " + currentTheme + " setting : " + theme);
        }
        // currentTheme is the receiver, so this depends on setTheme(Context) having already set
        // it.
        return !currentTheme.equals(theme);
    }
    
    /**
     * Applies the theme from the setting if it differs from the current theme.
     * 
     * @param context
     * @return <code>true</code> if setting and current theme are different, else <code>false</code>.
     */
    public static boolean applyTheme(Context context) {
        String theme = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context).getString("pref_theme", THEME_VALUE_0);
        // Same comparison as checkTheme, with currentTheme as the receiver and so the same
        // call-order requirement.
        boolean isSameTheme = currentTheme.equals(theme);
        
        if (!isSameTheme) {
            // Applies the stored style but leaves currentTheme as it was, so later checks still
            // compare against the value recorded by setTheme(Context).
            setTheme(context, theme);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Theme setting alert dialog's button UI
     * 
     * @param context
     * @param button
     */
    public static void setButtonStyle(Context context, Button button) {
        // Uses the stored preference rather than currentTheme, so buttons follow the setting even
        // when the applied style differs.
        String setting = Z7DBSharedPreferenceCache.getGlobalSharedPreferences(context).getString("pref_theme", THEME_VALUE_0);
        if (setting.equals(THEME_VALUE_1)) {
            // Each branch sets a text colour state list and a background selector with the same
            // numeric suffix as the theme value.
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_1));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_1);
        } else if (setting.equals(THEME_VALUE_2)) {
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_2));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_2);
        } else if (setting.equals(THEME_VALUE_3)) {
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_3));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_3);
        } else if (setting.equals(THEME_VALUE_4)) {
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_4));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_4);
        } else if (setting.equals(THEME_VALUE_5)) {
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_5));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_5);
        } else if (setting.equals(THEME_VALUE_6)) {
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_6));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_6);
        } else if (setting.equals(THEME_VALUE_7)) {
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_7));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_7);
        } else if (setting.equals(THEME_VALUE_8)) {
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_8));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_8);
        } else if (setting.equals(THEME_VALUE_9)) {
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_9));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_9);
        } else if (setting.equals(THEME_VALUE_10)) {
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_10));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_10);
        } else {
            // Theme 0 look, used as for styles for any unrecognised or missing value.
            button.setTextColor(context.getResources().getColorStateList(R.color.alert_dialog_button_text_selector_0));
            button.setBackgroundResource(R.drawable.alert_dialog_button_bg_selector_0);
        }
    }
}
