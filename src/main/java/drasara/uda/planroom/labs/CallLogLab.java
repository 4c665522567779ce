/*
 * Stores CallLog objects in the call_logs table of the shared ItemBaseHelper database and reads
 * them back. A single instance, created by the first get(context) call, holds one writable
 * connection that every method uses. Reads go through queryCallLogs and an ItemCursorWrapper, and
 * writes go through getContentValues. Rows are matched on the id_call_log column as text. After
 * dropCallLogTable, initializeCallLogTable must run before any further reads or writes.
 */
package drasara.uda.planroom.labs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.database.ItemBaseHelper;
import drasara.uda.planroom.database.ItemCursorWrapper;
import drasara.uda.planroom.database.ItemDbSchema;
import drasara.uda.planroom.database.ItemDbSchema.CallLogTable;

public class CallLogLab {
    private Context mContext;
    private SQLiteDatabase mDatabase;
    private static CallLogLab sCallLogLab;
    /**
     * Last list built by getCallLogs. It is replaced on each such call and is not touched by add,
     * update or delete.
     */
    private static List<CallLog> sCallLogs;

    /**
     * Keeping the application context stops the long-lived singleton from holding the caller's
     * Activity. getWritableDatabase opens the file and, on the very first open, runs
     * ItemBaseHelper.onCreate.
     */
    private CallLogLab(Context context) {
        mContext = context.getApplicationContext();
        mDatabase = new ItemBaseHelper(mContext).getWritableDatabase();

    }

    /**
     * The first call fixes the context; later calls return that same instance whatever context
     * they pass.
     */
    public static CallLogLab get(Context context) {   // singleton pattern
        if (sCallLogLab == null) {                             // singleton pattern
            sCallLogLab = new CallLogLab(context);             // singleton pattern
        }
        return sCallLogLab;                                     // singleton pattern
    }

