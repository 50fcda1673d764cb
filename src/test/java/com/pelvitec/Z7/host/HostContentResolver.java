package com.pelvitec.Z7.host;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SyncAdapterType;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part: the app's content providers for mail, IM and feeds live in the engine's process on a
 * device, so the UI's calls reach them from another pid, as the registered client; the engine's own calls
 * stay internal. A call belongs to the process whose code started the work at hand (the outermost frame of
 * the app's code since the thread or the looper message began, tests aside), or to the engine inside a
 * binder transaction or a provider call. Robolectric also has no sync
 * manager: this one keeps the sync status listeners and the known sync adapters.
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {

    /** Set while an engine provider's call runs: what it calls in turn is the engine's own. */
    private static final ThreadLocal<Boolean> IN_ENGINE = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private static final List<SyncStatusObserver> LISTENERS = new CopyOnWriteArrayList<SyncStatusObserver>();
    /** The sync adapters the sync manager knows: none unless a test declares the manifest's. */
    public static final List<SyncAdapterType> SYNC_ADAPTERS = new CopyOnWriteArrayList<SyncAdapterType>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        LISTENERS.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        LISTENERS.remove(handle);
    }

    @Implementation
    protected static SyncAdapterType[] getSyncAdapterTypes() {
        return SYNC_ADAPTERS.toArray(new SyncAdapterType[0]);
    }

    /** As the sync manager does, a changed auto-sync setting is told to the listeners later, outside the call. */
    @Implementation
    protected static void setSyncAutomatically(Account account, String authority, boolean sync) {
        boolean changed = getSyncAutomatically(account, authority) != sync;
        ShadowContentResolver.setSyncAutomatically(account, authority, sync);
        for (final SyncStatusObserver l : LISTENERS) {
            if (changed) new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    l.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
                }
            });
        }
    }

    @Implementation
    @Override
    protected Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
            final String order) {
        return call(uri, new Callable<Cursor>() {
            public Cursor call() {
                return HostContentResolver.super.query(uri, projection, selection, args, order);
            }
        });
    }

    @Implementation
    @Override
    protected Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
            final String order, final CancellationSignal signal) {
        return call(uri, new Callable<Cursor>() {
            public Cursor call() {
                return HostContentResolver.super.query(uri, projection, selection, args, order, signal);
            }
        });
    }

    @Implementation
    @Override
    protected Uri insert(final Uri uri, final ContentValues values) {
        return call(uri, new Callable<Uri>() {
            public Uri call() {
                return HostContentResolver.super.insert(uri, values);
            }
        });
    }

    @Implementation
    @Override
    protected int bulkInsert(final Uri uri, final ContentValues[] values) {
        return call(uri, new Callable<Integer>() {
            public Integer call() {
                return HostContentResolver.super.bulkInsert(uri, values);
            }
        });
    }

    @Implementation
    @Override
    protected int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
        return call(uri, new Callable<Integer>() {
            public Integer call() {
                return HostContentResolver.super.update(uri, values, selection, args);
            }
        });
    }

    @Implementation
    @Override
    protected int delete(final Uri uri, final String selection, final String[] args) {
        return call(uri, new Callable<Integer>() {
            public Integer call() {
                return HostContentResolver.super.delete(uri, selection, args);
            }
        });
    }

    @Implementation
    @Override
    protected ContentProviderResult[] applyBatch(final String authority,
            final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        return call(Uri.parse("content://" + authority), new Callable<ContentProviderResult[]>() {
            public ContentProviderResult[] call() throws OperationApplicationException {
                return HostContentResolver.super.applyBatch(authority, operations);
            }
        });
    }

    /** Android hands content changes to the observers later, in their own process, never inside the change. */
    @Implementation
    @Override
    protected void notifyChange(final Uri uri, final ContentObserver observer, final int flags) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                HostContentResolver.super.notifyChange(uri, observer, flags);
            }
        });
    }

    private static <T> T call(Uri uri, Callable<T> call) {
        boolean was = IN_ENGINE.get();
        boolean outside = !was && isEngineProvider(uri);
        IN_ENGINE.set(was || outside);
        try {
            return outside && fromUi() ? HostContextImpl.asUi(call) : call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            IN_ENGINE.set(was);
        }
    }

    private static boolean isEngineProvider(Uri uri) {
        String authority = uri.getAuthority();
        return authority != null && (authority.startsWith("com.selnorel.Z7.provider.email")
                || authority.startsWith("com.selnorel.Z7.provider.im") || authority.startsWith("com.selnorel.Z7.provider.feed"));
    }

    private static boolean fromUi() {
        if (Binder.getCallingPid() != Process.myPid()) {
            return false;
        }
        String outermost = null;
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            String c = frame.getClassName();
            if (c.equals("android.os.Handler") && frame.getMethodName().equals("dispatchMessage")) {
                break;
            }
            if (c.startsWith(HostContextImpl.class.getName() + "$FromUi") || c.equals(ServiceController.class.getName())) {
                return false;
            }
            if ((c.startsWith("com.pelvitec.") || c.startsWith("com.selnorel.") || c.startsWith("com.zalbera.")
                    || c.startsWith("com.microsoft.")) && !c.startsWith("com.pelvitec.Z7.host.")
                    && !c.endsWith("Test") && !c.contains("Test$")) {
                outermost = c;
            }
        }
        return outermost != null && !isEngineCode(outermost);
    }

    private static boolean isEngineCode(String c) {
        return c.startsWith("com.pelvitec.Z7.service.") || c.startsWith("com.pelvitec.Z7.provider.")
                || c.startsWith("com.pelvitec.Z7.servicebundle.")
                || c.startsWith("com.selnorel.Z7.provider.") || (c.startsWith("com.pelvitec.") && !c.startsWith("com.pelvitec.Z7."));
    }
}
