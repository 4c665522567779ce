/*
 * Caches FolderFile records in the SQLite "files" table and reads them back, through one shared
 * instance that get creates the first time it is called. Rows are written from getContentValues
 * and read back through ItemCursorWrapper; queryFolderFiles is the single read path behind every
 * lookup. Alongside the table, static id lists track archived projects and offline files.
 * initializeArchiveProjectsAndOfflineFiles fills those lists from the table, and the getters
 * resolve the ids back to rows, dropping any id whose row is gone. Since the lists are static,
 * every caller shares them until the process ends.
 */
package drasara.uda.planroom.labs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.database.ItemBaseHelper;
import drasara.uda.planroom.database.ItemCursorWrapper;

public class FolderFileLab {

    /**
     * The one shared instance; only get calls the private constructor, so any instance method runs
     * on this object.
     */
    private static FolderFileLab sFolderFileLab;
    private Context mContext;
    private SQLiteDatabase mDatabase;
    /**
     * No code here fills this map; clearMapFromMemory sets it to null.
     */
    private HashMap<Integer,Bitmap>mBitmapHashMap;
    private static List<FolderFile> sFolderFiles;
    /**
     * Ids of files kept offline; stays null until addOfflineFile, setOfflineFiles or
     * initializeArchiveProjectsAndOfflineFiles creates or sets it.
     */
    private static List<Integer> sOfflineFiles;
    private static List<Integer> sArchivedProjects;
    private static Integer mNewItemToRename;
    /**
     * Instance field, but since there is only one instance it works as a single app-wide value.
     */
    private Integer parentCurrent;

    private FolderFileLab(Context context){
        // Holding the application context rather than the caller's lets the long-lived singleton
        // outlive any one screen.
        mContext = context.getApplicationContext();
        // The writable database is opened once and kept for the life of the singleton.
        mDatabase = new ItemBaseHelper(mContext).getWritableDatabase();

    }

    public static FolderFileLab get(Context context){
        if(sFolderFileLab == null){
            sFolderFileLab = new FolderFileLab(context);
        }
        return sFolderFileLab;
    }

    /**
     * Reads every row, in no given order since the query has no ORDER BY, and also stores the
     * result in the static list.
     */
    public List<FolderFile> getFolderFiles(){
        List<FolderFile> folderFiles = new ArrayList<>();
        ItemCursorWrapper cursor = queryFolderFiles(null,null);
        try{
            // On an empty table moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                FolderFile folderFile = cursor.getFolderFile();
                folderFiles.add(folderFile);
                cursor.moveToNext();
            }
        }finally {
            // Closed in finally so the cursor is released even if building a FolderFile throws.
            cursor.close();
        }

