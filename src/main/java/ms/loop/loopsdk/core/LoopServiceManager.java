/*
 * Android service that also holds static registries of named signal processors and listeners, each
 * kept under a path pattern. Every signal goes through processSignal. That method looks up the
 * signal's send mode, then sends it, queues it or drops it. If it is not dropped, it hands the
 * signal to each processor, then to each listener, whose registered path matches the signal's
 * signature. onStartCommand records the running instance, schedules the daily sync alarm and the
 * sync executor, and then tells LoopSDK it is initialised. stop() halts the providers, resets the
 * processors and empties both registries. StartupReceiver reacts to device boot by posting a
 * delayed reboot signal.
 */
package ms.loop.loopsdk.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.providers.DeviceProvider;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.signal.SyncAlarmBroadcastReceiver;
import ms.loop.loopsdk.signal.SyncScheduleExecutorService;
import ms.loop.loopsdk.util.LoopCallbackHolder;
import ms.loop.loopsdk.util.LoopDate;

public class LoopServiceManager extends Service {

    private static final String TAG = LoopServiceManager.class.getSimpleName();
    /**
     * Keyed by the registered path pattern, not by signature. A list never holds two holders with
     * the same name, because registering a name that is already present replaces that entry
     * instead of adding one.
     */
    private static final Map<String, List<NamedLoopCallbackHolder<ISignalProcessor>>> signalProcessors = new HashMap<>();
    private static final Map<String, List<NamedLoopCallbackHolder<ISignalListener>>> signalListeners = new HashMap<>();
    /**
     * Set by onStartCommand and cleared by onDestroy. Being static, it can be queried without a
     * reference to the service.
     */
    private static boolean started = false;
    private static LoopServiceManager loopServiceManager;

    /**
     * Ties a callback to a name so that re-registering the name on a path replaces the old entry
     * and removal can target it by name.
     */
    private static class NamedLoopCallbackHolder<TCallback> extends LoopCallbackHolder<TCallback> {
        public final String name;

