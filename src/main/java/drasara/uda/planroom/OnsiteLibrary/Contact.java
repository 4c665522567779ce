/*
 * Holds one user's profile fields, filled through setters, and writes them as a single row of the
 * contacts table. getContentValues maps each stored field to its column, and insertInto and
 * updateItem both send that same map, so a field added to the row must be added there once.
 */
package drasara.uda.planroom.OnsiteLibrary;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import drasara.uda.planroom.database.ItemDbSchema.ContactTable;

/**
 * The current user as a row of the local contacts table (see {@link CurrentUser#toContact}).
 * The country and icon have no column there and are only kept in memory.
 */
public class Contact extends ColSqlDataType {

    /**
     * Fields start as null, and ContentValues.put stores a null as-is, so any field never set is
     * written as SQL NULL on both insert and update, overwriting what the row held.
     */
    private String firstName, lastName, middleName, displayName, company, streetAddress, city;
    private String state, zip, country, website, phone, mobile, fax, icon, colId;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setColId(String colId) {
        this.colId = colId;
    }

    /**
     * colId is written into the ID column as well, so an update also rewrites the id, with the
     * same value it matched on.
     */
    private ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(ContactTable.Cols.ID, colId);
        values.put(ContactTable.Cols.FIRST_NAME, firstName);
        values.put(ContactTable.Cols.LAST_NAME, lastName);
        values.put(ContactTable.Cols.MIDDLE_NAME, middleName);
        values.put(ContactTable.Cols.DISPLAY_NAME, displayName);
        values.put(ContactTable.Cols.COMPANY, company);
        values.put(ContactTable.Cols.ADDRESS, streetAddress);
        values.put(ContactTable.Cols.CITY, city);
        values.put(ContactTable.Cols.STATE, state);
        values.put(ContactTable.Cols.ZIP, zip);
        values.put(ContactTable.Cols.WEBSITE, website);
        values.put(ContactTable.Cols.PHONE, phone);
        values.put(ContactTable.Cols.MOBILE_PHONE, mobile);
        values.put(ContactTable.Cols.FAX, fax);
        return values;
    }

    @Override
    public boolean insertInto(SQLiteDatabase db) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert failed, so true
        // means exactly one row was added.
        return db.insert(ContactTable.NAME, null, getContentValues()) != -1;
    }

    /**
     * Rewrites the user's own columns of the rows with this id; true when a row was changed.
     */
    @Override
    public boolean updateItem(SQLiteDatabase db) {
        // update returns the number of rows changed. When no row has this id yet, the result is 0
        // and the method returns false without inserting anything.
        return db.update(ContactTable.NAME, getContentValues(), ContactTable.Cols.ID + "=?",
                new String[]{colId}) > 0;
    }
}
