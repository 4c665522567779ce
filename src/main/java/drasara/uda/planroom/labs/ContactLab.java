/*
 * Stores Contact objects in the contacts table of the shared ItemBaseHelper database and builds an
 * index of the contacts that start each letter group. One instance holds a writable connection.
 * Reads go through queryContacts and an ItemCursorWrapper, writes go through getContentValues, and
 * rows are matched on id_contact as text. getContacts leaves out the contact whose id equals the
 * id_pref preference, and createListOfContactLetters works on that filtered list.
 * createListOfContactLetters must run with at least one contact before containsLetterContact is
 * used.
 */
package drasara.uda.planroom.labs;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.database.ItemBaseHelper;
import drasara.uda.planroom.database.ItemCursorWrapper;
import drasara.uda.planroom.database.ItemDbSchema;
import drasara.uda.planroom.database.ItemDbSchema.ContactTable;

public class ContactLab {
    private Context mContext;
    private SQLiteDatabase mDatabase;
    private static ContactLab sContactLab;
    /**
     * Ids of the contacts that begin each letter group in sorted order. It is set only by
     * createListOfContactLetters when the list is non-empty, and is null until then.
     */
    private static List<Integer> sLetterContacts;

    /**
     * Keeping the application context stops the singleton from holding a caller's Activity; the
     * connection opened here is shared by every method.
     */
    private ContactLab(Context context) {
        mContext = context.getApplicationContext();
        mDatabase = new ItemBaseHelper(mContext).getWritableDatabase();
    }
    /**
     * The first caller's context is kept; later calls return the same instance whatever context
     * they pass.
     */
    public static ContactLab get(Context context) {   // singleton pattern
        if (sContactLab == null) {                             // singleton pattern
            sContactLab = new ContactLab(context);             // singleton pattern
        }
        return sContactLab;                                     // singleton pattern
    }

