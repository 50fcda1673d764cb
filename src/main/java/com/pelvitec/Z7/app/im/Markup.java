package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.text.style.ImageSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns emoticon tokens of one IM service into images and web addresses into links. The map of the
 * service last given to a constructor is shared as mIconsMap.
 */
public class Markup {

    public static LinkedHashMap<String, Integer> mIconsMap = new LinkedHashMap<String, Integer>();

    private final Resources mResources;
    private final LinkedHashMap<String, Integer> mIcons;
    private final Pattern mPattern;

    public Markup(Activity activity, Resources res, String accountName) {
        mResources = res;
        mIcons = mIconsMap = new Emoticon(accountName).getEmoticonMap();
        // Longer tokens are tried first, so ":-)" is not read as "-" followed by ":)" parts.
        List<String> keys = new ArrayList<String>(mIcons.keySet());
        Collections.sort(keys, new Comparator<String>() {
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        StringBuilder regex = new StringBuilder();
        for (String key : keys) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            regex.append(Pattern.quote(key));
        }
        mPattern = regex.length() > 0 ? Pattern.compile(regex.toString()) : null;
    }

    /**
     * Returns the text with each emoticon token covered by its image; the characters stay, so
     * lengths and offsets do not change.
     */
    public CharSequence applyEmoticons(CharSequence text) {
        SpannableString result = new SpannableString(text == null ? "" : text);
        if (mPattern != null) {
            Matcher m = mPattern.matcher(result);
            while (m.find()) {
                Drawable d = mResources.getDrawable(mIcons.get(m.group()));
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                result.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * Emoticons as in applyEmoticons, plus links for web and mail addresses.
     */
    public CharSequence markup(CharSequence text) {
        SpannableString result = (SpannableString) applyEmoticons(text);
        Linkify.addLinks(result, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        return result;
    }
}
