/*
 * Opens the app's shared SQLite database and, the first time it is opened, creates four tables:
 * folder and file entries, contacts, time cards and call logs. Each table gets an autoincrement
 * _id row key plus one column for each name constant in ItemDbSchema, so column names are spelled
 * in one place. The lab classes construct this helper and call getWritableDatabase, and that call
 * is what triggers table creation. The create statements here must stay in step with the labs' own
 * create-if-not-exists statements.
 */
package drasara.uda.planroom.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import drasara.uda.planroom.database.ItemDbSchema.CallLogTable;
import drasara.uda.planroom.database.ItemDbSchema.ContactTable;
import drasara.uda.planroom.database.ItemDbSchema.FolderFileTable;
import drasara.uda.planroom.database.ItemDbSchema.TimeClockTable;

/**
 * Constructing this helper touches no file; the database is opened or created only on the first
 * getReadableDatabase or getWritableDatabase call.
 */
public class ItemBaseHelper extends SQLiteOpenHelper {
    /**
     * Schema version handed to SQLiteOpenHelper. When a stored database has a lower version,
     * onUpgrade runs instead of onCreate, so raising this number affects only databases that
     * already exist.
     */
    private static final int VERSION = 3;
    /**
     * Name of the database file in the app's private databases directory; every lab that builds an
     * ItemBaseHelper opens this same file, so all four tables are shared.
     */
    private static final String DATABASE_NAME = "itemBase.db";

    /**
     * Passing null as the cursor factory makes queries return the platform's default cursor type.
     */
    public ItemBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Runs only when the database file does not yet exist. SQLiteOpenHelper wraps it in a
     * transaction, so if any statement throws, none of the four tables is kept and the next open
     * tries again. A database that already exists never reaches this method, so for such databases
     * a table can only be created by code such as the labs' initialize methods.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are declared without a type, which gives them BLOB affinity: SQLite stores each
        // value as it was bound, with no conversion. id_folderfile has no UNIQUE or PRIMARY KEY
        // constraint, so inserting the same id twice stores two rows. Only the last column lacks a
        // trailing comma, and the closing parenthesis depends on that.
        db.execSQL("create table " + FolderFileTable.NAME + "(" +
                "_id integer primary key autoincrement," +
                FolderFileTable.Cols.ID + "," +
                FolderFileTable.Cols.PARENT + "," +
                FolderFileTable.Cols.CHILDREN + "," +
                FolderFileTable.Cols.FILE_NAME + "," +
                FolderFileTable.Cols.FILE_MODIFIED_DATE + "," +
                FolderFileTable.Cols.IS_PROJECT + "," +
                FolderFileTable.Cols.IS_PHOTO + "," +
                FolderFileTable.Cols.FILE_PATH + "," +
                FolderFileTable.Cols.IS_VIDEO + "," +
                FolderFileTable.Cols.CREATED_BY + "," +
                FolderFileTable.Cols.CREATOR_NAME + "," +
                FolderFileTable.Cols.ADDRESS + "," +
                FolderFileTable.Cols.CITY + "," +
                FolderFileTable.Cols.STATE + "," +
                FolderFileTable.Cols.ZIP + "," +
                FolderFileTable.Cols.LAST_MODIFIED_CON_ID + "," +
                FolderFileTable.Cols.LAST_MODIFIED_NAME + "," +
                FolderFileTable.Cols.PROJECT_TYPE + "," +
                FolderFileTable.Cols.CONTACT_ID + "," +
                FolderFileTable.Cols.CONTACT_NAME + "," +
                FolderFileTable.Cols.IS_ARCHIVED + "," +
                FolderFileTable.Cols.IS_CANADIAN + "," +
                FolderFileTable.Cols.CURRENCY + "," +
                FolderFileTable.Cols.IS_TEMPLATE + "," +
                FolderFileTable.Cols.COUNTRY_SETTING + "," +
                FolderFileTable.Cols.CUSTOM_COLOR + "," +
                FolderFileTable.Cols.COMPANY_ID + "," +
                FolderFileTable.Cols.COMPANY_NAME + "," +
                FolderFileTable.Cols.IS_INACTIVE + "," +
                FolderFileTable.Cols.LAT + "," +
                FolderFileTable.Cols.LON + "," +
                FolderFileTable.Cols.SCOPE_OF_WORK + "," +
                FolderFileTable.Cols.IS_UNGROUPED + "," +
                FolderFileTable.Cols.TOTAL_TIME + "," +
                FolderFileTable.Cols.TOTAL_MONEY + "," +
                FolderFileTable.Cols.PROJECT_NUMBER + "," +
                FolderFileTable.Cols.PROJECT_NOTES + "," +
                FolderFileTable.Cols.NUMBER_FOLDERS + "," +
                FolderFileTable.Cols.NUMBER_IMAGES + "," +
                FolderFileTable.Cols.NUMBER_ALBUMS + "," +
                FolderFileTable.Cols.NUMBER_FILES + "," +
                FolderFileTable.Cols.EXT + "," +
                FolderFileTable.Cols.SIZE + "," +
                FolderFileTable.Cols.TYPE + "," +
                FolderFileTable.Cols.PARENT_NAME + "," +
                FolderFileTable.Cols.PROJECT_ID + "," +
                FolderFileTable.Cols.PROJECT_NAME + "," +
                FolderFileTable.Cols.TINY_URL + "," +
                FolderFileTable.Cols.MD5 + "," +
                FolderFileTable.Cols.IS_DELETED + "," +
                FolderFileTable.Cols.IS_ALBUM + "," +
                FolderFileTable.Cols.NUMBER_CHILDREN + "," +
                FolderFileTable.Cols.IS_FOLDER + "," +
                FolderFileTable.Cols.NUMBER_COMMENTS + "," +
                FolderFileTable.Cols.CAPTION + "," +
                FolderFileTable.Cols.FULL_NAME + "," +
                FolderFileTable.Cols.IS_RECENT_ATTACHMENT + "," +
                FolderFileTable.Cols.IS_PERM_ATTACHMENT + "," +
                FolderFileTable.Cols.IS_PRIVATE + "," +
                FolderFileTable.Cols.IS_CLIENT_FOLDER + "," +
                FolderFileTable.Cols.IS_CLIENT_UPLOAD_FOLDER + "," +
                FolderFileTable.Cols.IS_SHARED_WITH_CLIENTS + "," +
                FolderFileTable.Cols.IS_SHARED_WITH_SUBS + "," +
                FolderFileTable.Cols.IS_OFFLINE + "," +
                FolderFileTable.Cols.LAST_ACCESSED + "," +
                FolderFileTable.Cols.DATE_CREATED + "," +
                FolderFileTable.Cols.THUMNAIL_PATH + "," +
                FolderFileTable.Cols.DATE_TAKEN + "," +
                FolderFileTable.Cols.FILES_DOWNLOADED + "," +
                FolderFileTable.Cols.CAN_ADD_PROJECT + "," +
                FolderFileTable.Cols.CAN_EDIT_PROJECT + "," +
                FolderFileTable.Cols.CAN_DELETE_PROJECT + "," +
                FolderFileTable.Cols.CAN_ADD_FILE + "," +
                FolderFileTable.Cols.CAN_EDIT_FILE + "," +
                FolderFileTable.Cols.CAN_DELETE_FILE +
                ")");