    // this gets all call logs
    public List<CallLog> getCallLogs() {
        List<CallLog> callLogs = new ArrayList<>();
        // A null selection and null arguments select every row. There is no ORDER BY, so rows come
        // back in whatever order SQLite returns them.
        ItemCursorWrapper cursor = queryCallLogs(null,null);

        try {
            // On an empty cursor, moveToFirst leaves it past the end, so the loop is skipped and
            // an empty list is returned; the finally block closes the cursor even if reading a row
            // throws.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                callLogs.add(cursor.getCallLog());
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        sCallLogs = callLogs;
        return callLogs;
    }
    /**
     * A null id returns null without running a query. Otherwise id_call_log is compared with
     * id.toString(), so 42 matches "42". No matching row returns null, and several matching rows
     * return the first one the cursor yields.
     */
    public CallLog getCallLog(Integer id) {
        if (id != null) {
            ItemCursorWrapper cursor = queryCallLogs(ItemDbSchema.CallLogTable.Cols.ID + "=?", new String[]{id.toString()});
            try {
                if (cursor.getCount() == 0) {
                    return null;
                }
                cursor.moveToFirst();
                return cursor.getCallLog();
            } finally {
                cursor.close();
            }
        }
        return null;
    }
    public void addCallLog(CallLog log) {
        ContentValues values = getContentValues(log);
        // Plain insert with no conflict handling: adding the same log twice stores two rows with
        // the same id_call_log.
        mDatabase.insert(CallLogTable.NAME, null, values);

    }
    /**
     * A null log is ignored; otherwise every row whose id_call_log equals the id's text is
     * removed.
     */
    public void deleteCallLog(CallLog log) {
        if (log != null) {
            String uuidString = log.getmId().toString();
            mDatabase.delete(CallLogTable.NAME, CallLogTable.Cols.ID + " = ?", new String[]{uuidString});
        }
    }

    /**
     * Builds the full column map used by both insert and update, so a column left out here is
     * neither written nor updated.
     */
    private static ContentValues getContentValues(CallLog callLog) {
        ContentValues values = new ContentValues();
        // If getmId() returns null, toString throws; the exception is caught and printed, and the
        // map simply lacks id_call_log, so an insert stores the row with that column null.
        try {
            values.put(CallLogTable.Cols.ID, callLog.getmId().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put(CallLogTable.Cols.CREATED_BY, callLog.getmCreatedBy());
        values.put(CallLogTable.Cols.CREATOR, callLog.getmCreator());
        values.put(CallLogTable.Cols.CON_ID, callLog.getmConId());
        values.put(CallLogTable.Cols.CON_NAME, callLog.getmConName());
        values.put(CallLogTable.Cols.START_TIME, callLog.getmStartTime());
        values.put(CallLogTable.Cols.END_TIME, callLog.getmEndTime());
        values.put(CallLogTable.Cols.NOTES, callLog.getmNotes());
        values.put(CallLogTable.Cols.LABEL, callLog.getmLabel());
        values.put(CallLogTable.Cols.NUMBER, callLog.getmCallerNumber());
        values.put(CallLogTable.Cols.PRJ_ID, callLog.getmProjectId());
        values.put(CallLogTable.Cols.PRJ_NAME, callLog.getmProjectName());
        // The two opposite checks together store IS_MOBILE as 1 when ismIsMobile() is true and 0
        // when it is false.
        if(!callLog.ismIsMobile()) {
            values.put(CallLogTable.Cols.IS_MOBILE, 0);};
        if(callLog.ismIsMobile()) {values.put(CallLogTable.Cols.IS_MOBILE, 1);};
        values.put(CallLogTable.Cols.LMOD, callLog.getmLmodDate());
        values.put(CallLogTable.Cols.LMOD_BY, callLog.getmLmodBy());
        values.put(CallLogTable.Cols.LMOD_NAME, callLog.getmLmodNAME());
        values.put(CallLogTable.Cols.TYPE, callLog.getType());


        return values;
    }

    private ItemCursorWrapper queryCallLogs(String whereClause, String[] whereArgs) {
        // Null columns returns every column, and the ? placeholders in whereClause are filled from
        // whereArgs as bound values.
        Cursor cursor = mDatabase.query(
                ItemDbSchema.CallLogTable.NAME,
                null,
                whereClause,
                whereArgs,
                null,
                null,
                null
        );

        return new ItemCursorWrapper(cursor);
    }

    /**
     * Creates the table only if it is absent, using the same column list as
     * ItemBaseHelper.onCreate. After dropCallLogTable this gives back an empty table; when the
     * table already exists it does nothing.
     */
    public void initializeCallLogTable() {

        mDatabase.execSQL("create table if not exists " + CallLogTable.NAME + " (" +
                "_id integer primary key autoincrement," +
                CallLogTable.Cols.ID + "," +
                CallLogTable.Cols.CREATED_BY + "," +
                CallLogTable.Cols.CREATOR + "," +
                CallLogTable.Cols.CON_ID + "," +
                CallLogTable.Cols.CON_NAME + "," +
                CallLogTable.Cols.START_TIME + "," +
                CallLogTable.Cols.END_TIME + "," +
                CallLogTable.Cols.NOTES + "," +
                CallLogTable.Cols.LABEL + "," +
                CallLogTable.Cols.NUMBER + "," +
                CallLogTable.Cols.PRJ_ID + "," +
                CallLogTable.Cols.PRJ_NAME + "," +
                CallLogTable.Cols.IS_MOBILE + "," +
                CallLogTable.Cols.LMOD + "," +
                CallLogTable.Cols.LMOD_BY + "," +
                CallLogTable.Cols.LMOD_NAME + "," +
                CallLogTable.Cols.TYPE  +

                ")");

    }

    public void dropCallLogTable() {  // deletes the call log table
        mDatabase.execSQL("DROP TABLE IF EXISTS " + CallLogTable.NAME);
    }
    /**
     * Rewrites every column of each row whose id_call_log matches, including the id itself with
     * the same value. If no row matches, nothing is written and no row is added.
     */
    public void updateCallLog(CallLog callLog) {
        String id = callLog.getmId().toString();
        ContentValues values = getContentValues(callLog);;

        mDatabase.update(CallLogTable.NAME, values, CallLogTable.Cols.ID + "=?", new String[]{id});
    }

}
