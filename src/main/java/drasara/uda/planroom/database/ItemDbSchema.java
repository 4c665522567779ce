/*
 * Holds the table and column name strings that ItemBaseHelper's create statements and the labs'
 * queries, inserts and updates are built from. Each table is a nested class with a NAME and an
 * inner Cols class of column names. SQL is assembled by concatenating these constants, so changing
 * a string here changes the column the app reads and writes. A database created with the old
 * string keeps the old column name.
 */
package drasara.uda.planroom.database;

/**
 * Namespace for constants only; nothing here holds state.
 */
public class ItemDbSchema {

    /**
     * Folder and file entries share one table, with flag columns such as is_project, is_folder,
     * is_photo and is_album on every row.
     */
    public static final class FolderFileTable {
        /**
         * Stored table name; SQL uses this string, not the class name.
         */
        public static final String NAME = "files";

        /**
         * Within one Cols class every string must be distinct, because a repeated column name in a
         * create statement makes SQLite reject the whole table. Repeats across tables, such as
         * address, city, lat and lon, are allowed because column names are scoped per table.
         */
        public static final class Cols {
            /**
             * Holds the item's own id, separate from the autoincrement _id row key that
             * ItemBaseHelper adds.
             */
            public static final String ID = "id_folderfile";
            public static final String PARENT = "parent";
            public static final String CHILDREN = "children";
            public static final String FILE_NAME = "file_name";
            public static final String FILE_MODIFIED_DATE = "file_modified_date";
            public static final String IS_PROJECT = "is_project";
            public static final String IS_PHOTO = "is_photo";
            public static final String FILE_PATH = "file_path";
            public static final String IS_VIDEO = "is_video";
            public static final String CREATED_BY = "created_by";
            public static final String CREATOR_NAME = "creator_name";
            public static final String ADDRESS = "address";
            public static final String CITY = "city";
            public static final String STATE = "state";
            public static final String ZIP = "zip";
            /**
             * The constant name and the stored string differ here ("last_mod_con_id"); SQL sees
             * only the string.
             */
            public static final String LAST_MODIFIED_CON_ID = "last_mod_con_id";
            public static final String LAST_MODIFIED_NAME = "last_mod_name";
            public static final String PROJECT_TYPE = "project_type";
            public static final String CONTACT_ID = "contact_id";
            public static final String CONTACT_NAME = "contact_name";
            public static final String IS_ARCHIVED = "is_archived";
            public static final String IS_CANADIAN = "is_canadian";
            public static final String CURRENCY = "currency";
            public static final String IS_TEMPLATE = "is_template";
            public static final String COUNTRY_SETTING = "country_setting";
            public static final String CUSTOM_COLOR = "custom_color";
            public static final String COMPANY_ID = "company_id";
            public static final String COMPANY_NAME = "company_name";
            public static final String IS_INACTIVE = "is_inactive";
            public static final String LAT = "lat";
            public static final String LON = "lon";
            public static final String SCOPE_OF_WORK = "scope_of_work";
            public static final String IS_UNGROUPED = "is_ungrouped";
            public static final String TOTAL_TIME = "total_time";
            public static final String TOTAL_MONEY = "total_money";
            public static final String PROJECT_NUMBER = "project_number";
            public static final String PROJECT_NOTES = "project_notes";
            public static final String NUMBER_FOLDERS = "number_folders";
            public static final String NUMBER_IMAGES = "number_images";
            public static final String NUMBER_ALBUMS = "number_albums";
            public static final String NUMBER_FILES = "number_files";
            public static final String EXT = "ext";
            public static final String SIZE = "size";
            public static final String TYPE = "type";
            public static final String PARENT_NAME = "parent_name";
            public static final String PROJECT_ID = "project_id";
            public static final String PROJECT_NAME = "project_name";
            public static final String TINY_URL = "tiny_url";
            public static final String MD5 = "md5";
            public static final String IS_DELETED = "is_deleted";
            public static final String IS_ALBUM = "is_album";
            public static final String NUMBER_CHILDREN = "number_children";
            public static final String IS_FOLDER = "is_folder";
            public static final String NUMBER_COMMENTS = "number_comments";
            public static final String CAPTION = "caption";
            public static final String FULL_NAME = "full_name";
            public static final String IS_RECENT_ATTACHMENT = "is_recent_attachment";
            public static final String IS_PERM_ATTACHMENT = "is_perm_attachment";
            public static final String IS_PRIVATE = "is_private";
            public static final String IS_CLIENT_FOLDER = "is_client_folder";
            public static final String IS_CLIENT_UPLOAD_FOLDER = "is_client_upload_folder";
            public static final String IS_SHARED_WITH_CLIENTS = "is_shared_with_clients";
            public static final String IS_SHARED_WITH_SUBS = "is_shared_with_subs";
            public static final String IS_OFFLINE = "is_offline";
            public static final String LAST_ACCESSED = "last_accessed";
            public static final String DATE_CREATED = "date_created";
            /**
             * The constant is spelled THUMNAIL_PATH while the column is stored as thumbnail_path;
             * Java code must use the constant name exactly as written.
             */
            public static final String THUMNAIL_PATH = "thumbnail_path";
            public static final String DATE_TAKEN = "date_taken";
            public static final String FILES_DOWNLOADED = "files_downloaded";
            /**
             * These six permission constants carry a CAN_ prefix that their strings do not:
             * add_project, edit_project, delete_project, file_add, file_edit and file_delete. They
             * close the folder and file create statement in this order.
             */
            public static final String CAN_ADD_PROJECT = "add_project";
            public static final String CAN_EDIT_PROJECT = "edit_project";
            public static final String CAN_DELETE_PROJECT = "delete_project";
            public static final String CAN_ADD_FILE = "file_add";
            public static final String CAN_EDIT_FILE = "file_edit";
            public static final String CAN_DELETE_FILE = "file_delete";

        }
    }
    /**
     * Contact table names, used by ContactLab for all reads and writes, and by both
     * ItemBaseHelper.onCreate and ContactLab.initializeContactTable for creation.
     */
    public static final class ContactTable {
        public static final String NAME = "contacts";