        sFolderFiles = folderFiles;
        return folderFiles;
    }



    /**
     * Returns null for a null id or when no row matches; if several rows share the id, the first
     * one the cursor returns wins.
     */
    public FolderFile getFolderFile(Integer folderFileId) {
        ItemCursorWrapper cursor = null;
        FolderFile folderFile = null;
        if (folderFileId != null) {
            cursor = queryFolderFiles(
                    "id_folderfile=?",
                    new String[] { folderFileId.toString() }
            );
            try {
                if (cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    folderFile = cursor.getFolderFile();
                }
            } finally {
                cursor.close();
            }

        }
        return folderFile;
    }

    /**
     * Inserts without checking for an existing row with the same id; use updateFolderFile for a
     * record already stored.
     */
    public void addFolderFile(FolderFile folderfile){
        ContentValues values = getContentValues(folderfile);
        mDatabase.insert("files", null, values);
    }

    /**
     * A null argument does nothing; otherwise every row whose id_folderfile matches is removed.
     */
    public void deleteFolderFile(FolderFile folderfile){
        if (folderfile != null) {
            String uuidString = folderfile.getId().toString();
            mDatabase.delete("files",
                    "id_folderfile = ?",
                    new String[]{uuidString});
        }
    }

    /**
     * Re-reads the whole table on each call and keeps rows that are projects and not archived.
     */
    public List<FolderFile> getProjects(){
        List<FolderFile> folderFiles = getFolderFiles();
        List<FolderFile> projects = new ArrayList<>();
        for(FolderFile file : folderFiles){
            if(file.isProject() && !file.isArchived()){
                projects.add(file);
            }
        }
        return projects;
    }

    /**
     * After this, table reads and writes fail until initializeFolderFileTable creates the table
     * again.
     */
    public void dropFolderFileTable(){mDatabase.execSQL("DROP TABLE IF EXISTS files");}

    public void initializeFolderFileTable(){
        // The columns have no declared types, which SQLite accepts; "if not exists" makes a
        // repeated call harmless.
        mDatabase.execSQL("create table if not exists files (_id integer primary key autoincrement,id_folderfile,parent,children,file_name,file_modified_date," +
                "is_project,is_photo,file_path,is_video,created_by,creator_name,address,city,state,zip,last_mod_con_id,last_mod_name,project_type,contact_id,contact_name,is_archived," +
                "is_canadian,currency,is_template,country_setting,custom_color,company_id,company_name,is_inactive,lat,lon,scope_of_work," +
                "is_ungrouped,total_time,total_money,project_number,project_notes,number_folders,number_images," +
                "number_albums,number_files,ext,size,type,parent_name,project_id,project_name,tiny_url," +
                "md5,is_deleted,is_album,number_children,is_folder,number_comments,caption,full_name,is_recent_attachment," +
                "is_perm_attachment,is_private,is_client_folder,is_client_upload_folder,is_shared_with_clients,is_shared_with_subs,is_offline,last_accessed,date_created,thumbnail_path,date_taken,files_downloaded," +
                "add_project,edit_project,delete_project,file_add,file_edit,file_delete)");

    }

    /**
     * Recurses depth-first, deleting each descendant after its own children. The row for parentId
     * itself is not deleted here. A child id with no row (deleted by a refresh) has nothing below it.
     */
    public void deleteFolderWithChildren(Integer parentId){
        // Looks up the parent fresh on each call, so a missing row or null children list ends the
        // recursion.
        FolderFile parent = sFolderFileLab.getFolderFile(parentId);
        List<Integer> children = parent != null ? parent.getChildren() : null;
        if(children != null && children.size() > 0){
            for(Integer child : children){
                deleteFolderWithChildren(child);
                // Re-read after recursing: the child row is still present, because recursion
                // deletes only rows below it.
                FolderFile newChild = sFolderFileLab.getFolderFile(child);

                sFolderFileLab.deleteFolderFile(newChild);
            }
        }

    }

    /**
     * Matches on id_folderfile, so a record never inserted is left unwritten, with no error.
     */
    public void updateFolderFile(FolderFile folderFile){
        String uuidString = folderFile.getId().toString();
        ContentValues values = getContentValues(folderFile);
        mDatabase.update("files",values,"id_folderfile=?", new String[]{uuidString});
    }


    /**
     * getId, getParent and all four date getters are dereferenced, so each must be non-null or
     * this throws NullPointerException.
     */
    private static ContentValues getContentValues(FolderFile folderFile){
        ContentValues values = new ContentValues();
        values.put("id_folderfile",folderFile.getId().toString());
        values.put("parent",folderFile.getParent().toString());
        List<Integer> foldersChildren = folderFile.getChildren();
        String finalChild = "";
        // Children are flattened into one comma-terminated string: [3, 7] becomes "3,7,", while a
        // null or empty list gives "".
        if(foldersChildren != null) {
            for (int i = 0; i < foldersChildren.size(); i++) {
                String child = folderFile.getChildren().get(i)+",";

                //done this way to put all children in one string as soon as we store them.

                finalChild = finalChild + child;
            }
        } else {
            finalChild = "";
        }
        values.put("children",finalChild);
        values.put("file_name",folderFile.getName());
        // Dates are stored as epoch milliseconds via getTime.
        values.put("file_modified_date",folderFile.getModifiedDate().getTime());
        values.put("is_project",folderFile.isProject());
        values.put("is_photo",folderFile.isPhoto());
        values.put("file_path", folderFile.getFilePath());
        values.put("is_video",folderFile.isVideo());
        values.put("created_by",folderFile.getCreatedBy());
        values.put("creator_name",folderFile.getCreatorName());
        values.put("address",folderFile.getAddress());
        values.put("city",folderFile.getCity());
        values.put("state",folderFile.getState());
        values.put("zip",folderFile.getZip());
        values.put("last_mod_con_id",folderFile.getLastModifiedContactId());
        values.put("last_mod_name",folderFile.getLastModifiedName());
        values.put("project_type",folderFile.getProjectType());
        values.put("contact_id",folderFile.getContactId());
        values.put("contact_name",folderFile.getContactName());
        values.put("is_archived",folderFile.isArchived());
        values.put("is_canadian",folderFile.isCanadian());
        values.put("currency",folderFile.getCurrency());
        values.put("is_template",folderFile.isTemplate());
        values.put("country_setting",folderFile.getCountrySetting());
        values.put("custom_color",folderFile.getCustomColor());
        values.put("company_id",folderFile.getCompanyId());
        values.put("company_name",folderFile.getCompanyName());
        values.put("is_inactive",folderFile.isInactive());
        values.put("scope_of_work",folderFile.getScopeOfWork());
        values.put("is_ungrouped",folderFile.isUngrouped());
        values.put("total_time",folderFile.getTotalTime());
        values.put("total_money",folderFile.getTotalMoney());
        values.put("project_number",folderFile.getProjectNumber());
        values.put("project_notes",folderFile.getProjectNotes());
        values.put("number_folders",folderFile.getNumberFolders());
        values.put("number_images",folderFile.getNumberImages());
        values.put("number_albums",folderFile.getNumberAlbums());
        values.put("number_files",folderFile.getNumberAlbums());
        values.put("ext",folderFile.getExt());
        values.put("size",folderFile.getSize());
        values.put("type",folderFile.getType());
        values.put("parent_name",folderFile.getParentName());
        values.put("project_id",folderFile.getProjectId());
        values.put("project_name",folderFile.getProjectName());
        values.put("tiny_url",folderFile.getTinyUrl());
        values.put("md5",folderFile.getMd5());
        values.put("is_deleted",folderFile.isDeleted());
        values.put("is_album",folderFile.isAlbum());
        values.put("number_children",folderFile.getNumberOfChildren());
        values.put("is_folder",folderFile.isFolder());
        values.put("number_comments",folderFile.getNumberComments());
        values.put("caption",folderFile.getCaption());
        values.put("full_name",folderFile.getFullName());
        values.put("is_recent_attachment",folderFile.isRecentAttachment());
        values.put("is_perm_attachment",folderFile.isPermAttachment());
        values.put("is_private",folderFile.isPrivate());
        values.put("is_client_folder",folderFile.isClientFolder());
        values.put("is_client_upload_folder",folderFile.isClientUploadFolder());
        values.put("is_shared_with_clients",folderFile.isSharedWithClients());
        values.put("is_shared_with_subs",folderFile.isSharedWithSubs());
        values.put("is_offline",folderFile.isOffline());
        values.put("date_created",folderFile.getDateCreated().getTime());
        values.put("last_accessed",folderFile.getLastAccessed().getTime());
        values.put("date_taken",folderFile.getDateTaken().getTime());
        values.put("thumbnail_path", folderFile.getThumbnailFilePath());
        // Stored explicitly as 1 or 0.
        if(folderFile.isFilesDownloaded()){
            values.put("files_downloaded",1);
        }else{
            values.put("files_downloaded", 0);
        }

        //folder permissions
        values.put("add_project",folderFile.getmAddProject());
        values.put("edit_project",folderFile.getmEditProject());
        values.put("delete_project",folderFile.getmDeleteProject());
        values.put("file_add",folderFile.getmAddFile());
        values.put("file_edit",folderFile.getmEditFile());
        values.put("file_delete",folderFile.getmDeleteFile());


        return values;

    }

    //pass in the columns to query against, and the data to check against.
    private ItemCursorWrapper queryFolderFiles(String whereClause, String[] whereArgs){
        // A null column list returns all columns, and null where arguments return every row.
        Cursor cursor = mDatabase.query(
                "files",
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
     * Only drops the reference; System.gc is a request the runtime may ignore.
     */
    public void clearMapFromMemory(){
        mBitmapHashMap = null;
        System.gc();
    }

   /**
    * Example: stored ids [5, 5, 9] where 9 has no row returns [file 5] and leaves the stored list
    * as [5].
    */
   public List<FolderFile> getOfflineFiles() {
        List<FolderFile> folderFiles = new ArrayList<>();
       FolderFileLab folderFileLab;
       folderFileLab = get(mContext);
       if(sOfflineFiles != null) {
           Iterator<Integer> iterator = sOfflineFiles.iterator();
           while (iterator.hasNext()) {
               Integer folderFileId = iterator.next();
               FolderFile folderFile = folderFileLab.getFolderFile(folderFileId);
               // Duplicates are decided by FolderFile equality. The repeated id, or one with no
               // matching row, is removed through the iterator, which is the only way to remove
               // during iteration without a ConcurrentModificationException.
               if(folderFile != null && !folderFiles.contains(folderFile)) {
                   folderFiles.add(folderFileLab.getFolderFile(folderFileId));
               }else{
                   iterator.remove();
               }

           }
       }
       return folderFiles;

    }

    /**
     * Creates the list on first use and ignores an id already present.
     */
    public void addOfflineFile(Integer id){
        if(sOfflineFiles == null){
            sOfflineFiles = new ArrayList<>();
        }
        if(!sOfflineFiles.contains(id)) {
            sOfflineFiles.add(id);
        }
    }

    /**
     * The Integer argument selects remove(Object), so this removes by value, not by index.
     */
    public void removeOfflineFile(Integer folderFileId){
        sOfflineFiles.remove(folderFileId);
    }

    /**
     * The given list itself becomes the shared list, so later add and remove calls change the
     * caller's list too; passing null leaves it null.
     */
    public void setOfflineFiles(List<Integer> offlineList){
        if(sOfflineFiles == null){
            sOfflineFiles = new ArrayList<>();

        }
        sOfflineFiles = offlineList;
    }

    /**
     * Returns rows in stored-id order and removes ids that no longer resolve to a row.
     */
    public List<FolderFile> getArchivedProjects(){

        List<FolderFile> folderFiles = new ArrayList<>();
        FolderFileLab folderFileLab;
        folderFileLab = get(mContext);
        if(sArchivedProjects != null) {
            Iterator<Integer> iterator = sArchivedProjects.iterator();
            while (iterator.hasNext()) {
                Integer folderFileId = iterator.next();
                FolderFile folderFile = folderFileLab.getFolderFile(folderFileId);
                if(folderFile != null) {
                    folderFiles.add(folderFile);
                }else{
                    //its not here for some reason so lets remove it
                    iterator.remove();
                }
            }
        }
        return folderFiles;
    }

    /**
     * Appends with no duplicate check, unlike addOfflineFile, so a repeated id is returned twice
     * by getArchivedProjects.
     */
    public void addArchivedProject(Integer folderFileId){
        if(sArchivedProjects == null){
            sArchivedProjects = new ArrayList<>();
        }
        sArchivedProjects.add(folderFileId);
    }

    /**
     * Removes by value, as in removeOfflineFile.
     */
    public void removeArchivedProject(Integer folderFileId){
        sArchivedProjects.remove(folderFileId);
    }

    /**
     * Adds archived, non-deleted rows to the archive list and rows with a file path to the offline
     * list; ids already present are skipped and existing entries are kept. Reading through
     * getFolderFiles also refreshes the static cache.
     */
    public void initializeArchiveProjectsAndOfflineFiles(){
        FolderFileLab folderFileLab = FolderFileLab.get(mContext);
        List<FolderFile> folderFiles = folderFileLab.getFolderFiles();
        if(sArchivedProjects == null){
            sArchivedProjects = new ArrayList<>();
        }

        if(sOfflineFiles == null){
            sOfflineFiles = new ArrayList<>();
        }

        for(FolderFile folderFile : folderFiles) {
            if(folderFile.isArchived() && !folderFile.isDeleted()){
                if(!sArchivedProjects.contains(folderFile.getId())) {
                    sArchivedProjects.add(folderFile.getId());
                }
            }

            if(folderFile.getFilePath() != null) {
                if(!sOfflineFiles.contains(folderFile.getId())) {
                    sOfflineFiles.add(folderFile.getId());
                }
            }
        }
    }

    /**
     * Returns the shared list itself, which is null until it has been created.
     */
    public List<Integer> getArchivedProjectsIds(){
        return sArchivedProjects;
    }

    // Keep Track of where we actually are

    public Integer getParentCurrent() {
        return parentCurrent;
    }

    /**
     * Stored only; nothing shown here reads it except getParentCurrent.
     */
    public void setParentCurrent(Integer parentCurrent) {
        this.parentCurrent = parentCurrent;
    }


}
