/*
 * Reports, by entity id, an item that was changed, added or removed.
 */
package ms.loop.loopsdk.profile;

public interface IProfileItemChangedCallback {
	public void onItemChanged(String entityId);
	public void onItemAdded(String entityId);
	public void onItemRemoved(String entityId);
}
