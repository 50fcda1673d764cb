// Stands in for the relay's feed service (content 282, not served here): sends the channels and items of a user's
// feeds.txt to the client as sync updates.
package com.pelvitec.relay;

import com.pelvitec.Z7.service.persistence.Z7FeedFolder;
import com.pelvitec.app.Z7Constants;
import com.pelvitec.feed.Z7FeedItem;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemData;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** {@code users/<name>/feeds.txt}: one item a line, "channel title|channel link|item title|item text". */
final class RelayFeeds {

    static File file(RelayServer relay, String user) {
        return new File(relay.userDir(user), "feeds.txt");
    }

    /** Sends every channel (folder ids from 101) and item (ids from 1001) as new, in one updates package. */
    static void send(RelayServer relay, RelayServer.Connection c, String user, Z7TransportAddress self, Z7TransportAddress client)
            throws IOException {
        List<Object> items = new ArrayList<Object>();
        Map<String, Integer> channels = new LinkedHashMap<String, Integer>();
        for (String line : Files.readAllLines(file(relay, user).toPath(), StandardCharsets.UTF_8)) {
            String[] p = line.split("\\|", 4);
            if (p.length < 4) {
                continue;
            }
            Integer channel = channels.get(p[0]);
            if (channel == null) {
                channels.put(p[0], channel = 101 + channels.size());
                Z7FeedFolder folder = new Z7FeedFolder();
                folder.setFolderName(p[1]); // the feed link names the channel
                folder.setTitle(p[0]);
                folder.setHref(p[1]);
                items.add(item(0, channel, 1, folder));
            }
            Z7FeedItem feedItem = new Z7FeedItem();
            feedItem.setTitle(p[2]);
            feedItem.setBody(p[3]);
            feedItem.setHref(p[1] + "#" + items.size());
            items.add(item(channel, 1000 + items.size(), 2, feedItem));
        }
        IntArrayMap pkg = new IntArrayMap();
        pkg.put(Z7Constants.Z7_KEY_SYNC_VERSION, Short.valueOf((short) 1));
        pkg.put(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE, Short.valueOf((short) 2));
        pkg.put(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS, Short.valueOf((short) 2));
        pkg.put(Z7Constants.Z7_KEY_SYNC_SESSION_ID, Short.valueOf((short) 0));
        pkg.put(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID, Integer.valueOf(1));
        pkg.put(Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT, Integer.valueOf(items.size()));
        pkg.put(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT, Integer.valueOf(0));
        pkg.put(Z7Constants.Z7_KEY_SYNC_ITEM_LIST, items);
        c.send(self, client, 282, 2, Marshaller.encode(pkg));
    }

    private static Z7SyncItem item(int parent, int id, int dataType, Z7SyncItemData data) {
        Z7SyncItem item = new Z7SyncItem(parent, id, (short) 1, (short) 0, (short) dataType);
        item.setUpdateType(1);
        data.setCompleteObject();
        item.setItemData(data);
        return item;
    }
}
