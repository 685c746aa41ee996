/*
 * Static entry point that initializes the SDK and keeps the app, user, device and client
 * identifiers in static fields mirrored into State. It passes results to the host application's
 * ILoopSDKCallback. Initialization validates the credentials and restores stored ids, then
 * registers and/or logs in on a background thread before completeInitialization starts the
 * LoopServiceManager service and marks the SDK initialized. Pending signals upload in chained
 * batches whose size can be halved and reset. deleteUser wipes the server account and then all
 * local state.
 */
package ms.loop.loopsdk.core;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ms.loop.loopsdk.api.LoopApiHelper;
import ms.loop.loopsdk.logging.Logger;
import ms.loop.loopsdk.logging.Loggly;
import ms.loop.loopsdk.processors.DriveProcessor;
import ms.loop.loopsdk.processors.KnownLocationProcessor;
import ms.loop.loopsdk.processors.TripProcessor;
import ms.loop.loopsdk.profile.Drive;
import ms.loop.loopsdk.profile.Drives;
import ms.loop.loopsdk.profile.KnownLocation;
import ms.loop.loopsdk.profile.Locations;
import ms.loop.loopsdk.profile.LoopTestItem;
import ms.loop.loopsdk.profile.LoopTestList;
import ms.loop.loopsdk.profile.PointsOfInterest;
import ms.loop.loopsdk.profile.Profile;
import ms.loop.loopsdk.profile.Trip;
import ms.loop.loopsdk.profile.Trips;
import ms.loop.loopsdk.providers.LoopLocationProvider;
import ms.loop.loopsdk.signal.Signal;
import ms.loop.loopsdk.signal.SignalConfig;
import ms.loop.loopsdk.signal.SyncAlarmBroadcastReceiver;
import ms.loop.loopsdk.util.LoopError;
import ms.loop.loopsdk.util.State;

public class LoopSDK {

	/**
	 * Log TAG for the LoopSDK parent class
	 */
	private static final String TAG = LoopSDK.class.getSimpleName();
	/**
	 * Set from the context passed to initialize when it implements ILoopSDKCallback and null
	 * otherwise; every notifier below checks for null before dispatching.
	 */
	private static ILoopSDKCallback applicationCallback = null;
	/**
	 * Becomes true only in completeInitialization, after login finishes on a background thread,
	 * and false again in unInitialize; initialize's re-entry guard and forceSync both read it.
	 */
	private static boolean isInitialized = false;
	/**
	 * Null until resetContextId assigns a random UUID string; deleteUser refreshes it before
	 * contacting the server.
	 */
	private static String contextId;
	/**
	 * Running totals across a chain of recursive sendSignalBatch calls, reset only when a chain
	 * starts, that is, while batching is false.
	 */
	private static int signalsSentInCurrentSync = 0;
	private static int signalsDeletedInCurrentSync = 0;
	/**
	 * True while sendSignalBatch is chaining full batches, so the totals above keep accumulating
	 * instead of resetting.
	 */
	private static boolean batching = false;
	/**
	 * When true, initialize does not require the context to implement ILoopSDKCallback, and
	 * onInitialized starts location tracking, the profile loaders and the processors.
	 */
	private static boolean analyticsMode = false;
	/**
	 * State key that stays false until one test location signal has uploaded successfully during
	 * onInitialized in analytics mode.
	 */
	private static final String FIRST_RUN = "firstRun";

	/**
	 * Default batch size; reduceSignalBatchUploadSize halves signalBatchUploadSize from it and
	 * resetSignalBatchUploadSize restores it.
	 */
	public static int SIGNAL_BATCH_UPLOAD_SIZE = 25;
	public static int signalBatchUploadSize = SIGNAL_BATCH_UPLOAD_SIZE;

	/**
	 * Keys under which these values are persisted in State and read back by initialize and the
	 * getters.
	 */
	public static final String USER_ID = "userId";
	public static final String DEVICE_ID = "deviceId";
	public static final String CLIENT_ID = "clientId";
	public static final String USER_TOKEN = "userToken";
	public static String clientId;
	public static String userId;
	public static String deviceId;
	public static String appToken;
	public static String userToken;
	public static String appId;

