/*
 * Uses one class for every node of the project tree. Flags such as mIsFolder, mIsAlbum, mIsPhoto,
 * mIsVideo and the app-set mIsProject tell the kinds apart, and footer and placeholder rows are
 * marked by flags too. The parent link comes from PARENT_ID, while the app builds the child list
 * through addChild and removeChild. compareTo orders items for display; equals and hashCode go by
 * id, so two objects with the same id count as one in lists, sets and maps. getPhotoFileName joins
 * name and extension.
 */
package drasara.uda.planroom.Objects;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One project, folder, album or file. Gson fills it from the server's JSON by the keys below; the
 * transient members are kept by the app itself (and in the files table) and never read from JSON.
 */
public class FolderFile implements Comparable<FolderFile> {

    /**
     * Integer, and the basis of equals and hashCode: while it is null an item equals only itself
     * and hashes to 0.
     */
    @SerializedName("ID")
    private Integer mId;
    /**
     * Id of the containing item; it stays null when PARENT_ID is absent.
     */
    @SerializedName("PARENT_ID")
    private Integer mParent;
    @SerializedName("NAME")
    private String mName;
    // The server's last modified text, parsed by the app into mModifiedDate.
    @SerializedName("LMOD")
    private String mLModString;
    /**
     * Like every primitive boolean flag here, a key missing from the JSON leaves false.
     */
    @SerializedName("IS_PHOTO")
    private boolean mIsPhoto;
    @SerializedName("IS_VIDEO")
    private boolean mIsVideo;
    @SerializedName("CREATED_BY")
    private Integer mCreatedBy;
    @SerializedName("CREATED_NAME")
    private String mCreatorName;
    @SerializedName("ADDRESS")
    private String mAddress;
    @SerializedName("CITY")
    private String mCity;
    @SerializedName("STATE")
    private String mState;
    @SerializedName("ZIP")
    private String mZip;
    @SerializedName("LMOD_BY")
    private Integer mLastModifiedContactId;
    @SerializedName("LMOD_NAME")
    private String mLastModifiedName;
    @SerializedName("PROJECT_TYPE")
    private String mProjectType;
    @SerializedName("CON_ID")
    private Integer mContactId;
    @SerializedName("CON_NAME")
    private String mContactName;
    @SerializedName("IS_ARCHIVED")
    private boolean mIsArchived;
    @SerializedName("IS_CANADIAN")
    private boolean mIsCanadian;
    @SerializedName("CURRENCY")
    private String mCurrency;
    @SerializedName("IS_TEMPLATE")
    private boolean mIsTemplate;
    @SerializedName("COUNTRY_SETTING")
    private Integer mCountrySetting;
    @SerializedName("CUSTOM_COLOR")
    private String mCustomColor;
    @SerializedName("COMPANY_ID")
    private Integer mCompanyId;
    @SerializedName("COMPANY_NAME")
    private String mCompanyName;
    @SerializedName("IS_INACTIVE")
    private boolean mIsInactive;
    @SerializedName("SCOPE_OF_WORK")
    private String mScopeOfWork;
    @SerializedName("IS_UNGROUPED")
    private boolean mIsUngrouped;
    /**
     * Both totals are boxed Doubles, so missing values stay null, and unboxing them to double
     * throws.
     */
    @SerializedName("TOTAL_TIME")
    private Double mTotalTime;
    @SerializedName("TOTAL_MONEY")
    private Double mTotalMoney;
    @SerializedName("PROJECT_NUMBER")
    private String mProjectNumber;
    @SerializedName("PROJECT_NOTES")
    private String mProjectNotes;
    /**
     * These counts come from the server and are kept apart from mChildren, which the app fills;
     * nothing here keeps the two in step.
     */
    @SerializedName("NUMBER_FOLDERS")
    private Integer mNumberFolders;
    @SerializedName("NUMBER_IMAGES")
    private Integer mNumberImages;
    @SerializedName("NUMBER_ALBUMS")
    private Integer mNumberAlbums;
    @SerializedName("EXT")
    private String mExt;
    /**
     * Long rather than Integer, so values above Integer.MAX_VALUE fit; null when SIZE is absent.
     */
    @SerializedName("SIZE")
    private Long mSize;
    @SerializedName("TYPE")
    private String mType;
    @SerializedName("PARENT_NAME")
    private String mParentName;
    @SerializedName("PRJ_ID")
    private Integer mProjectId;
    @SerializedName("PROJECT_NAME")
    private String mProjectName;
    @SerializedName("TINY_URL")
    private String mTinyUrl;
    @SerializedName("MD5")
    private String mMd5;
    @SerializedName("IS_DELETED")
    private boolean mIsDeleted;
    @SerializedName("IS_ALBUM")
    private boolean mIsAlbum;
    /**
     * The server's count of children, independent of getChildren().size(); the two can differ.
     */
    @SerializedName("NUMBER_CHILDREN")
    private Integer mNumberOfChildren;
    @SerializedName("IS_FOLDER")
    private boolean mIsFolder;
    @SerializedName("NUMBER_COMMENTS")
    private Integer mNumberComments;
    @SerializedName("CAPTION")
    private String mCaption;
    @SerializedName("FULL_NAME")
    private String mFullName;
    @SerializedName("IS_RECENT_ATTACHMENT")
    private boolean mIsRecentAttachment;
    @SerializedName("IS_PERM_ATTACHMENT")
    private boolean mIsPermAttachment;
    @SerializedName("IS_PRIVATE")
    private boolean mIsPrivate;
    @SerializedName("IS_CLIENT_FOLDER")
    private boolean mIsClientFolder;
    @SerializedName("IS_CLIENT_UPLOAD_FOLDER")
    private boolean mIsClientUploadFolder;
    @SerializedName("SHARED_WITH_CLIENTS")
    private boolean mIsSharedWithClients;
    @SerializedName("SHARED_WITH_SUBS")
    private boolean mIsSharedWithSubs;

