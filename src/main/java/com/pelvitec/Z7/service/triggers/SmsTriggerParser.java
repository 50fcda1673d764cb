package com.pelvitec.Z7.service.triggers;

import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.pelvitec.Z7.common.util.Utils;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes an attempt at parsing a SMS message for trigger data
 */
public class SmsTriggerParser
{
    /**
     * The encodings are tried in this order, and the first decoding that starts with the prefix
     * wins. ISO-8859-1 maps every byte, so it never throws.
     */
    private static final String[] ENCODINGS = {
        "ISO-8859-1",
        "utf8",
        "utf16",
        "US-ASCII"
    };

    private final String m_prefix;
    private final int m_clientId;
    private final byte[] m_key;

    /**
     * The prefix must not be null because every match uses startsWith(m_prefix). The key is passed
     * through unchecked.
     */
    SmsTriggerParser(int clientId, String prefix, byte[] key)
    {
        if (prefix == null)
        {
            throw new IllegalArgumentException("Can't have null prefix");
        }
        m_clientId = clientId;
        m_prefix = prefix;
        m_key = key;
    }

    /**
     * Returns null when the prefix is missing, the SV markers are missing, or an IOException
     * occurs while decoding. Other exceptions reach the caller.
     */
    Trigger parse(SmsMessage msg)
    {
        Trigger trigger = null;

        try
        {
            String messageContent = readMessageContent(msg);
            
            if (messageContent != null)
            {
                String payload = extractPayloadFromContent(messageContent);
                
                if (payload != null)
                {
                    InputStream triggerDecoderStream =
                            new SmsTriggerPayloadDecoderStream(payload, m_key);

                    try
                    {
                        IntArrayMap triggerData =
                            (IntArrayMap)Marshaller.decode(triggerDecoderStream);

                        if (triggerData != null)
                        {
                            trigger = new Trigger(triggerData, m_clientId);
                        }
                    }
                    finally
                    {
                        Utils.safeClose(triggerDecoderStream);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Any I/O exception while parsing the stream is
            // treated as if there is no trigger.
        }
        
        return trigger;
    }
    
    /**
     * Prefers the display body and falls back to the raw user data when the body is null or lacks
     * the prefix. Returns null when neither matches.
     */
    String readMessageContent(SmsMessage msg)
    {
        String result = msg.getDisplayMessageBody();
        
        if (result == null || !result.startsWith(m_prefix))
        {
            // Attempt to re-parse with all kinds of encodings
            result = guessMessageEncoding(msg.getUserData());
        }
        
        return result;
    }
    
    // The encoding of the user data is not known, so try each candidate
    // and take the first one that yields the prefix.
    private String guessMessageEncoding(byte[] userDataBytes)
    {
        String result = null;

        if (userDataBytes != null)
        {
            for (String charset : ENCODINGS)
            {
                try
                {
                    String stringContent = new String(userDataBytes, charset);
                    if (stringContent.startsWith(m_prefix))
                    {
                        result = stringContent;
                        break;
                    }
                }
                catch (Exception e)
                {
                    // Ignore, try next
                }
            }
        }
        
        return result;
    }
    
    /**
     * With prefix "P", both "P//SVabc//VS" and "PSVabcVS" give "abc". Any other framing gives
     * null.
     */
    private String extractPayloadFromContent(String content)
    {
        String result = null;

        if (!TextUtils.isEmpty(content) && content.startsWith(m_prefix))
        {
        	if (content.length() < m_prefix.length()) {
        	}
            String triggerContent = content.substring(m_prefix.length());

            if (triggerContent.startsWith("//SV") && triggerContent.endsWith("//VS"))
            {
                result = triggerContent.substring(4, triggerContent.length()-4);
            }
            else if (triggerContent.startsWith("SV") && triggerContent.endsWith("VS"))
            {
                result = triggerContent.substring(2, triggerContent.length()-2);
            }
        }
        
        return result;
    }
}
