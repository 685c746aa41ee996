/*
 * Turns Android system broadcasts about the screen, unlock, boot, shutdown, headset, airplane
 * mode, dock, power and battery into signals handed to the SDK. start registers two shared static
 * receivers on the application context and stop unregisters them, with listenerStarted keeping the
 * two calls paired. Each receiver maps the broadcast action to a short action string and hands it
 * to its own IntentService through startWakefulService, so a wake lock covers the work. The
 * services build a Signal from that string, add battery readings for battery broadcasts, attach
 * location, pass the signal on and then release the wake lock.
 */
package ms.loop.loopsdk.providers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.LoopServiceManager;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;

public class DeviceProvider extends LoopServiceProvider
{
    private static final String TAG             = DeviceProvider.class.getSimpleName();
    /**
     * Battery extras copied from a battery low or okay broadcast into the service intent; the
     * service later reads the same five keys back.
     */
    private static final String[] POWER_EXTRA_KEYS =
            {
                    BatteryManager.EXTRA_LEVEL,
                    BatteryManager.EXTRA_SCALE,
                    BatteryManager.EXTRA_TEMPERATURE,
                    BatteryManager.EXTRA_STATUS,
                    BatteryManager.EXTRA_PLUGGED
            };
    
    /**
     * Public signal names; their suffixes match the action strings the receivers produce, such as
     * "sleep" for ACTION_SCREEN_OFF or "battery/low" under "/device/power".
     */
    public static final String SIGNAL_DEVICE_SLEEP           = "/device/sleep";
    public static final String SIGNAL_DEVICE_WAKEUP          = "/device/wakeup";
    public static final String SIGNAL_DEVICE_UNLOCK          = "/device/unlock";
    public static final String SIGNAL_DEVICE_BOOT            = "/device/boot";
    public static final String SIGNAL_DEVICE_REBOOT          = "/device/reboot";
    public static final String SIGNAL_DEVICE_SHUTDOWN        = "/device/shutdown";
    public static final String SIGNAL_HEADSET_CONNECT        = "/device/headset/connect";
    public static final String SIGNAL_HEADSET_DISCONNECT     = "/device/headset/disconnect";
    public static final String SIGNAL_AIRPLANEMODE_ON        = "/device/airplanemode/on";
    public static final String SIGNAL_AIRPLANEMODE_OFF       = "/device/airplanemode/off";
    public static final String SIGNAL_DOCK_CAR               = "/device/dock/car";
    public static final String SIGNAL_DOCK_DESK              = "/device/dock/desk";
    public static final String SIGNAL_DOCK_UNDOCK            = "/device/dock/undock";
    public static final String SIGNAL_POWER_CONNECT          = "/device/power/connect";
    public static final String SIGNAL_POWER_DICONNECT        = "/device/power/disconnect";
    public static final String SIGNAL_BATTERY_LOW            = "/device/power/battery/low";
    public static final String SIGNAL_BATTERY_OK             = "/device/power/battery/ok";

    
    // device.provider
    private static final String METHOD          = "device.provider";
    
    // listeners
    private static PowerConnectionReceiver powerConnectionReceiver = new PowerConnectionReceiver();
    /**
     * Single shared instances, so stop unregisters the very objects start registered;
     * unregisterReceiver matches receivers by instance.
     */
    private static DeviceListener deviceListener = new DeviceListener();

    /**
     * Records the type passed to start; it stays -1 until start runs.
     */
    private static int sendMode = -1;
    /**
     * True between a successful start and the next stop; it guards against double registration and
     * against unregistering receivers that were never registered.
     */
    public  static boolean listenerStarted = false;

    /// METHODS ... ///


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Name:        Start
    //
    // Description: Start up the device listener
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static void start(int type)
    {
        // A second start without a stop only logs a warning and keeps the first type and
        // registrations.
        if (listenerStarted)
        {
            Logger.log(TAG, Logger.WARNING, TAG + " already started");
            return;
        }

        // The flag is set before any receiver is registered, so the state counts as started from
        // this point on.
        sendMode = type;
        listenerStarted = true;

        //
        // add filters for main device listener
        //
        IntentFilter filter = new IntentFilter();

        // Each action added here needs a case in DeviceListener.onReceive, or it reaches the
        // default branch and yields no signal.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(Intent.ACTION_REBOOT);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_DOCK_EVENT);
        filter.addAction(Intent.ACTION_SHUTDOWN);

        // Registers against the application context, so the receiver is not tied to any activity's
        // lifetime.
        LoopSDK.applicationContext.registerReceiver(deviceListener, filter);

        //
        // start the power connection receiver
        //
        powerConnectionReceiver.start();

        //
        // add configuration
        //
        SignalConfig.add(TAG, "/device/*", "*", type);

        // now we're started
        Logger.log(TAG, Logger.INFO, "started");

    }   // Start


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Name:        Stop
    //
    // Description: Stop listener
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static void stop()
    {
        if (listenerStarted)
        {
            // Both receivers are unregistered together, matching the pair registered in start;
            // stop still logs "stopped" when nothing was running.
            LoopSDK.applicationContext.unregisterReceiver(deviceListener);
            powerConnectionReceiver.stop();
            listenerStarted = false;
        }

        // log
        Logger.log(TAG, Logger.INFO, "stopped");

    }   // Stop


