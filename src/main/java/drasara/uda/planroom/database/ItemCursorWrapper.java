/*
 * Reads the row under the cursor into a FolderFile, Contact or CallLog. Each getter looks up every
 * column by name and converts it with a few helpers. text returns the stored string. integer
 * parses trimmed text and keeps NULL as null, decimal keeps NULL as null, and flag treats any
 * nonzero value as true. date wraps the stored number as milliseconds. Nothing here moves the
 * cursor, so the caller positions it before each call, and the query must include every column the
 * getter reads.
 */
package drasara.uda.planroom.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.database.ItemDbSchema.CallLogTable;
import drasara.uda.planroom.database.ItemDbSchema.ContactTable;
import drasara.uda.planroom.database.ItemDbSchema.FolderFileTable;

/**
 * Builds a model from the current row: the reverse of the labs' getContentValues. Ids are stored
 * as text, booleans as 1 or 0, dates as epoch milliseconds, and children as "4,7,". A NULL column
 * reads back as null for the boxed members.
 */
public class ItemCursorWrapper extends CursorWrapper {

    public ItemCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public FolderFile getFolderFile() {
        FolderFile f = new FolderFile();
        // The id goes through integer, so a stored " 12" reads as 12, and a NULL id stays null
        // instead of becoming 0.
        f.setId(integer(FolderFileTable.Cols.ID));
        f.setParent(integer(FolderFileTable.Cols.PARENT));
        List<Integer> children = new ArrayList<>();
        String childrenText = text(FolderFileTable.Cols.CHILDREN);
        if (childrenText != null) {
            // String.split drops trailing empty pieces, so "4,7," gives 4 and 7. The length check
            // skips empty pieces elsewhere, such as the gap in "4,,7". A NULL or empty column
            // leaves an empty list, never null, while a non-numeric piece throws
            // NumberFormatException.
            for (String child : childrenText.split(",")) {
                if (child.length() > 0) {
                    children.add(Integer.valueOf(child));
                }
            }
        }
        f.setChildren(children);
        f.setName(text(FolderFileTable.Cols.FILE_NAME));
        // Like every date field, a NULL column becomes the 1970 epoch instant, not null.
        f.setModifiedDate(date(FolderFileTable.Cols.FILE_MODIFIED_DATE));
        // Like every flag, a NULL column reads as false.
        f.setIsProject(flag(FolderFileTable.Cols.IS_PROJECT));
        f.setIsPhoto(flag(FolderFileTable.Cols.IS_PHOTO));
        f.setFilePath(text(FolderFileTable.Cols.FILE_PATH));
        f.setIsVideo(flag(FolderFileTable.Cols.IS_VIDEO));
        f.setCreatedBy(integer(FolderFileTable.Cols.CREATED_BY));
        f.setCreatorName(text(FolderFileTable.Cols.CREATOR_NAME));
        f.setAddress(text(FolderFileTable.Cols.ADDRESS));
        f.setCity(text(FolderFileTable.Cols.CITY));
        f.setState(text(FolderFileTable.Cols.STATE));
        f.setZip(text(FolderFileTable.Cols.ZIP));
        f.setLastModifiedContactId(integer(FolderFileTable.Cols.LAST_MODIFIED_CON_ID));
        f.setLastModifiedName(text(FolderFileTable.Cols.LAST_MODIFIED_NAME));
        f.setProjectType(text(FolderFileTable.Cols.PROJECT_TYPE));
        f.setContactId(integer(FolderFileTable.Cols.CONTACT_ID));
        f.setContactName(text(FolderFileTable.Cols.CONTACT_NAME));
        f.setIsArchived(flag(FolderFileTable.Cols.IS_ARCHIVED));
        f.setIsCanadian(flag(FolderFileTable.Cols.IS_CANADIAN));
        f.setCurrency(text(FolderFileTable.Cols.CURRENCY));
        f.setIsTemplate(flag(FolderFileTable.Cols.IS_TEMPLATE));
        f.setCountrySetting(integer(FolderFileTable.Cols.COUNTRY_SETTING));
        f.setCustomColor(text(FolderFileTable.Cols.CUSTOM_COLOR));
        f.setCompanyId(integer(FolderFileTable.Cols.COMPANY_ID));
        f.setCompanyName(text(FolderFileTable.Cols.COMPANY_NAME));
        f.setIsInactive(flag(FolderFileTable.Cols.IS_INACTIVE));
        f.setScopeOfWork(text(FolderFileTable.Cols.SCOPE_OF_WORK));
        f.setIsUngrouped(flag(FolderFileTable.Cols.IS_UNGROUPED));
        // The totals keep NULL as null, so a missing total is distinct from 0.0.
        f.setTotalTime(decimal(FolderFileTable.Cols.TOTAL_TIME));
        f.setTotalMoney(decimal(FolderFileTable.Cols.TOTAL_MONEY));
        f.setProjectNumber(text(FolderFileTable.Cols.PROJECT_NUMBER));
        f.setProjectNotes(text(FolderFileTable.Cols.PROJECT_NOTES));
        f.setNumberFolders(integer(FolderFileTable.Cols.NUMBER_FOLDERS));
        f.setNumberImages(integer(FolderFileTable.Cols.NUMBER_IMAGES));
        f.setNumberAlbums(integer(FolderFileTable.Cols.NUMBER_ALBUMS));
        f.setExt(text(FolderFileTable.Cols.EXT));
        // The size is read as a long in place, with NULL kept as null rather than 0.
        f.setSize(isNull(getColumnIndex(FolderFileTable.Cols.SIZE)) ? null
                : getLong(getColumnIndex(FolderFileTable.Cols.SIZE)));
        f.setType(text(FolderFileTable.Cols.TYPE));
        f.setParentName(text(FolderFileTable.Cols.PARENT_NAME));
        f.setProjectId(integer(FolderFileTable.Cols.PROJECT_ID));
        f.setProjectName(text(FolderFileTable.Cols.PROJECT_NAME));
        f.setTinyUrl(text(FolderFileTable.Cols.TINY_URL));
        f.setMd5(text(FolderFileTable.Cols.MD5));
        f.setIsDeleted(flag(FolderFileTable.Cols.IS_DELETED));
        f.setIsAlbum(flag(FolderFileTable.Cols.IS_ALBUM));
        f.setNumberOfChildren(integer(FolderFileTable.Cols.NUMBER_CHILDREN));
        f.setIsFolder(flag(FolderFileTable.Cols.IS_FOLDER));
        f.setNumberComments(integer(FolderFileTable.Cols.NUMBER_COMMENTS));
        f.setCaption(text(FolderFileTable.Cols.CAPTION));
        f.setFullName(text(FolderFileTable.Cols.FULL_NAME));
        f.setIsRecentAttachment(flag(FolderFileTable.Cols.IS_RECENT_ATTACHMENT));
        f.setIsPermAttachment(flag(FolderFileTable.Cols.IS_PERM_ATTACHMENT));
        f.setIsPrivate(flag(FolderFileTable.Cols.IS_PRIVATE));
        f.setIsClientFolder(flag(FolderFileTable.Cols.IS_CLIENT_FOLDER));
        f.setIsClientUploadFolder(flag(FolderFileTable.Cols.IS_CLIENT_UPLOAD_FOLDER));
        f.setIsSharedWithClients(flag(FolderFileTable.Cols.IS_SHARED_WITH_CLIENTS));
        f.setIsSharedWithSubs(flag(FolderFileTable.Cols.IS_SHARED_WITH_SUBS));
        f.setIsOffline(flag(FolderFileTable.Cols.IS_OFFLINE));
        f.setDateCreated(date(FolderFileTable.Cols.DATE_CREATED));
        f.setLastAccessed(date(FolderFileTable.Cols.LAST_ACCESSED));
        f.setDateTaken(date(FolderFileTable.Cols.DATE_TAKEN));
        f.setThumbnailFilePath(text(FolderFileTable.Cols.THUMNAIL_PATH));
        f.setFilesDownloaded(flag(FolderFileTable.Cols.FILES_DOWNLOADED));
        // The permission columns go straight through getInt, so the stored number is kept as it
        // is, not reduced to true or false, and a NULL reads as 0.
        f.setmAddProject(getInt(getColumnIndex(FolderFileTable.Cols.CAN_ADD_PROJECT)));
        f.setmEditProject(getInt(getColumnIndex(FolderFileTable.Cols.CAN_EDIT_PROJECT)));
        f.setmDeleteProject(getInt(getColumnIndex(FolderFileTable.Cols.CAN_DELETE_PROJECT)));
        f.setmAddFile(getInt(getColumnIndex(FolderFileTable.Cols.CAN_ADD_FILE)));
        f.setmEditFile(getInt(getColumnIndex(FolderFileTable.Cols.CAN_EDIT_FILE)));
        f.setmDeleteFile(getInt(getColumnIndex(FolderFileTable.Cols.CAN_DELETE_FILE)));
        return f;
    }

