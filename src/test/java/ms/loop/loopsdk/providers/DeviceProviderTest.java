/*
 * Tests that device and power broadcasts become /device signals. setUp initializes the SDK and
 * starts the location and device providers. broadcast() sends an intent, idles the main looper so
 * the receiver runs, starts the service it requested, waits until a signal of the given name is
 * queued and returns the first one. Tests cover each action's signal name, the battery extras
 * copied into power signals, the delayed reboot after boot, and what happens after stop and with a
 * sticky headset state.
 */
package ms.loop.loopsdk.providers;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

import ms.loop.loopsdk.HostedTestCase;
import ms.loop.loopsdk.SdkHost;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.LoopServiceManager;
import ms.loop.loopsdk.signal.Signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device and power broadcasts become /device signals; the boot receiver sends a reboot. */
public class DeviceProviderTest extends HostedTestCase {

    @Before
    public void setUp() throws Exception {
        SdkHost.initialized();
        LoopSDK.startLocationProvider(20);
        LoopServiceManager.startDeviceProvider(20);
    }

    /** Sends the broadcast as Android does, starts the service the receiver asks for, and returns the signal it queued. */
    private static Signal broadcast(Intent intent, String signalName) throws Exception {
        SdkHost.app().sendBroadcast(intent);
        // Registered receivers run on the main looper, so it must be idled before the service the
        // receiver asked for can be started.
        shadowOf(Looper.getMainLooper()).idle();
        SdkHost.startRequestedService();
        // The signal name is the assertion message, so a failure shows which broadcast produced no
        // signal.
        assertTrue(signalName, SdkHost.waitFor(() -> !SdkHost.queued(signalName).isEmpty()));
        // Returns the first queued signal of that name, whose properties the power test checks.
        return SdkHost.queued(signalName).get(0);
    }


    @Test
    public void deviceBroadcastsBecomeDeviceSignals() throws Exception {
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF), "/device/sleep");
        broadcast(new Intent(Intent.ACTION_SCREEN_ON), "/device/wakeup");
        broadcast(new Intent(Intent.ACTION_USER_PRESENT), "/device/unlock");
        // The extras select the variant: airplane "state" true gives on, headset "state" 1 gives
        // connect, and the dock state picks car or undock.
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true), "/device/airplanemode/on");
        broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1), "/device/headset/connect");
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR), "/device/dock/car");
        broadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED), DeviceProvider.SIGNAL_DOCK_UNDOCK);
        broadcast(new Intent(Intent.ACTION_SHUTDOWN), "/device/shutdown");
        broadcast(new Intent(Intent.ACTION_REBOOT), "/device/reboot");
    }

    @Test
    public void powerBroadcastsCarryTheBatterySnapshot() throws Exception {
        broadcast(new Intent(Intent.ACTION_POWER_CONNECTED), "/device/power/connect");
        broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED), "/device/power/disconnect");
        // A battery-low broadcast at level 15 of scale 100, temperature 310 and discharging
        // status, with no plug extra.
        Signal low = broadcast(new Intent(Intent.ACTION_BATTERY_LOW).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 310)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING), "/device/power/battery/low");
        assertEquals(15, (int) low.getInt("batteryLevel"));
        // The battery extras land as batteryLevel, batteryMaximum (from the scale),
        // batteryTemperature and status, with their values unchanged.
        assertEquals(100, (int) low.getInt("batteryMaximum"));
        assertEquals(310, (int) low.getInt("batteryTemperature"));
        assertEquals(BatteryManager.BATTERY_STATUS_DISCHARGING, (int) low.getInt("status"));
        // With no EXTRA_PLUGGED in the intent, the signal has no chargePlug property at all.
        assertTrue(!low.hasProperty("chargePlug"));
        Signal ok = broadcast(new Intent(Intent.ACTION_BATTERY_OKAY).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB), "/device/power/battery/ok");
        // When the plug extra is present, it is copied into chargePlug unchanged.
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, (int) ok.getInt("chargePlug"));
    }

    @Test
    public void bootCompletedSendsBootAndTenMinutesLaterAReboot() throws Exception {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), "/device/boot");
        // The boot signal is queued at once, but the reboot is not yet.
        assertTrue(SdkHost.queued("/device/reboot").isEmpty());
        // Advancing the main looper's clock by ten minutes runs the delayed step that queues the
        // reboot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(SdkHost.waitFor(() -> !SdkHost.queued("/device/reboot").isEmpty()));
    }

    @Test
    public void afterStopNothingArrivesAndTheInitialStickyHeadsetStateIsNoEvent() throws Exception {
        // After stop, broadcasts reach no receiver that starts a service, so getNextStartedService
        // returns null.
        LoopServiceManager.stop();
        SdkHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        SdkHost.app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(SdkHost.app()).getNextStartedService());

        // The sticky headset broadcast is sent before the provider registers again, so it arrives
        // only at registration.
        SdkHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        LoopServiceManager.startDeviceProvider(20);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(SdkHost.app()).getNextStartedService();
        // The receiver gets the sticky state on registering, and passes it on with no action.
        assertNull(started.getStringExtra("action"));
    }
}