    // Permissions: 0 means not permitted.
    @SerializedName("ADD_PROJECT")
    private int mAddProject;
    @SerializedName("EDIT_PROJECT")
    private int mEditProject;
    @SerializedName("DELETE_PROJECT")
    private int mDeleteProject;
    @SerializedName("ADD_FILE")
    private int mAddFile;
    @SerializedName("EDIT_FILE")
    private int mEditFile;
    /**
     * As with all six permission ints, a key absent from the JSON leaves 0, so a permission the
     * server leaves out reads as not permitted.
     */
    @SerializedName("DELETE_FILE")
    private int mDeleteFile;

    // Kept by the app, never read from JSON. The dates default to now, since the files table
    // stores each of them and they are not always set before an item is stored.
    private transient List<Integer> mChildren = new ArrayList<>();
    /**
     * Set only through setIsProject; compareTo counts it as a container, like mIsFolder and
     * mIsAlbum.
     */
    private transient boolean mIsProject;
    /**
     * Holds the parsed form of mLModString once the app sets it; until then it holds the
     * construction time, not the server's value.
     */
    private transient Date mModifiedDate = new Date();
    private transient Date mDateCreated = new Date();
    private transient Date mLastAccessed = new Date();
    private transient Date mDateTaken = new Date();
    /**
     * Local paths set by the app; both stay null until set.
     */
    private transient String mFilePath;
    private transient String mThumbnailFilePath;
    private transient boolean mFilesDownloaded;
    private transient boolean mIsOffline;
    private transient boolean mIsNullPlaceholder;
    /**
     * Set only by the FolderFile(boolean) constructor. There is no setter, so an existing item
     * cannot later be turned into a footer.
     */
    private transient boolean mIsFooter;

    /**
     * Gson uses this constructor, so parsed items also get a fresh empty mChildren list and the
     * four dates stamped at parse time.
     */
    public FolderFile() {
    }

    /**
     * Makes the footer row of a list when isFooter is true.
     */
    public FolderFile(boolean isFooter) {
        // Every other field keeps its default. mId is null, so a footer equals only itself and
        // every footer hashes to 0.
        mIsFooter = isFooter;
    }

