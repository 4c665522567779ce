package drasara.uda.planroom.OnsiteLibrary;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/*
 * The basic structure for every table in local database.
 */
public abstract class ColSqlDataType {

    protected String getStringField(Cursor cursor, String field) {
        return cursor.getString(cursor.getColumnIndex(field));
    }

    protected int getIntField(Cursor cursor, String field) {
        return cursor.getInt(cursor.getColumnIndex(field));
    }

    protected double getDoubleField(Cursor cursor, String field) {
        return cursor.getDouble(cursor.getColumnIndex(field));
    }

    protected long getLongField(Cursor cursor, String field) {
        return cursor.getLong(cursor.getColumnIndex(field));
    }

    /**
     * Inserts the item into the database.
     * @return True for success false for failure.
     */
    public abstract boolean insertInto(SQLiteDatabase db);

    /**
     * Updates the item already in the database.
     * @return True for success false for failure.
     */
    public abstract boolean updateItem(SQLiteDatabase db);

}