	public static final String LOOP_SDK_NAMESPACE = "/loop/runtime";

	public static Context applicationContext = null;

	public static String loggingProvider = "loggly";
	public static String loggingToken;
	private static boolean loggingEnabled = false;

	/**
	 * Stores the given userId and deviceId, then initializes the SDK.
	 *
	 * @param applicationContext
	 * @param appId
	 * @param appToken
	 * @param userId
	 * @param deviceId
	 * @param analyticsMode
	 */
	public static void initialize(Context applicationContext, String appId, String appToken, String userId, String deviceId, Boolean analyticsMode) {
		// Empty ids are rejected before anything is stored, so a failed call leaves the previous
		// userId and deviceId in place.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId)) {
			Logger.log(TAG, Logger.ERROR, "Unable to initialize Loop SDK with an empty userId or deviceId.");
			throw new IllegalArgumentException("Unable to initialize Loop SDK with an empty userId or deviceId.");
		}
		else {
			LoopSDK.applicationContext = applicationContext;
			setUserId(userId);
			setDeviceId(deviceId);
			// With both ids now set, userLogIn skips registration: it only logs in if no user
			// token is stored, otherwise it completes directly.
			initialize(applicationContext, appId, appToken, analyticsMode);
		}
	}
	
	/**
	 * Stores the given userId and deviceId, then initializes the SDK with analytics mode off.
	 *
	 * @param applicationContext
	 * @param appId
	 * @param appToken
	 * @param userId
	 * @param deviceId
	 */
	public static void initialize(Context applicationContext, String appId, String appToken, String userId, String deviceId) {
		// Same check and storage as the overload above, but analytics mode is forced off, so the
		// context must implement ILoopSDKCallback.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId)) {
			Logger.log(TAG, Logger.ERROR, "Unable to initialize Loop SDK with an empty userId or deviceId.");
			throw new IllegalArgumentException("Unable to initialize Loop SDK with an empty userId or deviceId.");
		}
		else {
			LoopSDK.applicationContext = applicationContext;
			setUserId(userId);
			setDeviceId(deviceId);
			initialize(applicationContext, appId, appToken, false);
		}
	}
	
	/**
	 * Analytics mode off; userId and deviceId come from the static fields if already set,
	 * otherwise from State.
	 */
	public static void initialize(Context applicationContext, String appId, String appToken) {
		initialize(applicationContext, appId, appToken, false);
	}

	public static void initialize(Context applicationContext, String appId, String appToken, Boolean analyticsMode) {

		// Checked before the isInitialized guard, so empty credentials throw even on a repeated
		// call.
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appToken)) {
			Logger.log(TAG, Logger.ERROR, "Unable to initialize Loop SDK without a valid AppID and a valid AppToken.");
			throw new IllegalArgumentException("Unable to initialize Loop SDK without a valid AppID and a valid AppToken.");
		}

		// Only a completed initialization blocks re-entry; a second call made while the login
		// thread is still running passes this check.
		if (!isInitialized) {

			// Assigning the Boolean to a primitive field unboxes it, so a null analyticsMode
			// throws NullPointerException here.
			LoopSDK.analyticsMode  = analyticsMode;

			Logger.log(TAG, Logger.INFO, "initialized");
			LoopSDK.applicationContext = applicationContext;

			// Both configs are registered under TAG so unInitialize can remove them together with
			// SignalConfig.remove(TAG).
			SignalConfig.add(TAG, "/system", "/signal/upload","device.system",20);
			SignalConfig.add(TAG, "/system", "/test","device.test",20);

			// Preserve the appId and appToken
			LoopSDK.appId = appId;
			LoopSDK.appToken = appToken;

			// Ids already set by the other overloads or the setters take precedence; State
			// supplies them only when the fields are empty, as on a later app start.
			if (TextUtils.isEmpty(userId)) {
				userId = State.getString(LoopSDK.USER_ID);
			}
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = State.getString(LoopSDK.DEVICE_ID);
			}

			// Token and client id are always reloaded from State, overwriting whatever the fields
			// held.
			userToken = State.getString(LoopSDK.USER_TOKEN);
			clientId = State.getString(LoopSDK.CLIENT_ID);

			// With no stored client id, one is derived from the device and persisted through
			// setClientId.
			if (TextUtils.isEmpty(clientId)) {
				setClientId(createClientId());
			}

			// Outside analytics mode the context itself must be the callback; this throws after
			// appId, appToken and clientId have already been stored.
			if ((analyticsMode == false) && !(applicationContext instanceof ILoopSDKCallback)) {
				Logger.log(TAG, Logger.ERROR, "applicationContext passed to LoopSDK.initialize() doesn't point to an object that implements ILoopSDKCallback");
				throw new RuntimeException("applicationContext passed to LoopSDK.initialize() doesn't point to an object that implements ILoopSDKCallback");
			}
			if (applicationContext instanceof ILoopSDKCallback) {
				applicationCallback = (ILoopSDKCallback)applicationContext;
			}
			
			userLogIn();

		}
		else {
			Logger.log(TAG, Logger.WARNING, "initialize() called when already initialized");
		}
	}

	/**
	 * Removes this class's signal configs, calls LoopServiceManager.stop and clears the flag so
	 * initialize and completeInitialization can run again; stored ids and tokens are kept.
	 */
	public static void unInitialize() {
		SignalConfig.remove(TAG);
		LoopServiceManager.stop();
		isInitialized = false;
	}

	public static void enableLogging(String provider, String token) {
		// Both provider and token must be non-empty; otherwise the call is ignored and the
		// previous logging settings remain.
		if (!TextUtils.isEmpty(provider) && !TextUtils.isEmpty(token)) {
			loggingProvider = provider;
			loggingToken = token;
			loggingEnabled = true;
		}
	}

	public static void disableLogging() {
		loggingEnabled = false;
	}

	public static boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public static void sendTestSignal() {
		sendTestSignal(null);
	}
	
	public static void sendTestSignal(final ILoopServiceCallback<Integer> callback) {

		// Posts a single /system/test signal with the Test requestor; on failure the signal goes
		// to processSignal for local processing instead of being dropped.
		final Signal testSignal = new Signal();
		testSignal.initialize("/test", "device.test");
		testSignal.namespace = "/system";

		List<Signal> signals = new ArrayList<Signal>();
		signals.add(testSignal);
		LoopApiHelper.postSignals(signals, LoopApiHelper.Requestor.Test, new ILoopServiceCallback<Integer>() {
			@Override
			public void onSuccess(Integer signalsUploaded) {
				if (callback != null) {
					callback.onSuccess(signalsUploaded);
				}
			}

			@Override
			public void onError(LoopError error) {
				processSignal(testSignal);
				if (callback != null) {
					callback.onError(error);
				}
			}
		});
	}

	public static void sendTestLocationSignal() {
		sendTestLocationSignal(null);
	}

	public static void sendTestLocationSignal(final ILoopServiceCallback<Integer> callback) {
				
		// Uses the last known location; when there is none, the callback gets an error and nothing
		// is posted.
		Location location = LoopLocationProvider.getLastLocation();
		if (location == null) {
			if (callback != null) {
				callback.onError(new LoopError("Location could not be fetched from device"));
			}
			return;
		}
		// The location is wrapped as a "fix" signal and posted directly as a one-item batch, not
		// taken from the pending signals.
		Signal signal = LoopLocationProvider.makeLocationSignal(location, "fix");
		List<Signal> signals = new ArrayList<Signal>();
		signals.add(signal);
		LoopApiHelper.postSignals(signals, LoopApiHelper.Requestor.Default, new ILoopServiceCallback<Integer>() {
			
			@Override
			public void onSuccess(Integer value) {
				if (callback != null) {
					callback.onSuccess(value);
				}
			}
			
			@Override
			public void onError(LoopError value) {
				if (callback != null) {
					callback.onError(value);
				}
			}
		});
	}

	public static void processSignal(Signal signal) {
		LoopServiceManager.processSignal(signal);
	}

	public static void completeInitialization() {
		completeInitialization(null);
	}

	public static void completeInitialization(Context context) {

		// A context given here is used only when initialize has not already set one.
		if (applicationContext == null) {
			applicationContext = context;
		}

		// No-op when already initialized, or when no context is known, such as
		// completeInitialization() called before any initialize.
		if (isInitialized || applicationContext == null) {
			return;
		}
		
		// Starts LoopServiceManager with the extra initialized=false; the flag is set right after
		// the start request, not when the service answers.
		Intent intent = new Intent(applicationContext, LoopServiceManager.class);
		intent.putExtra("initialized", false);
		applicationContext.startService(intent);
		isInitialized = true;		
	}
	
	public static boolean isInitialized() {
		return isInitialized;
	}



	/**
	 * Each notifier queues the application callback on AsyncTask's serial executor, so callbacks
	 * run one at a time in submission order, off the calling code.
	 */
	public static void onDebug(final  String text) {
		if (applicationCallback != null) {
			AsyncTask.execute(new Runnable() {

				@Override
				public void run() {
					applicationCallback.onDebug(text);
				}
			});
		}
	}

	public static void onInitialized() {
		
		// In analytics mode the SDK consumes signals itself: location starts with send mode 20,
		// the profile lists are created and loaded, and the trip, drive and known-location
		// processors are initialized before the app is notified.
		if (analyticsMode) {
			LoopServiceManager.startLocationProvider(20);
		
			//Load KnownLocations
			PointsOfInterest.createAndLoad(PointsOfInterest.class, KnownLocation.class);

			LoopTestList.createAndLoad(LoopTestList.class, LoopTestItem.class);
	
			// Load Trips
			Trips.createAndLoad(Trips.class, Trip.class);
			
			// Load Drives
			Drives.createAndLoad(Drives.class, Drive.class);
			
			// Load Locations
			Locations.createAndLoad(Locations.class, KnownLocation.class);

			// Start Processors
			new TripProcessor().initialize();
			new DriveProcessor().initialize();
			new KnownLocationProcessor().initialize();
			
			// FIRST_RUN is set only on a successful upload, so a failed or skipped test location
			// signal is tried again on each later onInitialized.
			if (!State.getBoolean(FIRST_RUN, false)) {
				LoopSDK.sendTestLocationSignal(new ILoopServiceCallback<Integer>() {
					
					@Override
					public void onSuccess(Integer signalsUploaded) {
						State.set(FIRST_RUN, true);
					}

					@Override
					public void onError(LoopError value) {
						
					}
				});
			}
		}
		
		if (applicationCallback != null) {
			AsyncTask.execute(new Runnable() {

				@Override
				public void run() {
					LoopSDK.applicationCallback.onInitialized();
				}
			});
		}
	}

	public static void onServiceStatusChanged(final String providerName, final String providerStatus,final  Bundle extras) {
		if (applicationCallback != null) {
			AsyncTask.execute(new Runnable() {

				@Override
				public void run() {
					applicationCallback.onServiceStatusChanged(providerName, providerStatus, extras);
				}
			});
		}
	}

	public static void onInitializeFailed(final LoopError error) {
		if (applicationCallback != null) {
			AsyncTask.execute(new Runnable() {

				@Override
				public void run() {
					applicationCallback.onInitializeFailed(error);
				}
			});
		}
	}


	private static boolean isTokenExpired(String userToken) {
		
		return false;
	}

	public static void userLogIn() {
		// The work runs on a new thread, so initialize returns before any network call is made.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// With a missing user or device id the SDK registers first, then logs in; either
				// failure reports onInitializeFailed and leaves the SDK uninitialized.
				if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(deviceId)) {
					LoopApiHelper.postUserRegistration(new ILoopServiceCallback<Void>() {

						@Override
						public void onSuccess(Void value) {
							LoopApiHelper.postUserLogin(new ILoopServiceCallback<Void>() {

								@Override
								public void onSuccess(Void value) {
									completeInitialization();
								}

								@Override
								public void onError(LoopError error) {
									onInitializeFailed(error);
								}
							});
						}

						@Override
						public void onError(LoopError error) {
							onInitializeFailed(error);
						}
					});

				}
				else if (TextUtils.isEmpty(userToken) || isTokenExpired(userToken)) {
					// Ids exist but no token is stored: log in only, then complete.
					LoopApiHelper.postUserLogin(new ILoopServiceCallback<Void>() {

						@Override
						public void onSuccess(Void value) {
							completeInitialization();
						}

						@Override
						public void onError(LoopError error) {
							onInitializeFailed(error);
						}
					});
					
				}
				else {
					// Ids and token are all stored, so no network call is needed before
					// completing.
					completeInitialization();
				}
			}
		}).start();

	}

	/**
	 * Empty ids are ignored so a stored client id is never overwritten with nothing.
	 */
	public static void setClientId(String newClientId) {
		if (!TextUtils.isEmpty(newClientId)) {
			clientId = newClientId;
			State.set(CLIENT_ID,newClientId);
		}
	}

	/**
	 * Like setClientId, empty values are ignored; the value goes to both State and the static
	 * field, so getUserId reflects it at once.
	 */
	public static void setUserId(String newUserId) {
		if (!TextUtils.isEmpty(newUserId)) {
			State.set(USER_ID, newUserId);
			userId = newUserId;
		}
	}

	public static void setDeviceId(String newDeviceId) {
		if (!TextUtils.isEmpty(newDeviceId)) {
			State.set(DEVICE_ID, newDeviceId);
			deviceId = newDeviceId;
		}
	}
	
	/**
	 * Unlike the id setters this has no emptiness check; an empty token stored here sends the next
	 * userLogIn down the login path.
	 */
	public static void setUserToken(String newUserToken) {
		State.set(USER_TOKEN, newUserToken);
		userToken = newUserToken;
	}

	public static ILoopSDKCallback getApplicationCallback() {
		return applicationCallback;
	}

	public static String getContextId() {
		return contextId;
	}

	/**
	 * Reads State rather than the userId field; setUserId writes both together and deleteUser
	 * clears both.
	 */
	public static String getUserId() {
		return State.getString(LoopSDK.USER_ID);
	}

	public static String getDeviceId() {
		return State.getString(LoopSDK.DEVICE_ID);
	}

	public static void resetContextId() {
		contextId = UUID.randomUUID().toString();
	}

	public static void sendSignalBatch() {
		sendSignalBatch(LoopApiHelper.Requestor.Default);
	}
	
	public static void sendSignalBatch(final LoopApiHelper.Requestor requestor) {
		// Takes up to signalBatchUploadSize pending signals; with none pending nothing is posted
		// and no alarm is scheduled.
		final List<Signal>signals = Signal.getNextSignals(signalBatchUploadSize);
		// A new sync starts the totals at zero; recursive calls after a full batch keep adding to
		// them.
		if (!batching) {
			signalsSentInCurrentSync = 0;
			signalsDeletedInCurrentSync = 0;
		}
		if (signals.size() > 0) {

			LoopApiHelper.postSignals(signals, requestor, new ILoopServiceCallback<Integer>() {

				@Override
				public void onSuccess(Integer signalsUploaded) {

					// Uploaded signals are deleted locally only after the server accepted them.
					int signalsDeleted = Signal.deleteNextSignals(signals);
					signalsSentInCurrentSync += signalsUploaded;
					signalsDeletedInCurrentSync += signalsDeleted;

					// A full batch means more may be waiting. With 60 pending and size 25, uploads
					// of 25 and 25 recurse, and the final 10 ends the chain, logs 60 sent and
					// schedules the daily sync.
					if (signalsUploaded == signalBatchUploadSize) {
						batching = true;
						// The next batch goes back to the default size, so a run at a reduced size
						// of 12 is followed by batches of 25.
						resetSignalBatchUploadSize();
						sendSignalBatch(requestor);
					} else {
						batching = false;
						Logger.log(TAG, Logger.INFO, "Uploaded " +  signalsSentInCurrentSync + " signals in batch");
						Logger.log(TAG, Logger.INFO, "Deleted" + signalsDeletedInCurrentSync + " signals in batch");
						SyncAlarmBroadcastReceiver.setAlarmDailySync(applicationContext);
					}
					Logger.log(TAG, Logger.INFO, "Uploaded " + signalsUploaded + " signals");
				}

				@Override
				public void onError(LoopError error) {
					// Any failure schedules a retry in one hour instead of the daily sync.
					SyncAlarmBroadcastReceiver.setAlarmOneHour(applicationContext);
				}
			});

		}
	}

	public static void forceSync() {
		forceSync(LoopApiHelper.Requestor.Default);
	}
	
	public static void forceSync(LoopApiHelper.Requestor requestor) {
		// Does nothing before completeInitialization; otherwise it stamps LastSyncTime in
		// milliseconds, then starts the signal upload chain and the log batch upload.
		if (isInitialized()) {
			State.set("LastSyncTime", System.currentTimeMillis());
			sendSignalBatch(requestor);
			Loggly.sendLogglyBatch();
		}
	}

	/*
	 * ISignalListener Method Shortcuts
	 */

	/**
	 * Register a signal listener under the given name for the given paths
	 * @param name
	 * @param paths
	 * @param listener
	 */
	public static void registerSignalListener(String name, String[] paths, ISignalListener listener) {
		LoopServiceManager.registerSignalListener(name, paths, listener, null);
	}
	
	/**
	 * Register a signal listener under the given name for the given path
	 * @param name
	 * @param path
	 * @param listener
	 */
	public static void registerSignalListener(String name, String path, ISignalListener listener) {
		registerSignalListener(name, path, listener, null);
	}

	/**
	 * Register a signal listener under the given name for any path
	 * @param name
	 * @param listener
	 */
	public static void registerSignalListener(String name, ISignalListener listener) {
		registerSignalListener(name, listener, null);
	}

	/**
	 * Register a signal listener under the given name for any path, with the given looper
	 * @param name
	 * @param listener
	 * @param looper
	 */
	public static void registerSignalListener(String name, ISignalListener listener, Looper looper) {
		// "*" registers the listener for every path; removeSignalListener removes a name by the
		// same wildcard.
		registerSignalListener(name, "*", listener, looper);
	}

	/**
	 * Register a signal listener under the given name for the given path, with the given looper
	 * @param name
	 * @param path
	 * @param listener
	 * @param looper
	 */
	public static void registerSignalListener(String name, String path, ISignalListener listener, Looper looper) {
		String[] paths = { path };
		LoopServiceManager.registerSignalListener(name, paths, listener, looper);
	}

	/**
	 * Remove the signal listener registered under the given name for any path
	 * @param name
	 */
	public static void removeSignalListener(String name) {
		LoopServiceManager.removeSignalListener(name, "*");
	}

	/*
	 * ISignalProcessor Method Shortcuts
	 */

	/**
	 * Register a signal processor under the given name for the given paths
	 * @param name
	 * @param paths
	 * @param processor
	 */
	public static void registerSignalProcessor(String name, String[] paths, ISignalProcessor processor) {
		LoopServiceManager.registerSignalProcessor(name, paths, processor, null);
	}
	
	/**
	 * Register a signal processor under the given name for the given path
	 * @param name
	 * @param path
	 * @param processor
	 */
	public static void registerSignalProcessor(String name, String path, ISignalProcessor processor) {
		registerSignalProcessor(name, path, processor, null);
	}

	/**
	 * Register a signal processor under the given name for any path
	 * @param name
	 * @param processor
	 */
	public static void registerSignalProcessor(String name, ISignalProcessor processor) {
		registerSignalProcessor(name, processor, null);
	}

	/**
	 * Register a signal processor under the given name for any path, with the given looper
	 * @param name
	 * @param processor
	 * @param looper
	 */
	public static void registerSignalProcessor(String name, ISignalProcessor processor, Looper looper) {
		// "*" registers the processor for every path, matching the wildcard removeSignalProcessor
		// uses.
		registerSignalProcessor(name, "*", processor, looper);
	}

	/**
	 * Register a signal processor under the given name for the given path, with the given looper
	 * @param name
	 * @param path
	 * @param processor
	 * @param looper
	 */
	public static void registerSignalProcessor(String name, String path, ISignalProcessor processor, Looper looper) {
		String[] paths = { path };
		LoopServiceManager.registerSignalProcessor(name, paths, processor, looper);
	}

	/**
	 * Remove the signal processor registered under the given name for any path
	 * @param name
	 */
	public static void removeSignalProcessor(String name) {
		LoopServiceManager.removeSignalProcessor(name, "*");
	}

	/*
	 * Send Signal optimization
	 */
	
	public static void reduceSignalBatchUploadSize() {
		// Integer halving takes 25 to 12, 6, 3, 1 and then 0. At 0 the next pending signal is
		// deleted and the size returns to 25, so a signal that cannot be uploaded does not block
		// the queue.
		signalBatchUploadSize = signalBatchUploadSize / 2;
		Logger.log(TAG, Logger.WARNING, "Reducing signal batch upload size to: " + signalBatchUploadSize);

		if (signalBatchUploadSize < 1) {
			Signal.deleteNextSignals(1L);
			LoopSDK.resetSignalBatchUploadSize();
			Logger.log(TAG, Logger.ERROR, "Unable to send single signal payload. Deleting that signal in order to continue upload.");
		}
	}

	public static void resetSignalBatchUploadSize() {
		Logger.log(TAG, Logger.INFO, "reset signal batch upload size from: " + signalBatchUploadSize + " to: " + LoopSDK.SIGNAL_BATCH_UPLOAD_SIZE);
		signalBatchUploadSize = SIGNAL_BATCH_UPLOAD_SIZE;
	}

	public static String getLibraryVersion() {
		return "2.0.2";
	}

	public static void startLocationProvider(int sendMode) {
		LoopServiceManager.startLocationProvider(sendMode);
	}
	
	/**
	 * Deletes the user on the server and, on success, clears local signals,
	 * profile item lists, state and the stored ids and tokens.
	 */
	public static void deleteUser() {
		deleteUser(null);
	}
	
	/**
	 * Deletes the user on the server and, on success, clears local signals,
	 * profile item lists, state and the stored ids and tokens.
	 * 
	 * @param callback
	 */
	public static void deleteUser(final ILoopServiceCallback<Void> callback) {
		// A fresh context id is taken before the request, whatever its outcome.
		resetContextId();
		LoopApiHelper.deleteUser(new ILoopServiceCallback<Void>() {

			@Override
			public void onSuccess(Void value) {
				// Local cleanup happens only after the server confirms; on error nothing local is
				// touched and the callback just receives the error.
				Signal.deleteAllSignals();
				Profile.deleteAllItemLists();
				State.clear();
				
				// The static copies are nulled as well because State.clear does not reach these
				// fields.
				userId = null;
				deviceId = null;
				clientId = null;
				appToken = null;
				userToken = null;
				appId = null;
				
				if (callback != null) {
					callback.onSuccess(value);
				}
			}
			
			@Override
			public void onError(LoopError error) {
				if (callback != null) {
					callback.onError(error);
				}
			}
		});
		
	}
	
	
