package com.pelvitec.Z7.service.triggers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.SmsMessage;

import com.pelvitec.Z7.common.settings.SharedPreferencesConfiguration;
import com.pelvitec.Z7.service.ClientConfigurationManager;
import com.pelvitec.Z7.service.DebugConfiguration;
import com.pelvitec.Z7.service.DebugConfigurationCreator;
import com.pelvitec.Z7.service.Z7Service;
import com.pelvitec.Z7.service.persistence.DataSerializer;
import com.pelvitec.Z7.service.persistence.NotSupportedTypeException;
import com.pelvitec.Z7.service.settings.SystemServerSettings;
import com.pelvitec.Z7.service.settings.Z7EngineDBSharedPreferenceCache;
import com.pelvitec.Z7.shared.Z7DBSharedPreferences;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.transport.Z7EndpointInfo;
import com.pelvitec.util.IntArrayMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A {@link android.content.BroadcastReceiver} that extracts trigger
 * information from SMS messages and notifies the client service of
 * these messages
 */
public class SmsMessageReceiver extends BroadcastReceiver {
    
    private static final String TAG = "SmsMsgRcvr";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Keep the CPU awake while the SMS is processed
        final PowerManager powerManager = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);
        
        // A partial wake lock keeps the CPU running but not the screen. It is released in finally,
        // so an exception during processing cannot leave it held.
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "com.selnorel.Z7.WakeLock.SmsTrigger"
        );

        wakeLock.acquire();
        
        try
        {
            onSmsReceivedBroadcast(context, intent);
        } finally
        {
            wakeLock.release();
        }
    }
    
    private void onSmsReceivedBroadcast(Context context, Intent intent)
    {
        List<SmsMessage> messages = extractSmsMessagesFromIntent(intent);
        List<Trigger> triggers = parseTriggersFromSmsMessages(messages, context);
        
        // Only an ordered broadcast can be aborted. The SMS is withheld from later receivers only
        // when at least one message parsed as a trigger.
        if (!triggers.isEmpty() && isOrderedBroadcast())
        {
            // OK, so we now "own" this broadcast and no other
            // receiver will get the message
            Z7Logger.i(TAG, "Consuming SMS due to recognized trigger");
            abortBroadcast();
        }
        
        // Each trigger starts the service separately. With no triggers, no service is started.
        for (Trigger trigger : triggers)
        {
            notifyServiceOfTrigger(context, trigger);
        }
    }
    
    /**
     * Returns an empty list when the intent has no extras or no "pdus". On a failure partway
     * through, the messages already read are kept.
     */
    private List<SmsMessage> extractSmsMessagesFromIntent(Intent intent)
    {
        List<SmsMessage> messages = new ArrayList<SmsMessage>();

        try
        {
            Bundle intentExtras = intent.getExtras();
            if(intentExtras != null)
            {
                // "pdus" holds one byte array per received SMS part.
                Object[] pdus = (Object[]) intentExtras.get("pdus");
                if (pdus != null)
                {
                    for (Object objPdu : pdus)
                    {
                        SmsMessage msg = SmsMessage.createFromPdu((byte[]) objPdu);
                        if (null != msg)
                        {
                            messages.add(msg);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Z7Logger.w(TAG, "Failed reading SMS messages from PDUs", e);
        }
        
        return messages;
    }
    
    private List<Trigger> parseTriggersFromSmsMessages(
            List<SmsMessage> messages,
            Context context)
    {
        
        // Every registered client gets its own parser with its own prefix and key. One SMS can
        // therefore yield one trigger per matching client.
        Set<Integer> clientIds = ClientConfigurationManager.get(context).getRegisteredClientIds();

        List<Trigger> triggers = new ArrayList<Trigger>();

        for(int clientId : clientIds)
        {
            // Any error for one client, such as missing settings or a missing key, skips only that
            // client and is not logged.
            try
            {
                String prefix = getTriggerPrefixForClient(context, clientId);
                byte[] relayKey = getRelayKeyForClient(context, clientId);

                SmsTriggerParser parser = new SmsTriggerParser(clientId, prefix, relayKey);

                for(SmsMessage message : messages)
                {
                    Trigger trigger = parser.parse(message);
                    if (trigger != null)
                    {
                        Z7Logger.i(TAG, "Found trigger from SMS message: " + trigger);
                        triggers.add(trigger);
                    }
                }

            } catch (Exception e) {
                // Skip this client and go on with the others
            }
        }
        
        return triggers;
    }
    
    private String getTriggerPrefixForClient(Context context, int clientId)
    {
        Z7DBSharedPreferences conf =
                Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(context, clientId);
        SharedPreferencesConfiguration preferences = new SharedPreferencesConfiguration(conf);
        Uri debugUri = ClientConfigurationManager.get(context).getClientConfiguration(clientId).getDebugUri();
        DebugConfiguration debugConfiguration = DebugConfigurationCreator.create(debugUri);
        return new SystemServerSettings(preferences, debugConfiguration).getTriggerUrl();
    }
    
    /**
     * Deserializes the client's transport settings and returns the key of the endpoint stored
     * under entry 4. If that entry is missing, the resulting NullPointerException is caught by the
     * per-client catch.
     */
    private byte[] getRelayKeyForClient(Context context, int clientId)
        throws IOException, NotSupportedTypeException
    {
        byte[] propertyData = (byte[]) Z7EngineDBSharedPreferenceCache.getClientSharedPreferences(context, clientId)
                .getData("client.transport.settings");
        IntArrayMap transportSettings = (IntArrayMap) DataSerializer.deSerialize(propertyData);
        Z7EndpointInfo z7EndpointInfo = (Z7EndpointInfo)transportSettings.get(4);
        return z7EndpointInfo.getKey();
    }
    
    private void notifyServiceOfTrigger(Context context, Trigger trigger)
    {
        // The action string is sent both as the intent action and as an extra, and the trigger
        // travels as a Parcelable under "trigger".
        Intent triggerServiceIntent = new Intent("com.selnorel.Z7.action.SERVICE_AUTO_START", null, context, Z7Service.class);
        triggerServiceIntent.putExtra("android.intent.extra.INTENT", "com.selnorel.Z7.action.SERVICE_AUTO_START");
        triggerServiceIntent.putExtra("trigger", trigger);
        context.startService(triggerServiceIntent);
    }
    
}
