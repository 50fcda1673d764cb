// Stands in for the relay's sync service side (not served here): what its mail (256), calendar (257) and contacts
// (258) connectors share, the app's sync packages between a folder of the state folder and one client account.
package com.pelvitec.relay;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.sync.Z7SyncItem;
import com.pelvitec.sync.Z7SyncItemResult;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * One client account's view of a store of the user's. The relay remembers what it has told the client (item id to
 * state, kept in {@code .sessions/} of the index folder) and sends the differences as updates; the client's updates
 * are applied to the files. Item ids and change counts live in the index folder's index.properties.
 */
abstract class RelaySync {

    private static final Logger m_logger = Logger.getLogger("com.pelvitec.relay.RelaySync");

    /** The data type of items that are not folders (1). */
    static final int ITEM_TYPE = 101;
    private static final int PACKAGE_ITEMS = 40;
    private static final Map<File, Properties> s_indexes = new HashMap<File, Properties>();

    final RelayServer m_server;
    final RelayServer.Connection m_connection;
    final String m_user;
    final Z7TransportAddress m_self;
    final Z7TransportAddress m_client;
    private final int m_content;
    private final File m_indexDir;
    final Properties m_index;
    /** What the client was told: item id to "parentFolderId|..." ("folder|name" for folders). */
    final Map<Integer, String> m_known = new HashMap<Integer, String>();
    private Thread m_poller;
    private volatile boolean m_stopped;
    private int m_transactionId;

    RelaySync(RelayServer server, RelayServer.Connection connection, String user, Z7TransportAddress self,
            Z7TransportAddress client, int content, File indexDir) {
        m_server = server;
        m_connection = connection;
        m_user = user;
        m_self = self;
        m_client = client;
        m_content = content;
        m_indexDir = indexDir;
        m_index = index(indexDir);
        loadKnown();
    }

    /** Sends the differences between the store and what the client knows; always answers a full refresh. */
    abstract void scan(boolean full);

    /** Applies one change of the client's. */
    abstract Z7Result apply(Z7SyncItem item) throws IOException;

    /** The items with their whole data (answer to "get item data"). */
    abstract List<Z7SyncItem> itemData(List<?> items);

    /** Empties a folder (mail only). */
    Z7Result purge(Z7SyncItem folder) {
        return Z7Result.Z7_E_NOT_FOUND;
    }

    void stop() {
        m_stopped = true;
    }

    /** A sync package of the given type from the client. */
    synchronized void received(Z7TransportPacketHeader h, Object token, int type, byte[] data, boolean request)
            throws IOException {
        IntArrayMap pkg = (IntArrayMap) Marshaller.decode(data);
        List<?> items = pkg.getList(Z7Constants.Z7_KEY_SYNC_ITEM_LIST);
        m_logger.info(m_user + ": package " + m_content + "/" + type + " with " + (items == null ? 0 : items.size()) + " items");
        startPolling();
        switch (type) {
        case 1: // get updates
        case 3: // start full item refresh
            m_known.clear();
            scan(true);
            break;
        case 8: // check for updates
            scan(false);
            break;
        case 2: // updates
        case 4: // full item refresh
            send(5, apply(items), token, request, true);
            saveKnown();
            scan(false);
            break;
        case 6: // get item data
            send(7, itemData(items), token, request, true);
            break;
        case 11: { // purge folder
            List<Z7SyncItem> results = new ArrayList<Z7SyncItem>();
            for (Object o : items == null ? new ArrayList<Object>() : items) {
                Z7SyncItem item = new Z7SyncItem((IntArrayMap) o);
                results.add(result(item, purge(item)));
            }
            send(11, results, token, request, true);
            break;
        }
        default: // results (5) and anything else: nothing to answer
            break;
        }
    }

    synchronized void startPolling() {
        if (m_poller == null) {
            m_poller = new Thread(new Runnable() {
                public void run() {
                    while (!m_stopped && !m_connection.isClosed()) {
                        try {
                            Thread.sleep(1000);
                            scan(false);
                        } catch (InterruptedException e) {
                            return;
                        } catch (RuntimeException e) {
                            m_logger.warn("poll of " + m_content + " failed", e);
                        }
                    }
                }
            }, "relay-" + m_content + "-" + m_user);
            m_poller.setDaemon(true);
            m_poller.start();
        }
    }