/*
 * Helper methods
 */

	private static String createClientId() {
		return createClientId(applicationContext);
		
	}
	
	private static String createClientId(Context context) {
		
		// The client id is a name-based UUID derived from ANDROID_ID, so the same ANDROID_ID
		// always gives the same client id.
		String clientId =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// This ANDROID_ID value is shared by many devices, so fall back to the telephony device id
		if("9774d56d682e549c".equals(clientId)) {
			TelephonyManager manager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
			// The telephony device id is hashed the same way; without one, a random UUID is used,
			// which differs on every call but is persisted by setClientId.
			String tmpClientId = manager.getDeviceId();
			
			if (tmpClientId != null) {
				try {
					tmpClientId = UUID.nameUUIDFromBytes(tmpClientId.getBytes("utf8")).toString();
				}
				catch (UnsupportedEncodingException e) {
					Logger.log(TAG, Logger.ERROR, e.toString());
					tmpClientId = UUID.randomUUID().toString();					
				}
			}
			else {
				tmpClientId = UUID.randomUUID().toString();				
			}
			clientId = tmpClientId;
		}
		else {
		    try {
				// If "utf8" is rejected as a charset name, a random UUID is used rather than
				// failing initialization.
				clientId = UUID.nameUUIDFromBytes(clientId.getBytes("utf8")).toString();
			}
			catch (UnsupportedEncodingException e) {
				Logger.log(TAG, Logger.ERROR, e.toString());
				clientId = UUID.randomUUID().toString();
			}
		}

		return clientId;
	}

	/**
	 * Reflects the value from the last initialize that passed the re-entry guard.
	 */
	public static Boolean isAnalyticsMode() {
		return analyticsMode;
	}
	


}