        public static final class Cols {
            /**
             * Key that ContactLab matches in getContact, updateContact and deleteContact; it is
             * written from getId().toString().
             */
            public static final String ID = "id_contact";
            public static final String FIRST_NAME = "first_name";
            public static final String LAST_NAME = "last_name";
            public static final String ROLE = "role";
            public static final String CONTACT_MODIFIED_DATE = "contact_modified_date";
            public static final String EMAIL = "email";
            public static final String ACCOUNT = "account";
            public static final String DISPLAY_NAME = "display_name";
            public static final String COMPANY = "company";
            public static final String ADDRESS = "address";
            public static final String CITY = "city";
            public static final String STATE = "state";
            public static final String ZIP = "zip";
            public static final String PHONE = "phone";
            public static final String MOBILE_PHONE = "mobile_phone";
            public static final String MOBILE_PROVIDER = "mobile_provider";
            public static final String FAX = "fax";
            /**
             * Stored as contact_id, the same string FolderFileTable uses for CONTACT_ID. That is
             * allowed because this one lives in the contacts table, where contact_id refers to
             * this constant.
             */
            public static final String LAST_MODIFIED_CONTACT_ID = "contact_id";
            public static final String LAST_MODIFIED_NAME = "last_modified_name";
            public static final String IS_COMPANY = "is_company";
            public static final String MIDDLE_NAME = "middle_name";
            public static final String WEBSITE = "website";
            public static final String SUMMARY = "summary";
            public static final String EXPERIENCE = "experience";
            public static final String CREATOR_ID = "creator_id";
            public static final String CREATOR_NAME = "creator_name";
            public static final String TIMEZONE_OFFSET = "timezone_offset";
            public static final String AUTO_TIME_ZONE = "auto_time_zone";
            public static final String COMPANY_ID = "company_id";
            public static final String COMPANY_NAME = "company_name";
            public static final String COUNTRY_SETTING = "country_setting";
            public static final String LANGUAGE_SETTING = "language_setting";
            public static final String LAT = "lat";
            public static final String LON = "lon";
            /**
             * The constant is spelled COMPANY_PERMSSIONS while its string is company_permissions;
             * both must be used exactly as written.
             */
            public static final String COMPANY_PERMSSIONS = "company_permissions";
            public static final String IS_COMPANY_ADMIN = "is_company_admin";
            public static final String PREMIUM = "premium";
            public static final String MOBILE_TOKENS = "mobile_tokens";
            public static final String SUBSCRIPTION = "subscription";
            public static final String PREMIUM_TYPE = "premium_type";
            public static final String FIELD = "field";

        }
    }

    public static final class TimeClockTable {
        /**
         * SQLite matches table names without regard to ASCII case, so "timecards" in raw SQL names
         * this same table.
         */
        public static final String NAME = "timeCards";

        public static final class Cols {
            /**
             * Time card id column; its string keeps the mixed-case spelling id_timeCard.
             */
            public static final String ID = "id_timeCard";
            public static final String DATE = "date";
            public static final String PROJECT_NUMBER = "project_number";
            public static final String TIME_IN = "time_in";
            public static final String TIME_OUT = "time_out";
            public static final String SHIFT_LENGTH_HOURS = "shift_length_hours";
            public static final String PAY_RATE = "pay_rate";

        }
    }

    /**
     * Call log table names, read and written by CallLogLab, and used for creation by both
     * ItemBaseHelper.onCreate and CallLogLab.initializeCallLogTable.
     */
    public static final class CallLogTable {
        public static final String NAME = "call_logs";

        public static final class Cols {
            /**
             * Key matched by CallLogLab.getCallLog, updateCallLog and deleteCallLog; it is written
             * from getmId().toString().
             */
            public static final String ID = "id_call_log";
            public static final String CREATED_BY = "created_by";
            public static final String CREATOR = "creator";
            /**
             * The stored string is contanct_id, so raw SQL must use that exact text; referring to
             * it through CON_ID keeps the two in step.
             */
            public static final String CON_ID = "contanct_id";
            public static final String CON_NAME = "contact_name";
            public static final String START_TIME = "start_time";
            public static final String END_TIME = "end_time";
            public static final String NOTES = "notes";
            public static final String LABEL = "label";
            public static final String NUMBER = "number";
            /**
             * PRJ_ID and PRJ_NAME map to project_id and project_name, the same strings
             * FolderFileTable uses for its project columns.
             */
            public static final String PRJ_ID = "project_id";
            public static final String PRJ_NAME = "project_name";
            public static final String IS_MOBILE = "is_mobile";
            /**
             * LMOD, LMOD_BY and LMOD_NAME map to lmod_date, lmod_by and lmod_name.
             */
            public static final String LMOD = "lmod_date";
            public static final String LMOD_BY = "lmod_by";
            public static final String LMOD_NAME = "lmod_name";
            public static final String TYPE = "type";
        }
    }




}