    public List<Contact> getContacts() {
        List<Contact> contacts = new ArrayList<>();
        // The id stored under "id_pref" in the "user_pref" preferences is left out of the result.
        // When the key is absent the default 0 is used, so only a contact with id 0 would be
        // skipped.
        SharedPreferences settings = mContext.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        int id_pref = settings.getInt("id_pref",0);
        ItemCursorWrapper cursor = queryContacts(null,null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // getId() returns an Integer; comparing it with != against an int unboxes it, so
                // the comparison is by value, not by reference.
                if(cursor.getContact().getId() != id_pref) {
                    contacts.add(cursor.getContact());
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /**
     * id must not be null, because toString is called on it before the query. Returns null when no
     * row matches, and the first row the cursor yields when several do.
     */
    public Contact getContact(Integer id) {
        ItemCursorWrapper cursor = queryContacts(ContactTable.Cols.ID + "=?", new String[]{id.toString()});
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getContact();
        } finally {
            cursor.close();
        }
    }

    public void addContact(Contact contact) {
        // Plain insert: adding a contact whose id is already stored gives two rows with that
        // id_contact, and getContact then returns whichever one the cursor yields first.
        ContentValues values = getContentValues(contact);
        mDatabase.insert(ContactTable.NAME, null, values);

    }
    /**
     * Removes every row whose id_contact matches; both the contact and its id must be non-null.
     */
    public void deleteContact(Contact contact) {
        String uuidString = contact.getId().toString();
        mDatabase.delete(ContactTable.NAME, ContactTable.Cols.ID + " = ?", new String[]{uuidString});

    }
    /**
     * Rewrites every column of the matching rows, including id_contact with the same value. If no
     * row matches, nothing is written and no row is created.
     */
    public void updateContact(Contact contact) {
        String id = contact.getId().toString();
        ContentValues values = getContentValues(contact);

        mDatabase.update(ContactTable.NAME, values, ContactTable.Cols.ID + "=?", new String[]{id});
    }

    /**
     * Maps each Contact getter to its column; insert and update share this map, so a column
     * missing here is neither written nor updated.
     */
    private static ContentValues getContentValues(Contact contact) {
        ContentValues values = new ContentValues();
        values.put(ContactTable.Cols.ID, contact.getId().toString());
        values.put(ContactTable.Cols.FIRST_NAME, contact.getFirstName());
        values.put(ContactTable.Cols.LAST_NAME, contact.getLastName());
        values.put(ContactTable.Cols.ROLE, contact.getRole());
        // The modified date is stored as the long returned by getTime(), so getDateModified() must
        // not return null, or this throws before anything is written.
        values.put(ContactTable.Cols.CONTACT_MODIFIED_DATE, contact.getDateModified().getTime());
        values.put(ContactTable.Cols.EMAIL, contact.getEmail());
        values.put(ContactTable.Cols.ACCOUNT, contact.getAccount());
        values.put(ContactTable.Cols.DISPLAY_NAME, contact.getDisplayName());
        values.put(ContactTable.Cols.COMPANY, contact.getCompany());
        values.put(ContactTable.Cols.ADDRESS, contact.getAddress());
        values.put(ContactTable.Cols.CITY, contact.getCity());
        values.put(ContactTable.Cols.STATE, contact.getState());
        values.put(ContactTable.Cols.ZIP, contact.getZip());
        values.put(ContactTable.Cols.PHONE, contact.getPhone());
        values.put(ContactTable.Cols.MOBILE_PHONE, contact.getMobilePhone());
        values.put(ContactTable.Cols.MOBILE_PROVIDER, contact.getMobileProvider());
        values.put(ContactTable.Cols.FAX, contact.getFax());
        values.put(ContactTable.Cols.LAST_MODIFIED_CONTACT_ID, contact.getLastModifiedContactId());
        values.put(ContactTable.Cols.LAST_MODIFIED_NAME, contact.getLastModifiedname());
        values.put(ContactTable.Cols.IS_COMPANY, contact.isCompany());
        values.put(ContactTable.Cols.MIDDLE_NAME, contact.getMiddleName());
        values.put(ContactTable.Cols.WEBSITE, contact.getWebsite());
        values.put(ContactTable.Cols.SUMMARY, contact.getSummary());
        values.put(ContactTable.Cols.EXPERIENCE, contact.getExperience());
        values.put(ContactTable.Cols.CREATOR_ID, contact.getCreatorId());
        values.put(ContactTable.Cols.CREATOR_NAME, contact.getCreatorName());
        values.put(ContactTable.Cols.TIMEZONE_OFFSET, contact.getTimezoneOffset());
        values.put(ContactTable.Cols.AUTO_TIME_ZONE, contact.isAutoTimezone());
        values.put(ContactTable.Cols.COMPANY_ID, contact.getCompanyId());
        values.put(ContactTable.Cols.COMPANY_NAME, contact.getCompanyName());
        values.put(ContactTable.Cols.COUNTRY_SETTING, contact.getCountrySetting());
        values.put(ContactTable.Cols.LANGUAGE_SETTING, contact.getLanguageSetting());
        values.put(ContactTable.Cols.LAT, contact.getLat());
        values.put(ContactTable.Cols.LON, contact.getLon());
        values.put(ContactTable.Cols.COMPANY_PERMSSIONS, contact.getCompanyPermissions());
        values.put(ContactTable.Cols.IS_COMPANY_ADMIN, contact.getCompanyPermissions());
        values.put(ContactTable.Cols.PREMIUM, contact.getPremium());
        values.put(ContactTable.Cols.MOBILE_TOKENS, contact.getMobileTokens());
        values.put(ContactTable.Cols.SUBSCRIPTION, contact.getSubscription());
        values.put(ContactTable.Cols.PREMIUM_TYPE, contact.getPremiumType());
        values.put(ContactTable.Cols.FIELD, contact.getField());

        return values;
    }
    public void dropContactTable() {  // deletes the contact table
        mDatabase.execSQL("DROP TABLE IF EXISTS " + ContactTable.NAME);
    }
    /**
     * Null columns returns every column; the ? placeholders in whereClause are filled from
     * whereArgs as bound values rather than pasted into the SQL text.
     */
    private ItemCursorWrapper queryContacts(String whereClause, String[] whereArgs) {
        Cursor cursor = mDatabase.query(
                ItemDbSchema.ContactTable.NAME,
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
     * Creates the table only when it is absent, with the same column list as
     * ItemBaseHelper.onCreate. Used after dropContactTable to get an empty table back; when the
     * table exists it does nothing.
     */
    public void initializeContactTable() {  // force-creates a contact table
        {
            mDatabase.execSQL("create table if not exists " + ContactTable.NAME + " (" +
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
        }

    }

    /**
     * Sorts the filtered contacts and records the id of the first contact, plus the id of each
     * contact whose leading letter differs from the previous one. Example with Ann Lee, Alex Moe
     * and Bob Ray in sorted order: the seed letter is 'A' and Ann's id is recorded; Ann and Alex
     * both give 'A'; Bob gives 'B', so his id is added, giving [Ann, Bob]. An empty list leaves
     * sLetterContacts as it was.
     */
    public void createListOfContactLetters() {
        List<Contact> contacts = getContacts();
        if(contacts.size() > 0) {
            // Sorts in place using Contact's own compareTo. The list is a fresh one from
            // getContacts, so the table itself is unaffected.
            Collections.sort(contacts);
            // The seed letter is taken from the first name exactly as stored, while the loop below
            // uses the upper-cased, trimmed first-plus-last name; an empty first name throws here.
            char currentLetter = contacts.get(0).getFirstName().charAt(0);
            List<Integer> letterContacts = new ArrayList<>();
            letterContacts.add(contacts.get(0).getId());
            for(Contact c : contacts) {
                String fullName = c.getFirstName() + c.getLastName();
                // The two names are joined with no separator, so an empty first name lets the last
                // name supply the letter. trim runs before charAt, so leading spaces are skipped,
                // and an all-blank name throws.
                char letter = fullName.toUpperCase().trim().charAt(0);

                // Only a change of letter records a contact, so each run of same-letter names in
                // sorted order contributes just its first member's id.
                if(currentLetter != letter) {
                    currentLetter = letter;
                    letterContacts.add(c.getId());
                }
            }
            sLetterContacts = letterContacts;
        }
    }
    /**
     * createListOfContactLetters must have run with at least one contact; until then
     * sLetterContacts is null and this throws. The lookup is a linear contains over the ids,
     * compared with equals.
     */
    public boolean containsLetterContact(Contact contact) {
        return sLetterContacts.contains(contact.getId());
    }
}
