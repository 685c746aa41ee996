package ms.loop.loopsdk.example;

import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ms.loop.loopsdk.core.ILoopSDKCallback;
import ms.loop.loopsdk.core.LoopSDK;
import ms.loop.loopsdk.util.LoopError;

/**
 * The example app: it starts the SDK from onCreate, as an app does, and prints what comes back.
 */
public class ExampleApp extends Application implements ILoopSDKCallback {

    public static final String APP_ID = "example-app";
    public static final String APP_TOKEN = "example-app-token";

    /** What the SDK called back with, one line each, in order. */
    public final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LoopSDK.initialize(this, APP_ID, APP_TOKEN);
    }

    private void report(String line) {
        System.out.println("[example] " + line);
        results.add(line);
    }

    @Override
    public void onInitialized() {
        report("onInitialized userId=" + LoopSDK.userId + " deviceId=" + LoopSDK.deviceId);
    }

    @Override
    public void onInitializeFailed(LoopError error) {
        report("onInitializeFailed " + error);
    }

    @Override
    public void onServiceStatusChanged(String providerName, String providerStatus, Bundle extras) {
        report("onServiceStatusChanged " + providerName + " " + providerStatus);
    }

    @Override
    public void onDebug(String text) {
        report("onDebug " + text);
    }
}