    /**
     * Folders, albums and projects come before files; within each group the order is by name,
     * ignoring case. Rows without a name go last.
     */
    @Override
    public int compareTo(FolderFile other) {
        // Example: an album named Zeta against a file named alpha gives -1, so the album comes
        // first despite its name.
        boolean container = mIsFolder || mIsAlbum || mIsProject;
        boolean otherContainer = other.mIsFolder || other.mIsAlbum || other.mIsProject;
        // Only mixed pairs are decided here; two containers, or two files, fall through to the
        // name test.
        if (container != otherContainer) {
            return container ? -1 : 1;
        }
        // Nulls are handled before compareToIgnoreCase, which would throw on a null receiver or
        // argument.
        if (mName == null || other.mName == null) {
            // Trace: this unnamed and other named gives 1, named against unnamed gives -1, and two
            // unnamed give 0, so unnamed rows gather at the end of their group.
            return mName == null ? (other.mName == null ? 0 : 1) : -1;
        }
        // Example: report and REPORT give 0, so their relative order is left to the sort even if
        // their ids differ.
        return mName.compareToIgnoreCase(other.mName);
    }

    /**
     * Two items are equal when they have the same id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof FolderFile)) {
            return false;
        }
        FolderFile other = (FolderFile) o;
        // A null id never equals anything but the same object, not even another item whose id is
        // also null.
        return mId != null && mId.equals(other.mId);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal items share an id and therefore a hash, and every item without an
        // id hashes to 0.
        return mId == null ? 0 : mId.hashCode();
    }

    public Integer getId() {
        return mId;
    }

    /**
     * Changing the id changes equality and the hash, so an item must not change its id while it
     * sits in a HashSet or serves as a HashMap key, or it can no longer be found there.
     */
    public void setId(Integer id) {
        mId = id;
    }

    public Integer getParent() {
        return mParent;
    }

