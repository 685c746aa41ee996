/*
 * Profile item for "test" data: each constructor passes its arguments to Item and then sets
 * itemClass to this class, and the JSON constructor also logs its input.
 */
package ms.loop.loopsdk.profile;

import java.util.Locale;

import ms.loop.loopsdk.logging.Logger;

import org.json.JSONObject;

public class LoopTestItem extends Item {
    private static final String TAG = LoopTestItem.class.getSimpleName();

    public LoopTestItem() {
        super();
        itemClass = LoopTestItem.class;
    }

    public LoopTestItem(ItemList itemList) {
        super(itemList);
        itemClass = LoopTestItem.class;
    }

    public LoopTestItem(ItemList itemList, JSONObject itemLoopJSON) {
        super(itemList, itemLoopJSON);
        Logger.log(TAG, Logger.INFO, itemLoopJSON.toString());
        itemClass = LoopTestItem.class;
    }

    @Override
    public String getDebugString() {
        // Uses the US locale so the decimal point is a period; for example, a score of 3 gives
        // "Test count: 3.00".
        return String.format(Locale.US, "Test count: %.2f", score);
    }
}
