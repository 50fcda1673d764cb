/*
 * Contract for the feed content provider: the authority, the column names for channel, item and
 * search-result rows, and for each table its path, MIME type and content URI. Z7ClientFeedService
 * acquires its provider client with AUTHORITY.
 */
package com.pelvitec.Z7.service.feed;

import android.net.Uri;
import android.provider.BaseColumns;

public class Z7FeedContent
{
    /**
     * This private constructor, like those in the nested classes, keeps these constant holders
     * from being instantiated.
     */
    private Z7FeedContent()
    {
    }

    /**
     * Every CONTENT_URI below is built from this value. It must equal the authority the provider
     * is registered under, or acquireContentProviderClient will not find it.
     */
    public static final String AUTHORITY = "com.selnorel.Z7.provider.feed";

    /**
     * Columns of a feed channel as stored in the db.
     */
    public interface FeedChannelColumns extends BaseColumns
    {
        String CHANNEL_TITLE = "title";

        String CHANNEL_HTML_LINK = "link";

        String CHANNEL_FEED_LINK = "feedLink";

        String CHANNEL_DESC = "description";

        String CHANNEL_PUB_DATE = "pubDate";

        String CHANNEL_CATEGORY = "category";

        String CHANNEL_IMG_URL = "image_url";

        String SUB_DATE = "subDate";

        String LAST_BUILD_DATE = "lastBuildDate";

        String TTL = "ttl";

        String COPYRIGHT = "copyright";

        String LANGUAGE = "language";

        String MODIFIED_DATE = "modified";

        String IS_NEW = "isNew";

        String CREATED_DATE = "created";

    }

    public interface FeedItemColumns extends BaseColumns
    {

        /**
         * All three column sets take _ID from BaseColumns. The names title, link, description,
         * category, pubDate and modified are reused across tables, so they are unique only within
         * one table.
         */
        String CHANNEL_ID = "channel_id";

        String ITEM_TITLE = "title";

        String ITEM_LINK = "link";// link url of the item

        String ITEM_DESC = "description";

        String MODIFIED_DATE = "modified";

        String IS_UNREAD = "isUnread";

        String CREATED_DATE = "created";

        String ITEM_CATEGORY = "category";

        String ITEM_PUB_DATE = "pubDate";

        String ITEM_IMG_URL = "image_url";

    }

    public interface FeedSearchColumns extends BaseColumns
    {
        String CHANNEL_TITLE = "title";

        String CHANNEL_LINK = "link";

    }

    /** Feed channels. */
    public static final class FeedChannel implements FeedChannelColumns
    {
        private FeedChannel()
        {
        }

        public static final String PATH = "feedchannels";

        /**
         * The vnd.android.cursor.dir prefix is Android's MIME type for a set of rows rather than a
         * single row.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.feedchannel";

        /**
         * Parsed once when the class loads, so the URI ends in /feedchannels. FeedItem and
         * FeedSearch follow the same pattern with their own paths.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + Z7FeedContent.AUTHORITY + "/" + PATH);
    }

    /** FeedItems. */
    public static final class FeedItem implements FeedItemColumns
    {
        private FeedItem()
        {
        }

        public static final String PATH = "feeditems";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.feeditem";

        public static final Uri CONTENT_URI = Uri.parse("content://" + Z7FeedContent.AUTHORITY + "/" + PATH);
    }

    /** Search Results. */
    public static final class FeedSearch implements FeedSearchColumns
    {
        private FeedSearch()
        {
        }

        public static final String PATH = "feedsearch";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.seven.feedsearchitem";

        public static final Uri CONTENT_URI = Uri.parse("content://" + Z7FeedContent.AUTHORITY + "/" + PATH);
    }
}
