/*
 * Handles Signals through processSignal, with initialize and reset hooks around that work.
 */
package ms.loop.loopsdk.core;

import ms.loop.loopsdk.signal.Signal;

public interface ISignalProcessor {
	public void initialize();
	public void processSignal(Signal signal);
	public void reset();
}
