/*
 * Maps content URIs under two authorities, one for email data and one for IM data, to integer
 * codes from Z7UriMatcherConstants so a provider can switch on the code. The constructor builds
 * the whole table once. Email table paths go through addOpHandlerUris, which registers each path
 * both as-is and under a "count/" prefix. The remaining email and IM paths are added directly.
 * match answers from a shared cache when it can and only falls back to the UriMatcher tree search
 * on a miss.
 */
package com.pelvitec.Z7.provider;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Subclasses UriMatcher: the inherited addURI builds the matching tree and the overridden match
 * puts a cache in front of it. All registration happens in the constructor, before any match call
 * can run.
 */
public class Z7UriMatcher extends UriMatcher {

    /**
     * Paths are registered per authority, so a path added only under IM_AUTHORITY gives NO_MATCH
     * under this one, and the other way round.
     */
    private static final String EMAIL_AUTHORITY = "com.selnorel.Z7.provider.email";
    private static final String IM_AUTHORITY = "com.selnorel.Z7.provider.im";

    // cache the previously matched results for performance
    private Map<Uri, Integer> mCache = Collections.synchronizedMap(new WeakHashMap<Uri, Integer>());

    public Z7UriMatcher() {
        // NO_MATCH (-1) is the root code, returned for any URI that reaches no registered node,
        // including one with an unknown authority.
        super(UriMatcher.NO_MATCH);

        // Setup the uri of operation handlers
        final Map<String, Integer> opHandlerUris = new HashMap<String, Integer>();
        // These go into a map rather than straight to addURI because each one also gets a "count/"
        // twin; see addOpHandlerUris.
        opHandlerUris.put("emails", Z7UriMatcherConstants.MATCH_EMAILS);
        // In a path, # matches one all-digit segment and * matches any one segment, so emails/42
        // gives MATCH_EMAILS but emails/abc gives NO_MATCH. A table path and its row form share
        // one code, so telling them apart needs the URI's last segment.
        opHandlerUris.put("emails/#", Z7UriMatcherConstants.MATCH_EMAILS);
        opHandlerUris.put("emails_without_search_emails", Z7UriMatcherConstants.MATCH_EMAILS_WITHOUT_SEARCH_EMAILS);
        opHandlerUris.put("emails_without_search_emails/#", Z7UriMatcherConstants.MATCH_EMAILS_WITHOUT_SEARCH_EMAILS);
        opHandlerUris.put("meetings", Z7UriMatcherConstants.MATCH_MEETINGS);
        opHandlerUris.put("meetings/#", Z7UriMatcherConstants.MATCH_MEETINGS);
        opHandlerUris.put("emails/unified", Z7UriMatcherConstants.MATCH_EMAIL_UNIFIED);
        opHandlerUris.put("emails/conversation", Z7UriMatcherConstants.MATCH_EMAIL_CONVERSATION);
        opHandlerUris.put("emails/conversation/currentfolder", Z7UriMatcherConstants.MATCH_EMAIL_CONVERSATION_CURRENTFOLDER);
        opHandlerUris.put("emails/folderinsync", Z7UriMatcherConstants.MATCH_EMAIL_FOLDER_IN_SYNC);

        opHandlerUris.put("folders", Z7UriMatcherConstants.MATCH_FOLDERS);
        opHandlerUris.put("folders/#", Z7UriMatcherConstants.MATCH_FOLDERS);
        opHandlerUris.put("folders_updated_with_emails_processed/*", Z7UriMatcherConstants.MATCH_FOLDERS);

        opHandlerUris.put("accounts", Z7UriMatcherConstants.MATCH_ACCOUNTS);
        opHandlerUris.put("accounts/#", Z7UriMatcherConstants.MATCH_ACCOUNTS);

        opHandlerUris.put("attachments", Z7UriMatcherConstants.MATCH_ATTACHMENT);
        opHandlerUris.put("attachments/#", Z7UriMatcherConstants.MATCH_ATTACHMENT);

        opHandlerUris.put("emailextras", Z7UriMatcherConstants.MATCH_EMAIL_EXTRA);

        opHandlerUris.put("clients", Z7UriMatcherConstants.MATCH_CLIENTS);

        opHandlerUris.put("dbprefs", Z7UriMatcherConstants.MATCH_Z7DBPREFS);
        opHandlerUris.put("dbprefs/#", Z7UriMatcherConstants.MATCH_Z7DBPREFS);
        // All four dbprefs depths give the same code, e.g. dbprefs/3/general/key yields 1210, just
        // as dbprefs does.
        opHandlerUris.put("dbprefs/#/*", Z7UriMatcherConstants.MATCH_Z7DBPREFS);
        opHandlerUris.put("dbprefs/#/*/*", Z7UriMatcherConstants.MATCH_Z7DBPREFS);

        opHandlerUris.put("resources/*", Z7UriMatcherConstants.MATCH_RESOURCES);
        // to query calendar folder ids associated with the account
        opHandlerUris.put("calendarFolders", Z7UriMatcherConstants.MATCH_CALENDAR_FOLDERS);

        // Email provider URI matching table
        addOpHandlerUris(opHandlerUris);

        // Paths from here on get no "count/" form, so count/search gives NO_MATCH.
        addURI(EMAIL_AUTHORITY, "search", Z7UriMatcherConstants.MATCH_SEARCH);
        addURI(EMAIL_AUTHORITY, "search/#", Z7UriMatcherConstants.MATCH_SEARCH_ID);

        addURI(EMAIL_AUTHORITY, "sync", Z7UriMatcherConstants.MATCH_SYNC);
        addURI(EMAIL_AUTHORITY, "sync/#", Z7UriMatcherConstants.MATCH_SYNC);

        addURI(EMAIL_AUTHORITY, "serviceinfo", Z7UriMatcherConstants.MATCH_SERVICE_INFO);

        addURI(EMAIL_AUTHORITY, "settings", Z7UriMatcherConstants.MATCH_SETTINGS);
        addURI(EMAIL_AUTHORITY, "settings/#", Z7UriMatcherConstants.MATCH_SETTINGS_ID);

        // Pending Transaction table
        addURI(EMAIL_AUTHORITY, "pending", Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION);
        addURI(EMAIL_AUTHORITY, "pending/#", Z7UriMatcherConstants.MATCH_PENDING_TRANSACTION_ID);

        // Notification
        addURI(EMAIL_AUTHORITY, "notification", Z7UriMatcherConstants.MATCH_NOTIFICATION);
        addURI(EMAIL_AUTHORITY, "notification/#", Z7UriMatcherConstants.MATCH_NOTIFICATION);

        // Fields map table
        addURI(EMAIL_AUTHORITY, "fieldmap", Z7UriMatcherConstants.MATCH_FIELD_MAP);

        // IM provider URI matching table
        addURI(IM_AUTHORITY, "contacts", Z7UriMatcherConstants.MATCH_CONTACTS);
        addURI(IM_AUTHORITY, "contactsWithPresence", Z7UriMatcherConstants.MATCH_CONTACTS_JOIN_PRESENCE);
        addURI(IM_AUTHORITY, "contactsadBarebone", Z7UriMatcherConstants.MATCH_CONTACTS_BAREBONE);
        addURI(IM_AUTHORITY, "contacts/account/#", Z7UriMatcherConstants.MATCH_CONTACTS_BY_ACCOUNT);
        addURI(IM_AUTHORITY, "contacts/chatting", Z7UriMatcherConstants.MATCH_CHATTING_CONTACTS);
        addURI(IM_AUTHORITY, "contacts/chatting/#", Z7UriMatcherConstants.MATCH_CHATTING_CONTACTS_BY_ACCOUNT);
        addURI(IM_AUTHORITY, "contacts/online/#", Z7UriMatcherConstants.MATCH_ONLINE_CONTACTS_BY_ACCOUNT);
        addURI(IM_AUTHORITY, "contacts/offline/#", Z7UriMatcherConstants.MATCH_OFFLINE_CONTACTS_BY_ACCOUNT);
        // # accepts digits only, so contacts/blocked and contacts/onlineCount still reach their
        // own literal codes, and contacts/account/# differs by depth.
        addURI(IM_AUTHORITY, "contacts/#", Z7UriMatcherConstants.MATCH_CONTACT);
        addURI(IM_AUTHORITY, "contacts/blocked", Z7UriMatcherConstants.MATCH_BLOCKED_CONTACTS);
        addURI(IM_AUTHORITY, "bulk_contacts", Z7UriMatcherConstants.MATCH_CONTACTS_BULK);

        addURI(IM_AUTHORITY, "contacts/onlineCount", Z7UriMatcherConstants.MATCH_ONLINE_CONTACT_COUNT);

        addURI(IM_AUTHORITY, "contactLists", Z7UriMatcherConstants.MATCH_CONTACTLISTS);
        addURI(IM_AUTHORITY, "contactLists/account/#", Z7UriMatcherConstants.MATCH_CONTACTLISTS_BY_ACCOUNT);
        addURI(IM_AUTHORITY, "contactLists/#", Z7UriMatcherConstants.MATCH_CONTACTLIST);

        addURI(IM_AUTHORITY, "blockedList", Z7UriMatcherConstants.MATCH_BLOCKEDLIST);
        addURI(IM_AUTHORITY, "blockedList/#", Z7UriMatcherConstants.MATCH_BLOCKEDLIST_BY_ACCOUNT);
        
        addURI(IM_AUTHORITY, "presence", Z7UriMatcherConstants.MATCH_PRESENCE);
        addURI(IM_AUTHORITY, "presence/#", Z7UriMatcherConstants.MATCH_PRESENCE_ID);
        addURI(IM_AUTHORITY, "presence/account/#", Z7UriMatcherConstants.MATCH_PRESENCE_BY_ACCOUNT);
        // seed for the specified account
        addURI(IM_AUTHORITY, "seed_presence/account/#", Z7UriMatcherConstants.MATCH_PRESENCE_SEED_BY_ACCOUNT);
        addURI(IM_AUTHORITY, "bulk_presence", Z7UriMatcherConstants.MATCH_PRESENCE_BULK);

        addURI(IM_AUTHORITY, "messages", Z7UriMatcherConstants.MATCH_MESSAGES);
        // messagesBy/7/abc gives MATCH_MESSAGES_BY_CONTACT (51); a non-numeric second segment does
        // not match.
        addURI(IM_AUTHORITY, "messagesBy/#/*", Z7UriMatcherConstants.MATCH_MESSAGES_BY_CONTACT);
        addURI(IM_AUTHORITY, "messages/#", Z7UriMatcherConstants.MATCH_MESSAGE);

        addURI(IM_AUTHORITY, "avatars", Z7UriMatcherConstants.MATCH_AVATARS);
        addURI(IM_AUTHORITY, "avatars/#", Z7UriMatcherConstants.MATCH_AVATAR);
        addURI(IM_AUTHORITY, "avatarsBy/#/#", Z7UriMatcherConstants.MATCH_AVATAR_BY_ACCOUNT);

        addURI(IM_AUTHORITY, "chats", Z7UriMatcherConstants.MATCH_CHATS);
        addURI(IM_AUTHORITY, "chats/account/#", Z7UriMatcherConstants.MATCH_CHATS_BY_ACCOUNT);
        // chats/5 gives MATCH_CHATS_CONTACT_ID (72) while chats/id/5 gives MATCH_CHATS_ID (73);
        // they differ by depth.
        addURI(IM_AUTHORITY, "chats/#", Z7UriMatcherConstants.MATCH_CHATS_CONTACT_ID);
        addURI(IM_AUTHORITY, "chats/id/#", Z7UriMatcherConstants.MATCH_CHATS_ID);

        addURI(IM_AUTHORITY, "invitations", Z7UriMatcherConstants.MATCH_INVITATIONS);
        addURI(IM_AUTHORITY, "invitations/#", Z7UriMatcherConstants.MATCH_INVITATION);

        addURI(EMAIL_AUTHORITY, "enc/*", Z7UriMatcherConstants.MATCH_ENCRYPTION_KEY);

        addURI(EMAIL_AUTHORITY, "easkeymap", Z7UriMatcherConstants.MATCH_EAS_MAP_KEY);
        addURI(EMAIL_AUTHORITY, "search_emails", Z7UriMatcherConstants.MATCH_SEARCH_EMAILS);
        addURI(EMAIL_AUTHORITY, "search_emails/#", Z7UriMatcherConstants.MATCH_SEARCH_EMAILS_ITEM);
        addURI(EMAIL_AUTHORITY, "sync_easkeymap", Z7UriMatcherConstants.MATCH_SYNC_JOIN_EASKEYMAP);
        addURI(EMAIL_AUTHORITY, "search_emails_result", Z7UriMatcherConstants.MATCH_SEARCH_EMAILS_RESULT);
    }