    public Contact getContact() {
        Contact c = new Contact();
        c.setId(integer(ContactTable.Cols.ID));
        c.setFirstName(text(ContactTable.Cols.FIRST_NAME));
        c.setLastName(text(ContactTable.Cols.LAST_NAME));
        c.setRole(text(ContactTable.Cols.ROLE));
        c.setDateModified(date(ContactTable.Cols.CONTACT_MODIFIED_DATE));
        c.setEmail(text(ContactTable.Cols.EMAIL));
        c.setAccount(text(ContactTable.Cols.ACCOUNT));
        c.setDisplayName(text(ContactTable.Cols.DISPLAY_NAME));
        c.setCompany(text(ContactTable.Cols.COMPANY));
        c.setAddress(text(ContactTable.Cols.ADDRESS));
        c.setCity(text(ContactTable.Cols.CITY));
        c.setState(text(ContactTable.Cols.STATE));
        c.setZip(text(ContactTable.Cols.ZIP));
        c.setPhone(text(ContactTable.Cols.PHONE));
        c.setMobilePhone(text(ContactTable.Cols.MOBILE_PHONE));
        c.setMobileProvider(text(ContactTable.Cols.MOBILE_PROVIDER));
        c.setFax(text(ContactTable.Cols.FAX));
        c.setLastModifiedContactId(integer(ContactTable.Cols.LAST_MODIFIED_CONTACT_ID));
        c.setLastModifiedname(text(ContactTable.Cols.LAST_MODIFIED_NAME));
        c.setIsCompany(flag(ContactTable.Cols.IS_COMPANY));
        c.setMiddleName(text(ContactTable.Cols.MIDDLE_NAME));
        c.setWebsite(text(ContactTable.Cols.WEBSITE));
        c.setSummary(text(ContactTable.Cols.SUMMARY));
        c.setExperience(text(ContactTable.Cols.EXPERIENCE));
        c.setCreatorId(integer(ContactTable.Cols.CREATOR_ID));
        c.setCreatorName(text(ContactTable.Cols.CREATOR_NAME));
        // The offset is parsed from text, so "-300" reads as -300.
        c.setTimezoneOffset(integer(ContactTable.Cols.TIMEZONE_OFFSET));
        c.setIsAutoTimezone(flag(ContactTable.Cols.AUTO_TIME_ZONE));
        c.setCompanyId(integer(ContactTable.Cols.COMPANY_ID));
        c.setCompanyName(text(ContactTable.Cols.COMPANY_NAME));
        c.setCountrySetting(integer(ContactTable.Cols.COUNTRY_SETTING));
        c.setLanguageSetting(text(ContactTable.Cols.LANGUAGE_SETTING));
        // Coordinates keep NULL as null, so a contact without a location is distinct from one at
        // 0.0, 0.0.
        c.setLat(decimal(ContactTable.Cols.LAT));
        c.setLon(decimal(ContactTable.Cols.LON));
        // is_company_admin holds the same value; company_permissions is read back.
        c.setCompanyPermissions(text(ContactTable.Cols.COMPANY_PERMSSIONS));
        c.setPremium(text(ContactTable.Cols.PREMIUM));
        c.setMobileTokens(text(ContactTable.Cols.MOBILE_TOKENS));
        c.setSubscription(text(ContactTable.Cols.SUBSCRIPTION));
        c.setPremiumType(text(ContactTable.Cols.PREMIUM_TYPE));
        c.setField(text(ContactTable.Cols.FIELD));
        return c;
    }

