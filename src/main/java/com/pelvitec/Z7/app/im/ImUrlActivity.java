package com.pelvitec.Z7.app.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.api.ActivityApiResolver;
import com.pelvitec.Z7.api.im.InstantMessagingService;
import com.pelvitec.Z7.app.AccountsAdapter;
import com.pelvitec.Z7.app.ClientApplication;
import com.pelvitec.Z7.app.ping.commons.PingUICommons;
import com.pelvitec.Z7.app.provisioning.Provisioning;
import com.pelvitec.Z7.common.content.Z7Content;
import com.pelvitec.Z7.common.content.Z7ImContent;
import com.pelvitec.Z7.common.ping.shared.AddressBookUtils;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.Iterator;
import java.util.Set;

/**
 * 
 * Activity to handle IM URLs. Initiates a new Chat.
 *
 */
public class ImUrlActivity extends Activity {
    private static final String TAG = "ImUrlActivity";
    private static final String ACTION_Z7_CHAT = "com.selnorel.Z7.CHAT";
    private static final String ACTION_Z7_SENDTO = "com.selnorel.Z7.SENDTO_Z7";
    
    private ActivityApiResolver mApi;
    private String mProviderName;
    private String mToAddress;
    
    
    /*
     * This activity's lifecycle:
     * 
     * onCreate:
     *  - Resolve the incoming intent
     *  - If it's a SENDTO or SENDTO_Z7 we need the toAddress for starting a new chat.
     *  - If it's a Z7 CHAT intent, its host is only logged.
     *  - Anything else is cancelled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ClientApplication mApp = (ClientApplication) getApplication();
        mApi = mApp.getApiResolver(this);
        
        // May or may not have provider and to, depending on the incoming intent
        Intent intent = getIntent();
        // Both the platform SENDTO and the private SENDTO_Z7 action go through the same
        // resolution.
        if (Intent.ACTION_SENDTO.equals(intent.getAction()) || ACTION_Z7_SENDTO.equals(intent.getAction())) {
            // Only successful intent resolution with a non-empty toAddress allows the flow to continue.
            if (!resolveIntent(intent) || TextUtils.isEmpty(mToAddress)) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                // Here we handle the intent by inviting the friend to chat & launching a chat id
                handleIntent();
            }            
        } else if (ACTION_Z7_CHAT.equals(intent.getAction())) {
            // The chat intent is only resolved and logged
            resolveChatIntent(intent);            
        } else {
            // there is no generic IM view - what would it mean anyway?
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    
    private void resolveChatIntent(Intent intent) {
        Uri uri = intent.getData();
        String providerName = uri.getHost();
        
        Z7Logger.v(TAG, "resolveChatIntent: host=" + providerName);        
    }
    
    /**
     * Called by {@link #handleIntent()} when no matching contact exists. 
     * Builds a Dialog that invites the contact to the IM friends list 
     * and then starts a new chat.
     */
    private AlertDialog getInviteContactDialog(int accountId, String toAddress) {
        // For the ping chat account, the dialog shows a display name. The raw address is still
        // what gets invited.
        String rightPingID = toAddress;
        if(accountId == PingUICommons.getPingChatAccountId(getApplicationContext())){
            rightPingID = AddressBookUtils.getDisplayNameFromPingId(toAddress, getApplicationContext());
        }
        
        return new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.im_contacts_invite_contact))
                .setMessage(
                        getResources().getString(R.string.im_contacts_invite_contact_confirm, rightPingID))
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Send invite and dismiss
                        InstantMessagingService imService = mApi.getInstantMessagingService(accountId);
                        // After the invite, the launch intent is rebuilt. A chat starts only if it
                        // now carries a nonzero accountId, which means a matching contact row
                        // exists. A provisioning intent carries no accountId, so it is not
                        // started.
                        imService.getBuddy(mToAddress).invite(null);

                        Intent chatIntent = createLaunchIntent(mProviderName, mToAddress);
                        if (chatIntent != null && chatIntent.getIntExtra("accountId", 0) != 0) {
                            startActivity(chatIntent);    
                        }                            

                        // Both buttons end the activity, so it stays open only while the dialog is
                        // up.
                        dialog.dismiss();
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }).create();
    }

    /**
     * Initiate or re-establish a chat:
     * 
     * 1. If we have an IM contact for this protocol/address pair, launch the Chat directly.
     * 2. If we have an account for this protocol but no such contact, offer to invite the contact.
     * 3. If there is no account for this protocol, launch provisioning.
     */
    void handleIntent() {
        // While the invite dialog is showing, this method must not finish the activity. The dialog
        // buttons do that.
        boolean showingDialog = false;

        Intent chatIntent = createLaunchIntent(mProviderName, mToAddress);

        // If no matching contact was found, prompt to invite the contact 
        if (chatIntent == null) {
            // Check if we have an account of that type. If so, just add the contact here
            final Cursor c = getContentResolver().query(
                    Z7Content.Accounts.CONTENT_URI,
                    AccountsAdapter.ACCOUNT_PROJECTION,
                    "scope=? AND name_id=?",
                    new String[] {
                            String.valueOf(5),
                            mProviderName
                    },
                    null);
            if (c != null) {
                try {                    
                    // Only the first matching account row is used. A null value in column 1 skips
                    // the dialog.
                    if (c.moveToFirst() && !c.isNull(1)) {
                        int accountId = c.getInt(1);                        
                        AlertDialog d = getInviteContactDialog(accountId, mToAddress);
                        d.setOwnerActivity(this);
                        d.show();
                        showingDialog = true;
                    }
                } finally {
                    c.close();
                }
            }
        }
        
        // Zero means the intent is either the provisioning intent or absent, since neither carries
        // an accountId extra.
        int accountId = 0;
        if (chatIntent != null) {
            accountId = chatIntent.getIntExtra("accountId", 0);
        }
        
        // If we're not already showing a dialog, chat away!
        if (!showingDialog) {
            if (chatIntent == null) {
                setResult(RESULT_CANCELED);
            } else if (accountId == 0) {
                // We have no providers -> launch the provisioning activity            
                startActivity(chatIntent);     
                setResult(RESULT_OK);
            } else {
                startActivity(chatIntent);
                setResult(RESULT_OK);
            }
            
            finish();            
        }
    }
        
    /** 
     * Create the appropriate intent to launch chat with a given Address
     * 
     * @param providerName Must be lowercase eg 'msn'
     * @param toAddress The address of the contact
     * 
     * @return A "Chat" intent, or a "Configure IM Provider" intent, or null.
     */
    private Intent createLaunchIntent(String providerName, String toAddress) {
        // There are three outcomes. With no account for the provider, it returns a provisioning
        // intent. With an account and a contact whose username equals toAddress, it returns a chat
        // intent. With an account but no such contact, it returns null.
        Intent chatIntent = null;
        Cursor c = null;
        try {
            
            // Is an account for this provider configured?
            int accountId = 0;
            c = getContentResolver().query(
                    Z7Content.Accounts.CONTENT_URI,
                    new String [] {"account_id"}, 
                    "scope=5 AND name_id=?", 
                            new String[] {String.valueOf(providerName)}, null);
            // If several accounts match the provider, the first row wins.
            if (c != null && c.moveToFirst()) {
                accountId = c.getInt(0);
            } else {
                // If no account exists for this provider, then yes, we're in need of some provisioning.
                chatIntent = new Intent(getApplicationContext(), Provisioning.class);
                chatIntent.putExtra("filter", 2);
                chatIntent.putExtra("isFirst", true);
                // Supply protocol as an extra, so that after provisioning of the account we
                // know to automatically add the buddy
                chatIntent.putExtra("provider_name", mProviderName);
                // The finally block still closes this cursor on the early return.
                return chatIntent;
            }
            // The cursor is closed here because c is reused for the contact query. The finally
            // block then closes only the second cursor.
            c.close();
            
            // Go through the outstanding contacts and see if there's a buddy with an 
            // address that matches the toAddress
            c = getContentResolver().query(
                    Z7ImContent.Contacts.CONTENT_URI, 
                    new String [] {"_id"}, 
                    "account=" + accountId + " AND username=?", 
                    new String[] {String.valueOf(toAddress)}, null);
            Z7Logger.d(TAG, (c != null ? c.getCount() : 0) + " accounts with matching contact");
            if (c != null && c.moveToFirst()) {                
                chatIntent = new Intent("com.selnorel.Z7.ACTION_IM_CHAT");
                chatIntent.putExtra("from", mToAddress);
                chatIntent.putExtra("chatId", c.getLong(0));
                chatIntent.putExtra("accountId", accountId);
            }            
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return chatIntent;
    }
    
    private void showContactList(int accountId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Z7ImContent.Contacts.CONTENT_URI);
        intent.putExtra("accountId", accountId);
        startActivity(intent);        
    }
    
    /** Resolves the intent, returning true if the intent is successfully resolved (into provider + address). */
    private boolean resolveIntent(Intent intent) {
        boolean success = false;

        Uri uri = intent.getData();
        
        // There are two URI forms. With a host, the provider comes from the URI and the address
        // from the path after its first '/'. Without a host, the provider comes from the intent's
        // first category and the address from the scheme-specific part.
        String providerName = uri.getHost();
        Z7Logger.v(TAG, "resolveIntent: host=" + providerName);

        if (TextUtils.isEmpty(providerName)) {
            Set<String> categories = intent.getCategories();
            if (categories != null) {
                Iterator<String> iter = categories.iterator();
                // Only the first category is consulted. With no categories, mProviderName is left
                // unchanged, yet resolution still succeeds.
                if (iter.hasNext()) {
                    String category = iter.next();
                    Z7ImContent.ImProviders provider = Z7ImContent.ImProviders.getProviderNameForCategory(category);
                    if (provider == null) {
                        Z7Logger.w(TAG, "resolveIntent: IM provider " + category + " not supported");
                        return success;
                    }
                    // The provider name is lowercased because createLaunchIntent expects lowercase
                    // provider names.
                    mProviderName = provider.name.toLowerCase();
                    // Note we might not be able to get the toAddress here
                }
            }
            mToAddress = uri.getSchemeSpecificPart();
        } else {
            Z7ImContent.ImProviders provider = Z7ImContent.ImProviders.get(uri);
            if (provider == null) {
                Z7Logger.w( "Z7", "resolveIntent: IM provider " + providerName + " not supported");
                return success;
            }

            mProviderName = provider.name.toLowerCase();

            String path = uri.getPath();
            Z7Logger.v(TAG, "resolveIntent: path=" + path);
            if (!TextUtils.isEmpty(path)) {
                int typeStart = path.indexOf('/');
                // A path of "/buddy1" yields "buddy1". A path without '/' leaves mToAddress as it
                // was.
                if (typeStart != -1) {
                    mToAddress = path.substring(typeStart + 1);
                }
            }
        }
        Z7Logger.v(TAG, "resolveIntent: provider=" + mProviderName + ", to=" + mToAddress);

        // Success does not mean an address was found. onCreate checks mToAddress separately.
        success = true;
        return success;
    }

    private boolean isValidToAddress() {
        return (!TextUtils.isEmpty(mToAddress) && mToAddress.indexOf('/') == -1);
    }
}
