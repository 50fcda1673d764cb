package com.pelvitec.Z7.common.content;

import android.net.Uri;

/**
 * Content URIs of the IM provider (paths of provider.Z7UriMatcher) and the IM networks.
 */
public final class Z7ImContent
{
    public static final String AUTHORITY = "com.selnorel.Z7.provider.im";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private Z7ImContent()
    {
    }

    private static Uri uri(String path)
    {
        return Uri.withAppendedPath(AUTHORITY_URI, path);
    }

    public static final class Contacts
    {
        public static final Uri CONTENT_URI = uri("contacts");
        public static final Uri CONTENT_URI_WITH_PRESENCE = uri("contactsWithPresence");
        public static final Uri CONTENT_URI_CHAT_CONTACTS = uri("contacts/chatting");
        /** Append the account id. */
        public static final Uri CONTENT_URI_CONTACTS_BY = uri("contacts/account");
    }

    public static final class ContactList
    {
        public static final Uri CONTENT_URI = uri("contactLists");
    }

    public static final class BlockedList
    {
        public static final Uri CONTENT_URI = uri("blockedList");
    }

    public static final class Presence
    {
        public static final Uri CONTENT_URI = uri("presence");
    }

    public static final class Messages
    {
        public static final Uri CONTENT_URI = uri("messages");

        /** The messages exchanged with one contact of an account: messagesBy/&lt;account&gt;/&lt;contact&gt;. */
        public static Uri getContentUriByContact(long accountId, String contact)
        {
            return uri("messagesBy").buildUpon().appendPath(String.valueOf(accountId)).appendPath(contact).build();
        }
    }

    public static final class Avatars
    {
        public static final Uri CONTENT_URI = uri("avatars");
    }

    public static final class Chats
    {
        public static final Uri CONTENT_URI = uri("chats");
    }

    public static final class Invitation
    {
        public static final Uri CONTENT_URI = uri("invitations");
    }

    /**
     * IM networks. id is the ContactsContract Im protocol (-1 for a custom protocol, named by
     * host), name the display name, host the network's short name as used in logo ids, im URIs
     * ("imto://&lt;host&gt;/&lt;user&gt;") and intent categories.
     */
    public enum ImProviders
    {
        AIM(0, "AIM", "aim"),
        MSN(1, "MSN", "msn"),
        YAHOO(2, "Yahoo", "yahoo"),
        GTALK(5, "GTalk", "gtalk"),
        ICQ(6, "ICQ", "icq"),
        JABBER(7, "Jabber", "jabber"),
        FACEBOOK(-1, "Facebook", "facebook"),
        PING(-1, "mylife", "mylife");

        public final int id;
        public final String name;
        public final String host;

        private ImProviders(int id, String name, String host)
        {
            this.id = id;
            this.name = name;
            this.host = host;
        }

        /** By logo id or host, e.g. "msn", "hotmail", "gtalk", "fb"; null when unknown. */
        public static ImProviders get(String brand)
        {
            if (brand == null) return null;
            brand = brand.toLowerCase();
            if (brand.startsWith("hotmail") || brand.startsWith("live")) return MSN;
            if (brand.startsWith("google")) return GTALK;
            if (brand.startsWith("fb")) return FACEBOOK;
            for (ImProviders provider : values())
            {
                if (brand.startsWith(provider.host)) return provider;
            }
            return null;
        }

        public static ImProviders get(Uri uri)
        {
            return get(uri.getHost());
        }

        /** By intent category, e.g. "com.android.im.category.MSN". */
        public static ImProviders getProviderNameForCategory(String category)
        {
            return category == null ? null : get(category.substring(category.lastIndexOf('.') + 1));
        }
    }
}