        // Contacts table. ContactLab.initializeContactTable repeats this column list with "if not
        // exists", so a column added here must also be added there. Otherwise, after the table is
        // dropped and recreated, writes that name the new column will not succeed.
        db.execSQL("create table " + ContactTable.NAME + "(" +
                "_id integer primary key autoincrement," +
                ContactTable.Cols.ID + "," +
                ContactTable.Cols.FIRST_NAME + "," +
                ContactTable.Cols.LAST_NAME + "," +
                ContactTable.Cols.ROLE + "," +
                ContactTable.Cols.CONTACT_MODIFIED_DATE + "," +
                ContactTable.Cols.EMAIL + "," +
                ContactTable.Cols.ACCOUNT + "," +
                ContactTable.Cols.DISPLAY_NAME + "," +
                ContactTable.Cols.COMPANY + "," +
                ContactTable.Cols.ADDRESS + "," +
                ContactTable.Cols.CITY + "," +
                ContactTable.Cols.STATE + "," +
                ContactTable.Cols.ZIP + "," +
                ContactTable.Cols.PHONE + "," +
                ContactTable.Cols.MOBILE_PHONE + "," +
                ContactTable.Cols.MOBILE_PROVIDER + "," +
                ContactTable.Cols.FAX + "," +
                ContactTable.Cols.LAST_MODIFIED_CONTACT_ID + "," +
                ContactTable.Cols.LAST_MODIFIED_NAME + "," +
                ContactTable.Cols.IS_COMPANY + "," +
                ContactTable.Cols.MIDDLE_NAME + "," +
                ContactTable.Cols.WEBSITE + "," +
                ContactTable.Cols.SUMMARY + "," +
                ContactTable.Cols.EXPERIENCE + "," +
                ContactTable.Cols.CREATOR_ID + "," +
                ContactTable.Cols.CREATOR_NAME + "," +
                ContactTable.Cols.TIMEZONE_OFFSET + "," +
                ContactTable.Cols.AUTO_TIME_ZONE + "," +
                ContactTable.Cols.COMPANY_ID + "," +
                ContactTable.Cols.COMPANY_NAME + "," +
                ContactTable.Cols.COUNTRY_SETTING + "," +
                ContactTable.Cols.LANGUAGE_SETTING + "," +
                ContactTable.Cols.LAT + "," +
                ContactTable.Cols.LON + "," +
                ContactTable.Cols.COMPANY_PERMSSIONS + "," +
                ContactTable.Cols.IS_COMPANY_ADMIN + "," +
                ContactTable.Cols.PREMIUM + "," +
                ContactTable.Cols.MOBILE_TOKENS + "," +
                ContactTable.Cols.SUBSCRIPTION + "," +
                ContactTable.Cols.PREMIUM_TYPE + "," +
                ContactTable.Cols.FIELD +
                ")");

        // Time card table with the id_timeCard column and six data columns, built from
        // TimeClockTable.Cols.
        db.execSQL("create table " + TimeClockTable.NAME + "(" +
                "_id integer primary key autoincrement," +
                TimeClockTable.Cols.ID + "," +
                TimeClockTable.Cols.DATE + "," +
                TimeClockTable.Cols.PROJECT_NUMBER + "," +
                TimeClockTable.Cols.TIME_IN + "," +
                TimeClockTable.Cols.TIME_OUT + "," +
                TimeClockTable.Cols.SHIFT_LENGTH_HOURS + "," +
                TimeClockTable.Cols.PAY_RATE +
                ")");
        // Call log table, with the same column list that CallLogLab.initializeCallLogTable uses,
        // so the two lists must change together; CallLogLab matches rows on id_call_log as text.
        db.execSQL("create table " + CallLogTable.NAME + "(" +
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
                CallLogTable.Cols.TYPE +
                ")");
    }

    /**
     * Receives the stored and the requested version whenever the stored version is lower than
     * VERSION; tables that already exist keep the layout onCreate gave them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