    public void setParent(Integer parent) {
        mParent = parent;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this item's children.
     */
    public List<Integer> getChildren() {
        return mChildren;
    }

    /**
     * Stores the given list itself. Passing null makes later addChild and removeChild calls throw
     * a NullPointerException.
     */
    public void setChildren(List<Integer> children) {
        mChildren = children;
    }

    /**
     * Duplicates are not checked, so adding the same id twice stores it twice.
     */
    public void addChild(Integer child) {
        mChildren.add(child);
    }

    /**
     * Only the first matching id is removed, and an id that is not present leaves the list
     * unchanged.
     */
    public void removeChild(Integer child) {
        // An Integer argument removes by value, not by index.
        mChildren.remove(child);
    }

    public String getName() {
        return mName;
    }

    /**
     * The name is compareTo's sort key within a group, so a sorted list needs sorting again after
     * a rename.
     */
    public void setName(String name) {
        mName = name;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        mModifiedDate = modifiedDate;
    }

    /**
     * Raw LMOD text as the server sent it; the app parses it and stores the result through
     * setModifiedDate.
     */
    public String getmLModString() {
        return mLModString;
    }

    public boolean isProject() {
        return mIsProject;
    }

    public void setIsProject(boolean isProject) {
        mIsProject = isProject;
    }

    public boolean isPhoto() {
        return mIsPhoto;
    }

    public void setIsPhoto(boolean isPhoto) {
        mIsPhoto = isPhoto;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    public void setIsVideo(boolean isVideo) {
        mIsVideo = isVideo;
    }

    public Integer getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(Integer createdBy) {
        mCreatedBy = createdBy;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public void setCreatorName(String creatorName) {
        mCreatorName = creatorName;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String zip) {
        mZip = zip;
    }

    public Integer getLastModifiedContactId() {
        return mLastModifiedContactId;
    }

    public void setLastModifiedContactId(Integer lastModifiedContactId) {
        mLastModifiedContactId = lastModifiedContactId;
    }

    public String getLastModifiedName() {
        return mLastModifiedName;
    }

    public void setLastModifiedName(String lastModifiedName) {
        mLastModifiedName = lastModifiedName;
    }

    public String getProjectType() {
        return mProjectType;
    }

    public void setProjectType(String projectType) {
        mProjectType = projectType;
    }

    public Integer getContactId() {
        return mContactId;
    }

    public void setContactId(Integer contactId) {
        mContactId = contactId;
    }

    public String getContactName() {
        return mContactName;
    }

    public void setContactName(String contactName) {
        mContactName = contactName;
    }

    public boolean isArchived() {
        return mIsArchived;
    }

    public void setIsArchived(boolean isArchived) {
        mIsArchived = isArchived;
    }

    public boolean isCanadian() {
        return mIsCanadian;
    }

    public void setIsCanadian(boolean isCanadian) {
        mIsCanadian = isCanadian;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public boolean isTemplate() {
        return mIsTemplate;
    }

    public void setIsTemplate(boolean isTemplate) {
        mIsTemplate = isTemplate;
    }

    public Integer getCountrySetting() {
        return mCountrySetting;
    }

    public void setCountrySetting(Integer countrySetting) {
        mCountrySetting = countrySetting;
    }

    public String getCustomColor() {
        return mCustomColor;
    }

    public void setCustomColor(String customColor) {
        mCustomColor = customColor;
    }

    public Integer getCompanyId() {
        return mCompanyId;
    }

    public void setCompanyId(Integer companyId) {
        mCompanyId = companyId;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    public boolean isInactive() {
        return mIsInactive;
    }

    public void setIsInactive(boolean isInactive) {
        mIsInactive = isInactive;
    }

    public String getScopeOfWork() {
        return mScopeOfWork;
    }

    public void setScopeOfWork(String scopeOfWork) {
        mScopeOfWork = scopeOfWork;
    }

    public boolean isUngrouped() {
        return mIsUngrouped;
    }

    public void setIsUngrouped(boolean isUngrouped) {
        mIsUngrouped = isUngrouped;
    }

    public Double getTotalTime() {
        return mTotalTime;
    }

    public void setTotalTime(Double totalTime) {
        mTotalTime = totalTime;
    }

    public Double getTotalMoney() {
        return mTotalMoney;
    }

    public void setTotalMoney(Double totalMoney) {
        mTotalMoney = totalMoney;
    }

    public String getProjectNumber() {
        return mProjectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        mProjectNumber = projectNumber;
    }

    public String getProjectNotes() {
        return mProjectNotes;
    }

    public void setProjectNotes(String projectNotes) {
        mProjectNotes = projectNotes;
    }

    public Integer getNumberFolders() {
        return mNumberFolders;
    }

    public void setNumberFolders(Integer numberFolders) {
        mNumberFolders = numberFolders;
    }

    public Integer getNumberImages() {
        return mNumberImages;
    }

    public void setNumberImages(Integer numberImages) {
        mNumberImages = numberImages;
    }

    public Integer getNumberAlbums() {
        return mNumberAlbums;
    }

    public void setNumberAlbums(Integer numberAlbums) {
        mNumberAlbums = numberAlbums;
    }

    public String getExt() {
        return mExt;
    }

    public void setExt(String ext) {
        mExt = ext;
    }

    public Long getSize() {
        return mSize;
    }

    public void setSize(Long size) {
        mSize = size;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getParentName() {
        return mParentName;
    }

    public void setParentName(String parentName) {
        mParentName = parentName;
    }

    public Integer getProjectId() {
        return mProjectId;
    }

    public void setProjectId(Integer projectId) {
        mProjectId = projectId;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    public String getTinyUrl() {
        return mTinyUrl;
    }

    public void setTinyUrl(String tinyUrl) {
        mTinyUrl = tinyUrl;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        mIsDeleted = isDeleted;
    }

    public boolean isAlbum() {
        return mIsAlbum;
    }

    public void setIsAlbum(boolean isAlbum) {
        mIsAlbum = isAlbum;
    }

    public Integer getNumberOfChildren() {
        return mNumberOfChildren;
    }

    public void setNumberOfChildren(Integer numberOfChildren) {
        mNumberOfChildren = numberOfChildren;
    }

    public boolean isFolder() {
        return mIsFolder;
    }

    /**
     * Changing this flag, setIsAlbum or setIsProject can move the item between the two groups
     * compareTo sorts, so a sorted list needs sorting again.
     */
    public void setIsFolder(boolean isFolder) {
        mIsFolder = isFolder;
    }

    public Integer getNumberComments() {
        return mNumberComments;
    }

    public void setNumberComments(Integer numberComments) {
        mNumberComments = numberComments;
    }

    public String getCaption() {
        return mCaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    public boolean isRecentAttachment() {
        return mIsRecentAttachment;
    }

    public void setIsRecentAttachment(boolean isRecentAttachment) {
        mIsRecentAttachment = isRecentAttachment;
    }

    public boolean isPermAttachment() {
        return mIsPermAttachment;
    }

    public void setIsPermAttachment(boolean isPermAttachment) {
        mIsPermAttachment = isPermAttachment;
    }

    public boolean isPrivate() {
        return mIsPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        mIsPrivate = isPrivate;
    }

    public boolean isClientFolder() {
        return mIsClientFolder;
    }

    public void setIsClientFolder(boolean isClientFolder) {
        mIsClientFolder = isClientFolder;
    }

    public boolean isClientUploadFolder() {
        return mIsClientUploadFolder;
    }

    public void setIsClientUploadFolder(boolean isClientUploadFolder) {
        mIsClientUploadFolder = isClientUploadFolder;
    }

    public boolean isSharedWithClients() {
        return mIsSharedWithClients;
    }

    public void setIsSharedWithClients(boolean isSharedWithClients) {
        mIsSharedWithClients = isSharedWithClients;
    }

    public boolean isSharedWithSubs() {
        return mIsSharedWithSubs;
    }

    public void setIsSharedWithSubs(boolean isSharedWithSubs) {
        mIsSharedWithSubs = isSharedWithSubs;
    }

    public boolean isOffline() {
        return mIsOffline;
    }

    public void setIsOffline(boolean isOffline) {
        mIsOffline = isOffline;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    public Date getLastAccessed() {
        return mLastAccessed;
    }

    public void setLastAccessed(Date lastAccessed) {
        mLastAccessed = lastAccessed;
    }

    public Date getDateTaken() {
        return mDateTaken;
    }

    public void setDateTaken(Date dateTaken) {
        mDateTaken = dateTaken;
    }

    public String getThumbnailFilePath() {
        return mThumbnailFilePath;
    }

    public void setThumbnailFilePath(String thumbnailFilePath) {
        mThumbnailFilePath = thumbnailFilePath;
    }

    public boolean isFilesDownloaded() {
        return mFilesDownloaded;
    }

    public void setFilesDownloaded(boolean filesDownloaded) {
        mFilesDownloaded = filesDownloaded;
    }

    public int getmAddProject() {
        return mAddProject;
    }

    public void setmAddProject(int addProject) {
        mAddProject = addProject;
    }

    public int getmEditProject() {
        return mEditProject;
    }

    public void setmEditProject(int editProject) {
        mEditProject = editProject;
    }

    public int getmDeleteProject() {
        return mDeleteProject;
    }

    public void setmDeleteProject(int deleteProject) {
        mDeleteProject = deleteProject;
    }

    public int getmAddFile() {
        return mAddFile;
    }

    public void setmAddFile(int addFile) {
        mAddFile = addFile;
    }

    public int getmEditFile() {
        return mEditFile;
    }

    public void setmEditFile(int editFile) {
        mEditFile = editFile;
    }

    public int getmDeleteFile() {
        return mDeleteFile;
    }

    public void setmDeleteFile(int deleteFile) {
        mDeleteFile = deleteFile;
    }

    public boolean isNullPlaceholder() {
        return mIsNullPlaceholder;
    }

    public void setIsNullPlaceholder(boolean isNullPlaceholder) {
        mIsNullPlaceholder = isNullPlaceholder;
    }

    /**
     * True only for items built with new FolderFile(true).
     */
    public boolean isFooter() {
        return mIsFooter;
    }

    /**
     * The name the item has as a file: its name and extension.
     */
    public String getPhotoFileName() {
        // No separator is added between the two parts: name photo with extension .jpg gives
        // photo.jpg, but extension jpg gives photojpg. With no extension the bare name is
        // returned, and a null name with an extension gives the text null followed by the
        // extension.
        return mExt == null ? mName : mName + mExt;
    }
}
