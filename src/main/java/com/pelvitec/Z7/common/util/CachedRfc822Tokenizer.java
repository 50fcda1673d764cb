/*
 * Memoizes RFC 822 address tokenization per input string in a shared, synchronized weak-keyed map.
 * Entries vanish once the key string is no longer strongly reachable, so the cache does not pin
 * inputs in memory.
 */
package com.pelvitec.Z7.common.util;

import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class CachedRfc822Tokenizer {

    private static Map<String, Rfc822Token[]> sCache =
            Collections.synchronizedMap(new WeakHashMap<String, Rfc822Token[]>());

    /**
     * Constructor
     */
    public CachedRfc822Tokenizer()
    {}

    public static Rfc822Token[] tokenize(CharSequence text)
    {
        return tokenize(text.toString());
    }

    public static Rfc822Token[] tokenize(final String text)
    {
        // Every caller asking for equal text gets the same cached array. Concurrent misses may
        // each tokenize and store, with the last put winning.
        Rfc822Token[] token = sCache.get(text);
        if ( token == null) {
            token = Rfc822Tokenizer.tokenize(text);
            sCache.put(text, token);
        }
        return token;
    }
}
