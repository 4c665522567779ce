/*
 * Holds one comment as a data bean, with setters for most of its keys but getters only for the
 * text, the contact's name, the three date strings and the creation Date. Gson neither sets nor
 * writes the transient Date members. getCreationDate therefore returns null until setCreationDate
 * has been called on the object.
 */
package drasara.uda.planroom.Objects;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A comment on a project or file. Gson fills it from the server's JSON by the same keys
 * CommentServices reads; the dates come as text and are parsed by the app into the Date members.
 */
public class Comment {

    /**
     * Integer rather than int, so a missing ID stays null instead of 0; by default Gson leaves
     * null fields out when it writes JSON.
     */
    @SerializedName("ID")
    private Integer mId;
    @SerializedName("TXT")
    private String mText;
    @SerializedName("CON_ID")
    private Integer mContactId;
    @SerializedName("CON_NAME")
    private String mContactName;
    @SerializedName("PRJ_ID")
    private Integer mProjectId;
    @SerializedName("FILE_ID")
    private Integer mFileId;
    @SerializedName("PROJECT_NAME")
    private String mProjectName;
    @SerializedName("NOTE_NAME")
    private String mNoteName;
    @SerializedName("LMOD")
    private String mLmodString;
    /**
     * The date strings are kept exactly as received; no member of this class converts them or
     * keeps them in step with the Date members.
     */
    @SerializedName("LASTEDITDATE")
    private String mLastEditDateString;
    @SerializedName("CREATIONDATE")
    private String mCreationDateString;

    // Parsed by the app from the strings above, never read from JSON.
    private transient Date mLmod;
    private transient Date mLastEditDate;
    private transient Date mCreationDate;

    public Comment() {
    }

    public void setId(Integer id) {
        mId = id;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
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

    public void setProjectId(Integer projectId) {
        mProjectId = projectId;
    }

    public void setFileId(Integer fileId) {
        mFileId = fileId;
    }

    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    public void setNoteName(String noteName) {
        mNoteName = noteName;
    }

    public String getmLmodString() {
        return mLmodString;
    }

    public String getmLastEditDateString() {
        return mLastEditDateString;
    }

    public String getmCreationDateString() {
        return mCreationDateString;
    }

    public void setLmod(Date lmod) {
        mLmod = lmod;
    }

    public void setLastEditDate(Date lastEditDate) {
        mLastEditDate = lastEditDate;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(Date creationDate) {
        mCreationDate = creationDate;
    }
}
