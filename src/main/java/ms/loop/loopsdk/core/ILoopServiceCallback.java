/*
 * Delivers an asynchronous call's result: onSuccess with the value, or onError with a LoopError.
 */
package ms.loop.loopsdk.core;

import ms.loop.loopsdk.util.LoopError;

public interface ILoopServiceCallback<T> {
	public void onSuccess(T value);
	public void onError(LoopError error);
}
