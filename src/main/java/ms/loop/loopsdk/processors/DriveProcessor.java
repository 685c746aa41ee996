/*
 * Turns location-fix signals into stored Drive records and keeps one drive open at a time.
 * initialize loads the saved drives, registers the drive update output and the fix subscription,
 * and starts the location provider and motion tracking. Each fix either extends the open drive or
 * closes it out and starts a new one at the fix time. reset closes the open drive without sending
 * any signal.
 */
package ms.loop.loopsdk.processors;

import ms.loop.loopsdk.core.ISignalProcessor;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.core.LoopServiceManager;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.profile.Drive;
import ms.loop.loopsdk.profile.Drives;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.util.LoopDate;

public class DriveProcessor implements ISignalProcessor {

    private static final String TAG = DriveProcessor.class.getSimpleName();
    private static final String PROCESSOR_NAME = "device.processor.drive";

    private Drives drives = null;
    /**
     * The drive that receives fixes; it is null before the first fix and again after reset.
     */
    private Drive activeDrive = null;

    /**
     * Compared with getSignatureWithoutMethod, so it omits the method that the registration
     * pattern matches with a trailing |*.
     */
    public static final String LOCATION_FIX_SIGNAL_SIGNATURE = "/loop/runtime|/location/fix";

    @Override
    public void initialize() {
        drives = Drives.createAndLoad(Drives.class, Drive.class);
        activeDrive = null;

        SignalConfig.add(PROCESSOR_NAME, "/loop/inference", "/trip/drive/update", "device.processor", 20);

        // The provider is started only while its providerStarted flag is false, so several
        // processors initializing do not start it twice.
        if (LoopLocationProvider.providerStarted == false) {
            LoopServiceManager.startLocationProvider(20);
        }

        LoopSDK.registerSignalProcessor(PROCESSOR_NAME, "/loop/runtime|/location/fix|*", this);
        LoopLocationProvider.setMotionTracking(true);
        Logger.log(TAG, Logger.INFO, "initialized");
    }

    @Override
    public void processSignal(Signal signal) {
        String signalSignature = signal.getSignatureWithoutMethod();

        switch (signalSignature) {
            case LOCATION_FIX_SIGNAL_SIGNATURE:
                activeDrive = getActiveDrive(signal);

                if (activeDrive != null) {
                    activeDrive.processFixSignal(signal);
                }
            break;
            default:
                Logger.log(TAG, Logger.WARNING, "DriveProcessor received unused signal: " + signal.getSignature());
        }
    }

    @Override
    public void reset() {
        if (activeDrive == null) return;

        // Unlike the rollover in getActiveDrive, this keeps a valid drive without calling
        // sendCreateSignal.
        if (activeDrive.isValid()) {
            activeDrive.updateLocale();
        } else {
            activeDrive.delete();
        }

        activeDrive = null;
    }

    private Drive getActiveDrive(Signal signal) {
        Drive drive = activeDrive;

        // After a restart or reset, the latest stored drive is resumed, so a recent fix continues
        // it.
        if (drive == null) {
            drive = drives.getMostRecentItem();
        }

        // The candidate is closed when the fix is not recent for it or it was completed by cutoff:
        // a valid drive is kept and announced, an invalid one is deleted, and a fresh drive is
        // then created below.
        if (drive != null && (drive.isRecent(signal) == false || drive.completedByCutoff == true)){
            if (drive.isValid()) {
                drive.updateLocale();
                drive.sendCreateSignal(); // send signal
            } else {
                drive.delete();
            }

            drive = null;
        }

        if (drive == null) {
            drive = createActiveDrive(signal);
        }

        return drive;
    }

    private Drive createActiveDrive(Signal signal) {
        Drive drive;

        drive = drives.createAndAddItem();
        // Start and end both take the fix's fixCreatedAt, giving a zero-length drive that is
        // persisted by update before the first processFixSignal call.
        drive.startedAt = LoopDate.parseDateFrom8601(signal.safeGetString("fixCreatedAt"));
        drive.endedAt = drive.startedAt;
        drive.update();

        return drive;
    }
}
