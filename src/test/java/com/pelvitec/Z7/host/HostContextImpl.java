package com.pelvitec.Z7.host;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBinder.CallingIdentity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part of the tests: what Android does for the app's own services and what differs on a
 * device. Robolectric only records startService and bindService; Android creates the service, delivers
 * the start, and hands a bound connection the service's binder. Android refuses an implicit service
 * intent only for apps that target Lollipop or later, and grants an older app what its manifest asks
 * for; Robolectric checks permissions against this process instead of the binder caller. And the engine runs in a process of its own, so
 * the UI's binder calls reach it as transactions from another pid: each binder is handed on behind a
 * proxy that parcels every call and makes it arrive from the UI's pid.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    /** The pid the UI process has on a device; the engine keeps this process's own. */
    public static final int UI_PID = Process.myPid() + 1;

    private static final Map<String, ServiceController<? extends Service>> sRunning =
            new HashMap<String, ServiceController<? extends Service>>();
    private static Context sApplication;
    private static int sStartId;
    private static final Map<String, Integer> sLastStartId = new HashMap<String, Integer>();
    private static final Map<ServiceConnection, String> sBound =
            Collections.synchronizedMap(new HashMap<ServiceConnection, String>());
    private static final ArrayDeque<Runnable> sDeliveries = new ArrayDeque<Runnable>();
    private static Context sDeliveriesApplication;
    private static boolean sDelivering;

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }

    /** As on Android: the caller of the binder call is checked, and never this process itself. */
    @Implementation
    @Override
    protected int checkCallingPermission(String permission) {
        int pid = Binder.getCallingPid();
        return pid == Process.myPid() ? PackageManager.PERMISSION_DENIED
                : checkPermission(permission, pid, Binder.getCallingUid());
    }

    /** As on Android for an app that targets an SDK before 23: what it asks for is granted when installed. */
    @Implementation
    @Override
    protected int checkPermission(String permission, int pid, int uid) {
        if (uid != Process.myUid() || pid == Process.myPid()) {
            return super.checkPermission(permission, pid, uid);
        }
        Context app = RuntimeEnvironment.getApplication();
        try {
            String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null && Arrays.asList(requested).contains(permission)) {
                return PackageManager.PERMISSION_GRANTED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return super.checkPermission(permission, pid, uid);
    }

    /** As Android matches a manifest receiver: by each of its intent filters whole (Robolectric keeps only their actions). */
    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        Context app = RuntimeEnvironment.getApplication();
        List<IntentFilter> declared = app == null ? null : Shadows.shadowOf(app.getPackageManager())
                .getIntentFiltersForReceiver(new ComponentName(app, receiver.getClass()));
        if (declared == null || declared.isEmpty()) {
            return super.registerReceiver(receiver, filter, flags);
        }
        for (IntentFilter f : declared) {
            super.registerReceiver(receiver, f, flags);
        }
        return null;
    }

    @Implementation
    @Override
    protected ComponentName startService(final Intent service) {
        ComponentName recorded = super.startService(service);
        final ComponentName component = resolve(service);
        if (component == null) {
            return recorded;
        }
        post(new Runnable() {
            public void run() {
                ServiceController<? extends Service> controller = running(component);
                sLastStartId.put(component.getClassName(), ++sStartId);
                controller.withIntent(service).startCommand(0, sStartId);
            }
        });
        return component;
    }

    @Implementation
    @Override
    protected boolean bindService(final Intent service, final ServiceConnection connection, int flags) {
        final ComponentName component = resolve(service);
        if (component == null) {
            return super.bindService(service, connection, flags);
        }
        validateServiceIntent(service);
        post(new Runnable() {
            public void run() {
                IBinder binder = running(component).get().onBind(service);
                sBound.put(connection, component.getClassName());
                connection.onServiceConnected(component, binder == null ? null : new FromUi(binder));
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        sBound.remove(connection);
        super.unbindService(connection);
    }

    /** Runs a call as it arrives from the UI process. */
    public static <T> T asUi(Callable<T> call) {
        CallingIdentity engine = ShadowBinder.setCallingIdentityForCurrentThread(
                CallingIdentity.newBuilder().setPid(UI_PID).setUid(Process.myUid()).build());
        try {
            return call.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(engine);
        }
    }

    /** The running instance of one of the app's services, created as Android creates it. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Service> T service(Class<T> type) {
        return (T) running(new ComponentName(RuntimeEnvironment.getApplication(), type)).get();
    }

    private static synchronized ServiceController<? extends Service> running(ComponentName component) {
        Context app = RuntimeEnvironment.getApplication();
        if (sApplication != app) {
            sRunning.clear();
            sBound.clear();
            sApplication = app;
        }
        ServiceController<? extends Service> controller = sRunning.get(component.getClassName());
        if (controller != null && stoppedBySelf(Shadows.shadowOf(controller.get()), sLastStartId.get(component.getClassName()))
                && !sBound.containsValue(component.getClassName())) {
            // Android destroys a service that stopped itself and is bound no more; the next start creates it anew
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sRunning.put(component.getClassName(), controller);
            controller.create();
        }
        return controller;
    }

    /** As Android stops a service: by stopSelf(), or by the id of its last start (Robolectric marks it stopped by any id). */
    private static boolean stoppedBySelf(ShadowService service, Integer lastStartId) {
        int id = Math.max(service.getStopSelfId(), service.getStopSelfResultId());
        return service.isStoppedBySelf() && (id == 0 || lastStartId != null && id == lastStartId);
    }

    private static ComponentName resolve(Intent service) {
        Context app = RuntimeEnvironment.getApplication();
        if (service.getComponent() != null) {
            return app.getPackageName().equals(service.getComponent().getPackageName()) ? service.getComponent() : null;
        }
        ResolveInfo info = app.getPackageManager().resolveService(service, 0);
        return info == null || !app.getPackageName().equals(info.serviceInfo.packageName) ? null
                : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    /**
     * As Android delivers service starts and binds: one at a time on the main thread, in the order they were sent,
     * each to the instance current when it is delivered. Robolectric's create, start and destroy run the main
     * looper's queued tasks, so a delivery that comes due inside another waits in the queue until that one ends.
     */
    private static void post(Runnable r) {
        synchronized (sDeliveries) {
            if (sDeliveriesApplication != RuntimeEnvironment.getApplication()) {
                sDeliveries.clear();
                sDeliveriesApplication = RuntimeEnvironment.getApplication();
            }
            sDeliveries.add(r);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (sDelivering) {
                    return;
                }
                sDelivering = true;
                try {
                    for (Runnable next; (next = nextDelivery()) != null;) {
                        next.run();
                    }
                } finally {
                    sDelivering = false;
                }
            }
        });
    }

    private static Runnable nextDelivery() {
        synchronized (sDeliveries) {
            return sDeliveries.poll();
        }
    }

    /** A service's binder as the UI process sees it: a remote object reached by transactions. */
    private static final class FromUi extends Binder {
        private final IBinder mService;

        FromUi(IBinder service) {
            mService = service;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        public String getInterfaceDescriptor() {
            try {
                return mService.getInterfaceDescriptor();
            } catch (RemoteException e) {
                return null;
            }
        }

        @Override
        protected boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) {
            return asUi(new Callable<Boolean>() {
                public Boolean call() throws RemoteException {
                    return mService.transact(code, data, reply, flags);
                }
            });
        }
    }
}