    // ------------------------------------------------------------------ server to client

    /**
     * Sends the changes found and deletes of what the client knows but the store no longer has (now: item id to its
     * state); the client then knows now. An empty package only answers a full refresh.
     */
    void sendChanges(List<Z7SyncItem> changes, Map<Integer, String> now, boolean full) {
        for (Map.Entry<Integer, String> e : m_known.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                boolean folder = e.getValue().startsWith("folder|");
                Z7SyncItem item = newItem(folder ? 0 : Integer.parseInt(e.getValue().split("\\|")[0]), e.getKey(),
                        folder ? 1 : ITEM_TYPE);
                item.setUpdateType(3);
                changes.add(item);
            }
        }
        final Map<Integer, String> before = new HashMap<Integer, String>(m_known);
        m_known.clear();
        m_known.putAll(now);
        if (!changes.isEmpty()) {
            saveIndex();
            saveKnown();
        }
        if (full || !changes.isEmpty()) {
            for (int i = 0; i < changes.size() || i == 0; i += PACKAGE_ITEMS) {
                final List<Z7SyncItem> part = new ArrayList<Z7SyncItem>(changes.subList(i, Math.min(changes.size(), i + PACKAGE_ITEMS)));
                sendPackage(2, part, new Z7TransportDeliveryObserver() { // a refused package is sent again by the next scan
                    public void sendSucceeded(Z7TransportAddress to, Object token) {
                    }
                    public void sendFailed(Z7TransportAddress to, Object token, byte reason) {
                        synchronized (RelaySync.this) {
                            for (Z7SyncItem item : part) {
                                if (before.get(item.getId()) == null) {
                                    m_known.remove(item.getId());
                                } else {
                                    m_known.put(item.getId(), before.get(item.getId()));
                                }
                            }
                            saveKnown();
                        }
                    }
                    public void sendTimedOut(Z7TransportAddress to, Object token) {
                        sendFailed(to, token, (byte) 0);
                    }
                }, false, i + PACKAGE_ITEMS >= changes.size(), changes.size() - i - part.size());
            }
        }
    }

    private File knownFile() {
        return new File(new File(m_indexDir, ".sessions"), m_client.getHostId() + "-" + (m_client.getInstanceId() & 0xff) + ".properties");
    }

    private void loadKnown() {
        Properties p = new Properties();
        if (knownFile().exists()) {
            try (InputStream in = new FileInputStream(knownFile())) {
                p.load(in);
            } catch (IOException e) {
                m_logger.warn("failed to read " + knownFile(), e);
            }
        }
        for (String k : p.stringPropertyNames()) {
            m_known.put(Integer.valueOf(k), p.getProperty(k));
        }
    }

    void saveKnown() {
        Properties p = new Properties();
        for (Map.Entry<Integer, String> e : m_known.entrySet()) {
            p.setProperty(e.getKey().toString(), e.getValue());
        }
        RelayServer.save(p, knownFile(), "what the relay told client " + m_client);
    }

    /** An item carrying the next server change count and the client's last change count of this id. */
    Z7SyncItem newItem(int parentFolderId, int id, int dataType) {
        synchronized (m_index) {
            int count = Integer.parseInt(m_index.getProperty("count." + id, "0")) + 1;
            m_index.setProperty("count." + id, Integer.toString(count));
            return new Z7SyncItem(parentFolderId, id, (short) count,
                    Short.parseShort(m_index.getProperty("clientCount." + id, "0")), (short) dataType);
        }
    }

    void send(int type, List<Z7SyncItem> items, Object token, boolean response, boolean end) {
        sendPackage(type, items, token, response, end, 0);
    }

    private void sendPackage(int type, List<Z7SyncItem> items, Object token, boolean response, boolean end, int remaining) {
        IntArrayMap pkg = new IntArrayMap();
        pkg.put(Z7Constants.Z7_KEY_SYNC_VERSION, Short.valueOf((short) 1));
        pkg.put(Z7Constants.Z7_KEY_SYNC_PACKAGE_TYPE, Short.valueOf((short) type));
        pkg.put(Z7Constants.Z7_KEY_SYNC_PACKAGE_FLAGS, Short.valueOf((short) (end ? 2 : 0)));
        pkg.put(Z7Constants.Z7_KEY_SYNC_SESSION_ID, Short.valueOf((short) 0));
        pkg.put(Z7Constants.Z7_KEY_SYNC_TRANSACTION_ID, Integer.valueOf(++m_transactionId));
        pkg.put(Z7Constants.Z7_KEY_SYNC_DATA_STORE_CHANGE_COUNT, Integer.valueOf(storeCount()));
        pkg.put(Z7Constants.Z7_KEY_SYNC_REMAINING_ITEM_COUNT, Integer.valueOf(remaining));
        pkg.put(Z7Constants.Z7_KEY_SYNC_ITEM_LIST, new ArrayList<Object>(items));
        try {
            byte[] bytes = Marshaller.encode(pkg);
            if (response && token != null) {
                m_connection.respondFrom(m_self, m_client, token, m_content, type, bytes);
            } else {
                m_connection.send(m_self, m_client, m_content, type, bytes,
                        token instanceof Z7TransportDeliveryObserver ? (Z7TransportDeliveryObserver) token : null);
            }
        } catch (IOException e) {
            m_logger.warn("failed to encode package " + m_content + "/" + type, e);
        }
    }

    // ------------------------------------------------------------------ client to server

    private List<Z7SyncItem> apply(List<?> items) {
        List<Z7SyncItem> results = new ArrayList<Z7SyncItem>();
        for (Object o : items == null ? new ArrayList<Object>() : items) {
            Z7SyncItem item = new Z7SyncItem((IntArrayMap) o);
            synchronized (m_index) {
                m_index.setProperty("clientCount." + item.getId(), Short.toString(item.getLocalChangeCount()));
            }
            Z7Result r;
            try {
                r = apply(item);
            } catch (IOException e) {
                m_logger.warn("failed to apply client change " + item, e);
                r = Z7Result.Z7_E_FAIL;
            }
            results.add(result(item, r));
        }
        saveIndex();
        return results;
    }

    static Z7SyncItemResult result(Z7SyncItem item, Z7Result r) {
        Z7SyncItemResult result = new Z7SyncItemResult(r);
        result.copyItemPropertiesForResult(item);
        return result;
    }

    // ------------------------------------------------------------------ index

    /** The item id of a file of the store. */
    int itemId(String fileName) {
        return number("id." + fileName, "next", 5000);
    }

    int number(String key, String counter, int first) {
        synchronized (m_index) {
            String v = m_index.getProperty(key);
            if (v == null) {
                int n = Integer.parseInt(m_index.getProperty(counter, Integer.toString(first)));
                m_index.setProperty(counter, Integer.toString(n + 1));
                m_index.setProperty(key, v = Integer.toString(n));
                saveIndex();
            }
            return Integer.parseInt(v);
        }
    }

    private int storeCount() {
        return number("storeCount", "storeCounter", 1);
    }

    static Properties index(File indexDir) {
        synchronized (s_indexes) {
            Properties p = s_indexes.get(indexDir.getAbsoluteFile());
            if (p == null) {
                p = new Properties();
                File f = new File(indexDir, "index.properties");
                if (f.exists()) {
                    try (InputStream in = new FileInputStream(f)) {
                        p.load(in);
                    } catch (IOException e) {
                        m_logger.warn("failed to read " + f, e);
                    }
                }
                s_indexes.put(indexDir.getAbsoluteFile(), p);
            }
            return p;
        }
    }

    void saveIndex() {
        synchronized (m_index) {
            store(m_index, m_indexDir);
        }
    }

    static void store(Properties index, File indexDir) {
        RelayServer.save(index, new File(indexDir, "index.properties"), "relay store index");
    }
}
