/*
 * Reports how a profile download ended: an item count, or a LoopError.
 */
package ms.loop.loopsdk.profile;

import ms.loop.loopsdk.util.LoopError;

public interface IProfileDownloadCallback {
	public void onProfileDownloadComplete(int itemCount);
	public void onProfileDownloadFailed(LoopError error);
}
