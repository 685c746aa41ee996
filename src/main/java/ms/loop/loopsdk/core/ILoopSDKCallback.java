/*
 * Callbacks through which the SDK reports initialization success or failure, provider status
 * changes and debug text to the host application.
 */
package ms.loop.loopsdk.core;

import android.os.Bundle;

import ms.loop.loopsdk.util.LoopError;

public interface ILoopSDKCallback {
	public void onInitialized();
	public void onInitializeFailed(LoopError error);

	public void onServiceStatusChanged(String providerName, String providerStatus, Bundle extras);

	public void onDebug(String text);

}