    /// INNER CLASSES ... ///


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Name:        DeviceListener
    //
    // Description: Listen for device state changes
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static class DeviceListener extends WakefulBroadcastReceiver
    {
        /**
         * Switching on a String needs a non-null action. Any branch that leaves action null still
         * starts the service, which then skips signal creation but releases the wake lock.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = null;

            switch (intent.getAction())
            {
                case Intent.ACTION_SCREEN_ON:
                    action = "wakeup";
                    break;

                case Intent.ACTION_SCREEN_OFF:
                    action = "sleep";
                    break;

                case Intent.ACTION_USER_PRESENT:
                    action = "unlock";
                    break;

                case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                    // A missing "state" extra reads as false, so the result is "airplanemode/off".
                    boolean state = intent.getBooleanExtra("state", false);
                    if ( state )
                        action = "airplanemode/on";
                    else
                        action = "airplanemode/off";
                    break;

                case Intent.ACTION_REBOOT:
                    action = "reboot";
                    break;

                case Intent.ACTION_BOOT_COMPLETED:
                    action = "boot";
                    break;

                case Intent.ACTION_SHUTDOWN:
                    action = "shutdown";
                    break;

                case Intent.ACTION_HEADSET_PLUG:
                    if (intent.hasExtra("state"))
                    {
                        // The headset broadcast is sticky, so registering delivers the last known
                        // plug state at once; skipping that initial delivery avoids a connect or
                        // disconnect signal at start.
                        if (!isInitialStickyBroadcast())
                        {
                            // Only states 0 and 1 are mapped; any other value leaves action null,
                            // and no signal is sent.
                            if (intent.getIntExtra("state", 0) == 0)
                            {
                                action = "headset/disconnect";
                            }
                            if (intent.getIntExtra("state", 0) == 1)
                            {
                                action = "headset/connect";
                            }
                        }
                    }
                    break;

                case Intent.ACTION_DOCK_EVENT:
                    if (intent.hasExtra(Intent.EXTRA_DOCK_STATE))
                    {
                        // The -1 default matches none of the dock states, so an unknown state
                        // leaves action null.
                        int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
                        if ( dockState == Intent.EXTRA_DOCK_STATE_CAR )
                            action = "dock/car";
                        // Desk, low-end desk and high-end desk docks all report as "dock/desk".
                        if ( dockState == Intent.EXTRA_DOCK_STATE_DESK )
                            action = "dock/desk";
                        if ( dockState == Intent.EXTRA_DOCK_STATE_LE_DESK )
                            action = "dock/desk";
                        if ( dockState == Intent.EXTRA_DOCK_STATE_HE_DESK )
                            action = "dock/desk";
                        if ( dockState == Intent.EXTRA_DOCK_STATE_UNDOCKED )
                            action = "dock/undock";
                    }
                    break;

                default:
                    // Unexpected actions are logged at ERROR and forwarded with a null action.
                    Logger.log(TAG, Logger.ERROR, "invalid intent: "+intent.getAction());
                    break;
            }

            //
            // Pass work to an intent service
            //
            Intent newIntent =  new Intent(context, DeviceListenerService.class);
            // The action string travels to the service as an intent extra; a null value arrives
            // there as null.
            newIntent.putExtra("action", action);
            // Acquires a wake lock that lasts until DeviceListenerService calls
            // completeWakefulIntent on this intent.
            startWakefulService(context, newIntent);

        }   // onReceive
    }   // DeviceListener


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Name:        DeviceListenerService
    //
    // Description: Do work on an intent service
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static class DeviceListenerService extends IntentService
    {
        public DeviceListenerService()
        {
            // The name is passed to IntentService, which uses it for its worker thread.
            super("DeviceListenerService");
        }

        /**
         * Runs on the IntentService worker thread, one intent at a time, so slow signal processing
         * does not block the receiver.
         */
        @Override
        protected void onHandleIntent(Intent intent)
        {
            //
            // get the signal
            //
            String action = intent.getStringExtra("action");

            //
            // send it through the LoopSDK
            //
            if (!TextUtils.isEmpty(action))
            {
                Signal signal = new Signal();
                // The category is always "/device"; the action supplies the rest, for example
                // "headset/connect".
                signal.initialize("/device", action, "device.provider");
                signal.addLocation();
                // Device signals go through LoopSDK.processSignal, while power signals below use
                // LoopServiceManager.processSignal.
                LoopSDK.processSignal(signal);
            }

            //
            // release the wake lock
            //
            DeviceListener.completeWakefulIntent(intent);

        }   // onHandleIntent
    }   // DeviceListenerService


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Name:        PowerConnectionReceiver
    //
    // Description: Listen for power connection states and battery life state
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public static class PowerConnectionReceiver extends WakefulBroadcastReceiver
    {
        //
        // constants
        //
        private static final String TAG = PowerConnectionReceiver.class.getSimpleName();


        //
        // methods
        //
        
        ////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Name:        Start
        //
        // Description: Start the receiver
        //
        ////////////////////////////////////////////////////////////////////////////////////////////
        public void start()
        {
            // Receives only power connect, power disconnect, battery low and battery okay
            // broadcasts; it is registered on its own filter, separate from DeviceListener.
            IntentFilter ifilter = new IntentFilter();

            ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
            ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            ifilter.addAction(Intent.ACTION_BATTERY_LOW);
            ifilter.addAction(Intent.ACTION_BATTERY_OKAY);

            // Registers this instance, so stop must be called on the same object; DeviceProvider
            // calls it only through its shared static field.
            LoopSDK.applicationContext.registerReceiver(this, ifilter);

            Logger.log(TAG, Logger.INFO, "started");

        }   // Start


        ////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Name:        Stop
        //
        // Description: Stop the receiver
        //
        ////////////////////////////////////////////////////////////////////////////////////////////
        public void stop()
        {
            // Not guarded here; DeviceProvider.stop calls it only while listenerStarted is true.
            LoopSDK.applicationContext.unregisterReceiver(this);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Name:        onReceive
        //
        // Description: Called when a broadcast receiver matches the system broadcast
        //
        ////////////////////////////////////////////////////////////////////////////////////////////
        public void onReceive(Context context, Intent intent)
        {
            // Starts empty rather than null, so an unmatched action yields an empty string that
            // the service drops through TextUtils.isEmpty.
            String action = "";

            //
            // filter for status
            //
            switch (intent.getAction())
            {
                case Intent.ACTION_POWER_CONNECTED:
                    action = "connect";
                    break;

                case Intent.ACTION_POWER_DISCONNECTED:
                    action = "disconnect";
                    break;

                case Intent.ACTION_BATTERY_LOW:
                    action = "battery/low";
                    break;

                case Intent.ACTION_BATTERY_OKAY:
                    action = "battery/ok";
                    break;
            }

            //
            // Pass work to an intent service
            //
            Intent newIntent =  new Intent(context, PowerConnectionService.class);
            newIntent.putExtra("action", action);

            // if we got an update on the battery life signal, grab a battery snapshot
            if (action.equals("battery/low") || action.equals("battery/ok"))
            {
                // Copies only the keys present in the broadcast; -1 marks a missing key, so a
                // stored value of -1 would be dropped too.
                for (String key : POWER_EXTRA_KEYS)
                {
                    int value = intent.getIntExtra(key, -1);
                    if (value != -1)
                        newIntent.putExtra(key, value);
                }
            }

            // The wake lock taken here is released by PowerConnectionService once it has handled
            // this intent.
            startWakefulService(context, newIntent);

        }   // onReceive


        //
        // inner classes
        //

        ////////////////////////////////////////////////////////////////////////////////////////////
        //
        // Name:        PowerConnectionService
        //
        // Description: Do work on an intent service
        //
        ////////////////////////////////////////////////////////////////////////////////////////////
        public static class PowerConnectionService extends IntentService
        {
            public PowerConnectionService()
            {
                // The name is passed to IntentService, which uses it for its worker thread.
                super("PowerConnectionService");
            }

            /**
             * Runs on the worker thread; an empty action skips signal creation, but the wake lock
             * is still released at the end.
             */
            @Override
            protected void onHandleIntent(Intent intent)
            {
                //
                // get the signal
                //
                String action = intent.getStringExtra("action");

                //
                // send it through the service manager
                //
                if (!TextUtils.isEmpty(action))
                {
                    Signal signal = new Signal();
                    // Power signals use the "/device/power" category with actions such as
                    // "connect" or "battery/ok".
                    signal.initialize("/device/power", action, "device.provider");

                    // Battery readings are added only for battery low and okay, the same two
                    // actions for which the receiver copied them.
                    if ( action.equals("battery/low") || action.equals("battery/ok") )
                    {
                        // get battery values
                        if (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) != -1)
                            signal.put("batteryLevel",
                                    intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
                        // Each reading is stored under its own signal key, for example EXTRA_SCALE
                        // becomes "batteryMaximum"; a value of -1 means the key was absent and is
                        // left out.
                        if (intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) != -1)
                            signal.put("batteryMaximum",
                                    intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
                        if (intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) != -1)
                            signal.put("batteryTemperature",
                                    intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
                        if (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) != -1)
                            signal.put("status",
                                    intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
                        if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) != -1)
                            signal.put("chargePlug",
                                    intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
                    }
                    // Location is attached after the battery values and before the signal is
                    // passed on.
                    signal.addLocation();
                    LoopServiceManager.processSignal(signal);
                }

                //
                // release the wake lock
                //
                PowerConnectionReceiver.completeWakefulIntent(intent);

            }   // onHandleIntent

        }   // PowerConnectionService
    }   // PowerConnectionReceiver

}   // DeviceProvider