    public CallLog getCallLog() {
        CallLog log = new CallLog();
        log.setmId(integer(CallLogTable.Cols.ID));
        log.setmCreatedBy(integer(CallLogTable.Cols.CREATED_BY));
        log.setmCreator(text(CallLogTable.Cols.CREATOR));
        log.setmConId(integer(CallLogTable.Cols.CON_ID));
        log.setmConName(text(CallLogTable.Cols.CON_NAME));
        // Start and end times stay as stored text; unlike the dates above, they are not converted
        // here.
        log.setmStartTime(text(CallLogTable.Cols.START_TIME));
        log.setmEndTime(text(CallLogTable.Cols.END_TIME));
        log.setmNotes(text(CallLogTable.Cols.NOTES));
        log.setmLabel(text(CallLogTable.Cols.LABEL));
        log.setmCallerNumber(text(CallLogTable.Cols.NUMBER));
        log.setmProjectId(integer(CallLogTable.Cols.PRJ_ID));
        log.setmProjectName(text(CallLogTable.Cols.PRJ_NAME));
        log.setmIsMobile(flag(CallLogTable.Cols.IS_MOBILE));
        log.setmLmodDate(text(CallLogTable.Cols.LMOD));
        log.setmLmodBy(integer(CallLogTable.Cols.LMOD_BY));
        log.setmLmodName(text(CallLogTable.Cols.LMOD_NAME));
        // The type goes through getInt, so a NULL type reads as 0.
        log.setType(getInt(getColumnIndex(CallLogTable.Cols.TYPE)));
        return log;
    }

    private String text(String column) {
        // SQLite cursors return null from getString for a NULL column, so absent text stays null.
        return getString(getColumnIndex(column));
    }

    private Integer integer(String column) {
        int index = getColumnIndex(column);
        // The trim lets padded numbers parse, while text such as "abc" throws
        // NumberFormatException out of the getter.
        return isNull(index) ? null : Integer.valueOf(getString(index).trim());
    }

    private Double decimal(String column) {
        int index = getColumnIndex(column);
        // isNull is checked first because getDouble would read NULL as 0.0.
        return isNull(index) ? null : getDouble(index);
    }

    private boolean flag(String column) {
        // NULL reads as 0 and so as false; 1, 2 or -1 all read as true.
        return getInt(getColumnIndex(column)) != 0;
    }

    private Date date(String column) {
        // getLong reads NULL as 0, so an unset date comes back as the epoch instant, never null.
        return new Date(getLong(getColumnIndex(column)));
    }
}