    /**
     * Each map entry is registered twice under EMAIL_AUTHORITY: once as the path with its own code
     * and once as "count/"+path with MATCH_COUNT. For example, emails/# yields emails/9 → 1001 and
     * count/emails/9 → 9000. Registration order follows HashMap iteration.
     */
    private void addOpHandlerUris(final Map<String, Integer> opHandlerUris) {
        final String prefix = "count/";
        for (String path : opHandlerUris.keySet()) {
            // Add the actual uri entry in addition to wrapping it in the
            // "count" protocol
            addURI(EMAIL_AUTHORITY, path, opHandlerUris.get(path));
            // Every count form shares MATCH_COUNT, so only the path after "count/" tells which
            // table was named.
            addURI(EMAIL_AUTHORITY, prefix + path, Z7UriMatcherConstants.MATCH_COUNT);
        }
    }

    /**
     * Results are memoised per Uri in a synchronized WeakHashMap. Equal Uris share an entry, and
     * an entry is dropped once its key is no longer strongly reachable. NO_MATCH results are
     * cached as well.
     */
    @Override
    public int match(final Uri uri) {

        // get and put are each synchronized but not together. Two threads missing on the same Uri
        // may both run super.match, but they store the same value.
        final Integer cachedValue = mCache.get(uri);
        final int result;

        if (cachedValue != null) {
            result = cachedValue;
        } else {
            result = super.match(uri);
            mCache.put(uri, result);
        }

        return result;

    }

}
