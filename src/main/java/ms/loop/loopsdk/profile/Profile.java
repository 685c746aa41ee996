/*
 * Holds two process-wide registries: every Item keyed by its entityId, and every registered
 * ItemList. Lookups go through hasItem, which rejects null or empty ids. deleteAllItemLists asks
 * each list to delete its items and then forgets the lists.
 */
package ms.loop.loopsdk.profile;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ms.loop.loopsdk.util.ItemNotFoundException;

/**
 * Representation of a Loop Profile. A Profile is a collection of ItemLists,
 * which are in-process data.
 */
public class Profile {

    /**
     * ConcurrentHashMap rejects null keys and values, which is why addItem skips items without an
     * id.
     */
    private static final ConcurrentHashMap<String, Item> allItems = new ConcurrentHashMap<>();
    /**
     * Duplicates are kept: adding the same list twice stores it twice, and deleteItemList removes
     * only one copy.
     */
    private static final List<ItemList> allItemLists = new ArrayList<>();

    private Profile() {}

    /**
     * Clears only the items; registered lists stay.
     */
    public static void initialize() {
        Profile.allItems.clear();
    }

    /**
     * The cast is unchecked, so asking for the wrong type compiles but throws ClassCastException
     * where the caller uses the result.
     */
    public static <T extends Item> T getItemByEntityId(String entityId) throws ItemNotFoundException {
        if (Profile.hasItem(entityId)) {
            return (T) allItems.get(entityId);
        } else {
            throw new ItemNotFoundException("unable to find item with entityId: " + entityId);
        }
    }

    public static boolean hasItem(String entityId) {
        return !TextUtils.isEmpty(entityId) && allItems.containsKey(entityId);
    }

    public static void reset() {
        allItems.clear();
    }

    public static void addItem(Item item) {
        if (item != null && !TextUtils.isEmpty(item.entityId)) {
            allItems.put(item.entityId, item);
        }
    }

    public static void deleteItem(Item item) {
        if (item != null) {
            allItems.remove(item.entityId);
        }
    }

    public static void addItemList(ItemList itemList) {
        if (itemList != null) {
            allItemLists.add(itemList);
        }
    }

    public static void deleteItemList(ItemList itemList) {
        if (itemList != null) {
            allItemLists.remove(itemList);
        }
    }

    public static void deleteAllItemLists() {
        // Each list's deleteAll runs before the registry is cleared.
        for (ItemList itemList : allItemLists) {
            itemList.deleteAll();
        }

        allItemLists.clear();
    }
}
