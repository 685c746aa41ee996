/*
 * Takes Signals through onSignal; LoopSDK.registerSignalListener accepts one as a lambda.
 */
package ms.loop.loopsdk.core;

import ms.loop.loopsdk.signal.Signal;

public interface ISignalListener {
	public void onSignal(Signal signal);
}
