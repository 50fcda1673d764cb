package com.pelvitec.Z7.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.pelvitec.Z7.app.RelaySetup;
import com.pelvitec.Z7.service.feed.Z7FeedContent;

/**
 * Feed channels and items as the engine's feed store (content 281/282) writes them into the feed provider,
 * read back through the resolver, with the channel broadcasts; the relay's feeds (282) reach the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void relayFeedsReachTheProvider() throws Exception {
        File state = tmp.newFolder("relay");
        File user = new File(new File(state, "users"), "alice");
        user.mkdirs();
        Files.write(new File(user, "feeds.txt").toPath(), ("News|http://feeds.example.com/news|First|One\n"
                + "News|http://feeds.example.com/news|Second|Two\n").getBytes(StandardCharsets.UTF_8));
        RelaySetup setup = new RelaySetup(state, "alice secret\n");
        try {
            RelaySetup.addAccount("alice", "secret");
            final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
            RelaySetup.until(() -> {
                Cursor c = cr.query(Z7FeedContent.FeedItem.CONTENT_URI, new String[] { "title" }, null, null, "title");
                try {
                    return c.getCount() == 2 && c.moveToFirst() && "First".equals(c.getString(0));
                } finally {
                    c.close();
                }
            });
            Cursor c = cr.query(Z7FeedContent.FeedChannel.CONTENT_URI, new String[] { "title", "feedLink" }, null, null, null);
            assertTrue(c.moveToFirst());
            assertEquals("News", c.getString(0));
            assertEquals("http://feeds.example.com/news", c.getString(1));
            c.close();
        } finally {
            setup.relay.stop();
        }
    }

    @Test
    public void storedFeedsReachTheResolverAndTheBroadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver cr = app.getContentResolver();
        Z7FeedContentProvider feeds = (Z7FeedContentProvider) cr.acquireContentProviderClient("com.selnorel.Z7.provider.feed")
                .getLocalContentProvider();
        ContentValues channel = new ContentValues();
        channel.put("title", "News");
        channel.put("feedLink", "http://feeds.example.com/news");
        int channelId = feeds.addFeedChannel(channel);
        for (String title : new String[] { "First", "Second" }) {
            ContentValues item = new ContentValues();
            item.put("channel_id", channelId);
            item.put("title", title);
            feeds.addFeedItem(item);
        }

        Cursor c = cr.query(Uri.withAppendedPath(Z7FeedContent.FeedChannel.CONTENT_URI, String.valueOf(channelId)),
                new String[] { "title", "isNew" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("News", c.getString(0));
        assertEquals(1, c.getInt(1));
        c.close();
        c = cr.query(Z7FeedContent.FeedItem.CONTENT_URI, new String[] { "title" }, "channel_id=? AND isUnread=1",
                new String[] { String.valueOf(channelId) }, "title");
        List<String> titles = new ArrayList<String>();
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        assertEquals(Arrays.asList("First", "Second"), titles);
        assertEquals("vnd.android.cursor.dir/vnd.seven.feeditem", cr.getType(Z7FeedContent.FeedItem.CONTENT_URI));

        assertTrue(feeds.deleteFeedChannel(channelId));
        c = cr.query(Z7FeedContent.FeedItem.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        List<String> sent = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent.add(i.getAction() + " " + i.getStringExtra("channel_id"));
        }
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList("com.selnorel.Z7.FEED_CHANNEL_ADDED " + channelId,
                "com.selnorel.Z7.FEED_CHANNEL_DELETED " + channelId)));
    }
}
