/*
 * Lets ORMLite keep a JSONObject field as JSON text: javaToSqlArg writes toString, and
 * sqlArgToJava parses it back, with null kept as null both ways. ORMLite obtains the shared
 * instance by calling the static getSingleton.
 */
package ms.loop.loopsdk.util;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a JSONObject column as its JSON text and reads it back.
 */
public class JSONObjectOrmLitePersister extends StringType {

    private static final JSONObjectOrmLitePersister singleton = new JSONObjectOrmLitePersister();

    private JSONObjectOrmLitePersister() {
        // LONG_STRING leaves room for JSON longer than a short string column.
        super(SqlType.LONG_STRING, new Class<?>[] { JSONObject.class });
    }

    public static JSONObjectOrmLitePersister getSingleton() {
        return singleton;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        return javaObject == null ? null : javaObject.toString();
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        if (sqlArg == null) {
            return null;
        }
        try {
            return new JSONObject((String) sqlArg);
        } catch (JSONException ex) {
            // Stored text that cannot be parsed reads back as null.
            return null;
        }
    }
}
