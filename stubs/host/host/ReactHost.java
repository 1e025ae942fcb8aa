// Stand-in for the React Native host app, which can't run here: its JavaScript side is a CatalystInstance
// whose device event emitter records every event that native code emits, and Android's part is to
// start, command and stop the services that the app starts, and to list the running ones.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

public class ReactHost {
    /** Each event that reached JavaScript: its name, then its data. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final ReactQueueConfigurationImpl queues = ReactQueueConfigurationImpl.create(
            ReactQueueConfigurationSpec.createDefault(), e -> { throw new RuntimeException(e); });
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    public ReactHost() {
        Object emitter = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DeviceEventManagerModule.RCTDeviceEventEmitter.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("emit")) {
                        // Events are only recorded. No JavaScript listener ever sees them.
                        events.add(args);
                    }
                    return null;
                });
        CatalystInstance catalyst = (CatalystInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CatalystInstance.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReactQueueConfiguration": return queues;
                        case "getJSModule": return emitter;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "ReactHost";
                        // Every other call does nothing and gives false or null, unlike a real
                        // CatalystInstance, which passes work to JavaScript.
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        context.initializeWithInstance(catalyst);
    }

    /** The modules that the package creates, by name, as the host registers them. */
    public Map<String, NativeModule> modules(ReactPackage reactPackage) {
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        for (NativeModule module : reactPackage.createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        return modules;
    }

    /** The data of each event of that name, in order. */
    public List<Object> data(String name) {
        List<Object> found = new ArrayList<>();
        for (Object[] event : events) {
            if (name.equals(event[0])) {
                found.add(event[1]);
            }
        }
        return found;
    }

    /**
     * Does Android's part, then runs the main looper: each service intent that the app started is
     * delivered to its service (created on the first one), a service that stopped itself is
     * destroyed, and the foreground services are the running ones that ActivityManager lists.
     */
    public void runServices() throws ClassNotFoundException {
        // Started services run only when a test calls this, unlike Android, which delivers each
        // start itself.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
            idle();
            services.values().removeIf(this::destroyIfStopped);
        }
        idle();
        services.values().removeIf(this::destroyIfStopped);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
            ShadowService shadow = shadowOf(entry.getValue().get());
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), entry.getKey());
            info.foreground = shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
            running.add(info);
        }
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(running);
    }

    private boolean destroyIfStopped(ServiceController<? extends Service> controller) {
        if (!shadowOf(controller.get()).isStoppedBySelf()) {
            return false;
        }
        controller.destroy();
        return true;
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Ends the app: its services are destroyed and its queues stop. */
    public void destroy() {
        services.values().forEach(ServiceController::destroy);
        queues.destroy();
    }
}