        public NamedLoopCallbackHolder(String name, TCallback callback, @Nullable Looper callbackLooper) {
            super(callback, callbackLooper);
            this.name = name;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is only ever started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public int onStartCommand(Intent intent, int flags, int startid) {
        started = true;
        loopServiceManager = this;

        // Sync scheduling is set up before LoopSDK.onInitialized runs, so the SDK is notified only
        // after both are in place.
        SyncAlarmBroadcastReceiver.setAlarmDailySync(LoopSDK.applicationContext);
        SyncScheduleExecutorService.startScheduledExecuteService();

        LoopSDK.onInitialized();

        // START_STICKY lets the system recreate the service after it is killed, which runs this
        // method again and re-schedules sync.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        started = false;
        loopServiceManager = null;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void startLocationProvider(int mask) {
        LoopLocationProvider.start(mask);
    }

    public static void startDeviceProvider(int mask) {
        DeviceProvider.start(mask);
    }

    /**
     * Returns null before the first onStartCommand and after onDestroy.
     */
    public static LoopServiceManager getInstance() {return loopServiceManager;}

    /**
     * Only processors get reset(); listeners are dropped without any callback. Both registries are
     * emptied, so every callback must register again afterwards.
     */
    public static void stop() {
        LoopLocationProvider.stop();
        DeviceProvider.stop();

        //clean up
        for (List<NamedLoopCallbackHolder<ISignalProcessor>> processorConfigs : signalProcessors.values()) {
            for (NamedLoopCallbackHolder<ISignalProcessor> config : processorConfigs) {
                config.callback.reset();
            }
        }
        signalProcessors.clear();
        signalListeners.clear();
    }


    public static void processSignal(final Signal signal) {

        final String signature = signal.getSignature();
        // The mode is the most significant one configured for this signature. At -1 the method
        // returns before any callback runs. At 30 or more the signal is sent, and from 20 to 29 it
        // is queued. For example, 25 queues the signal and then dispatches it, while 10 neither
        // sends nor queues but still dispatches.
        final int sendMode = SignalConfig.getMostSignificantSendMode(signature);
        Logger.log(TAG, Logger.INFO, signal.getSignatureWithoutMethod() + " (" + sendMode + ")");

        // drop on -1, send if sendMode is at least immediate, queue if it is queue
        if(sendMode == -1)
            return;
        else if(sendMode >= 30)
            signal.send();
        else if(sendMode >= 20)
            signal.insertToQueue();

        // SIGNAL PROCESSOR
        List<String> processorPaths = getMatchingProcessorPaths(signal.getSignature());
        for (String path : processorPaths) {
            // The path comes from this map's own key set, so the lookup finds a list. That list
            // may be empty after removals.
            List<NamedLoopCallbackHolder<ISignalProcessor>> configs = signalProcessors.get(path);
            for (final NamedLoopCallbackHolder<ISignalProcessor> config : configs) {
                // Each call is wrapped so the holder's execute decides where it runs, using the
                // looper given at registration, which may be null.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        config.callback.processSignal(signal);
                    }
                };
                // A processor registered under several paths that all match receives the same
                // signal once per path.
                config.execute(runnable);
            }
        }

        // SIGNAL LISTENER
        List<String> listenersPaths = getMatchingListenersPaths(signal.getSignature());
        // Listeners are handed the signal only after every matching processor has been handed it.
        for (String path : listenersPaths) {
            List<NamedLoopCallbackHolder<ISignalListener>> configs = signalListeners.get(path);
            for (final NamedLoopCallbackHolder<ISignalListener> config : configs) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        config.callback.onSignal(signal);
                    }
                };
                config.execute(runnable);
            }
        }
    }

    private static List<String> getMatchingProcessorPaths(String fullSignature) {
        List<String> paths = new ArrayList<>();
        // A null or empty signature matches no path, so no callback runs.
        if (TextUtils.isEmpty(fullSignature)) {
            return paths;
        }

        for(String path : signalProcessors.keySet()) {
            // Every registered key is tested against the signature, so the cost grows with the
            // number of paths. What counts as a match is decided by Signal.isPathMatch.
            if (Signal.isPathMatch(fullSignature, path)) {
                paths.add(path);
            }
        }
        return paths;
    }

    private static List<String> getMatchingListenersPaths(String fullSignature) {
        List<String> paths = new ArrayList<>();
        if (TextUtils.isEmpty(fullSignature)) {
            return paths;
        }

        for(String path: signalListeners.keySet()) {
            if (Signal.isPathMatch(fullSignature, path)) {
                paths.add(path);
            }
        }
        return paths;
    }

    public static void registerSignalListener(String name, String[] paths, ISignalListener listener, Looper callbackLooper) {
        // Invalid arguments are ignored silently, with no error reported.
        if (TextUtils.isEmpty(name) || paths == null || paths.length == 0 || listener == null) {
            return;
        }
        for (String path : paths) {
            // Empty entries are skipped while the rest of the paths still register.
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            List<NamedLoopCallbackHolder<ISignalListener>> configs;
            if (signalListeners.containsKey(path)) {
                configs = signalListeners.get(path);
            } else {
                configs = new ArrayList<>();
                signalListeners.put(path, configs);
            }
            // Example: registering "a" on ["/x","/y"] and then again on ["/x"] replaces only the
            // /x entry. The /y entry keeps the earlier listener and looper.
            NamedLoopCallbackHolder<ISignalListener> newConfig = new NamedLoopCallbackHolder<>(name, listener, callbackLooper);
            boolean updated = false;
            for (int i = 0; i < configs.size(); ++i) {
                if (configs.get(i).name.equals(name)) {
                    configs.set(i, newConfig);
                    updated = true;
                }
            }
            if (!updated) {
                configs.add(newConfig);
            }
        }
    }

    public static void removeSignalListener(String name, String path) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(path)) {
            return;
        }
        // The list is rebuilt without any holder of that name. The path key stays even when the
        // list ends up empty, so the path still matches but dispatches nothing.
        List<NamedLoopCallbackHolder<ISignalListener>> newConfigs = new ArrayList<>();
        List<NamedLoopCallbackHolder<ISignalListener>> configs = signalListeners.get(path);
        // An unknown path leaves the registry unchanged.
        if (configs != null) {
            for (NamedLoopCallbackHolder<ISignalListener> config : configs) {
                if (TextUtils.equals(config.name, name) == false) {
                    newConfigs.add(config);
                }
                Logger.log(TAG, Logger.INFO, "delete signalProcessor: " + name + " for path: " + path);
            }
            signalListeners.put(path, newConfigs);
        }
    }

    /**
     * Same replace-by-name rules as registerSignalListener. Unlike listeners, processors also get
     * reset() on stop().
     */
    public static void registerSignalProcessor(String name, String[] paths, ISignalProcessor processor, Looper callbackLooper) {
        if (TextUtils.isEmpty(name) || paths == null || paths.length == 0 || processor == null) {
            return;
        }
        for (String path: paths) {
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            List<NamedLoopCallbackHolder<ISignalProcessor>> configs;
            if (signalProcessors.containsKey(path)) {
                configs = signalProcessors.get(path);
            } else {
                configs = new ArrayList<>();
                signalProcessors.put(path, configs);
            }
            NamedLoopCallbackHolder<ISignalProcessor> newConfig = new NamedLoopCallbackHolder<>(name, processor, callbackLooper);
            boolean updated = false;
            for (int i = 0; i < configs.size(); ++i) {
                if (configs.get(i).name.equals(name)) {
                    configs.set(i, newConfig);
                    updated = true;
                }
            }
            if (!updated) {
                configs.add(newConfig);
            }
        }
    }

    public static void removeSignalProcessor(String name, String path) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(path)) {
            return;
        }
        List<NamedLoopCallbackHolder<ISignalProcessor>> newConfigs = new ArrayList<>();
        List<NamedLoopCallbackHolder<ISignalProcessor>> configs = signalProcessors.get(path);
        if (configs != null) {
            for (NamedLoopCallbackHolder<ISignalProcessor> config : configs) {
                if (TextUtils.equals(config.name, name) == false) {
                    newConfigs.add(config);
                }
                Logger.log(TAG, Logger.INFO, "delete signalProcessor: " + name + " for path: " + path);
            }
            signalProcessors.put(path, newConfigs);
        }
    }

    public static class StartupReceiver extends WakefulBroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Every other action delivered to this receiver is ignored.
            if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                Logger.log(TAG, Logger.INFO, "force loop service manager to restart");

                // Handler() binds to the looper of the calling thread, which is the receiver's
                // thread here.
                Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Signal signal = new Signal();
                        signal.initialize("/device/reboot", "device.listener");
                        signal.createdAt = LoopDate.getCurrentDateString();
                        LoopSDK.processSignal(signal);
                    }
                };
                // 10 * 60 * 1000 = 600000 ms, so ten minutes after boot a "/device/reboot" signal
                // is built, timestamped and passed to LoopSDK.processSignal.
                handler.postDelayed(runnable, 10 * 60 * 1000);
            }
        }

    }

}
