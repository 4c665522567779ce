/*
 * Holds one call record as a plain data bean: Gson or the setters fill it, and matching getters
 * read it back. Its only behaviour is compareTo, which lets a list of logs be sorted so the newest
 * call appears first. That order depends on START_TIME staying in one fixed-width text form, so
 * that string order matches time order.
 */
package drasara.uda.planroom.Objects;

import com.google.gson.annotations.SerializedName;

/**
 * One call. Gson fills it from the server's JSON, by the same keys the app sends for a log.
 * Times are kept as the text they come in (yyyy-MM-dd'T'HH:mm:ss, UTC) and parsed by the screens.
 */
public class CallLog implements Comparable<CallLog> {

    /**
     * Integer rather than int, so a log whose JSON lacks ID keeps null instead of 0.
     */
    @SerializedName("ID")
    private Integer mId;
    @SerializedName("CREATED_BY")
    private Integer mCreatedBy;
    @SerializedName("CREATED_NAME")
    private String mCreator;
    @SerializedName("CON_ID")
    private Integer mConId;
    @SerializedName("CON_NAME")
    private String mConName;
    @SerializedName("START_TIME")
    private String mStartTime;
    @SerializedName("END_TIME")
    private String mEndTime;
    @SerializedName("NOTES")
    private String mNotes;
    @SerializedName("LABEL")
    private String mLabel;
    @SerializedName("NUMBER")
    private String mCallerNumber;
    @SerializedName("PRJ_ID")
    private Integer mProjectId;
    @SerializedName("PROJECT_NAME")
    private String mProjectName;
    /**
     * A primitive boolean, so a missing IS_MOBILE key leaves false and cannot be told apart from
     * an explicit false.
     */
    @SerializedName("IS_MOBILE")
    private boolean mIsMobile;
    /**
     * Raw last modified text as the server sent it; nothing in this class parses it.
     */
    @SerializedName("LMOD")
    private String mLmodDate;
    @SerializedName("LMOD_BY")
    private Integer mLmodBy;
    @SerializedName("LMOD_NAME")
    private String mLmodName;
    // One of android.provider.CallLog.Calls' types: 1 incoming, 2 outgoing, 3 missed.
    @SerializedName("TYPE")
    private int mType;

    /**
     * Gson can build the object through this no-argument constructor before it sets the fields, so
     * every field starts as null, false or 0.
     */
    public CallLog() {
    }

    /**
     * Newest first, by start time; the times are ISO text, so text order is time order. Logs
     * without a start time go last.
     */
    @Override
    public int compareTo(CallLog other) {
        // If either start time is missing, the nulls are ordered here, because String.compareTo
        // throws a NullPointerException on a null receiver or argument.
        if (mStartTime == null || other.mStartTime == null) {
            // Trace: this null and other set gives 1, so this sorts after other. This set and
            // other null gives -1. Both null gives 0, so logs without times gather at the end.
            return mStartTime == null ? (other.mStartTime == null ? 0 : 1) : -1;
        }
        // The operands are swapped to reverse the natural order. With this at T10:00:00 and other
        // at T09:00:00 on the same day, other's text is smaller, so the result is negative and the
        // newer log sorts first.
        return other.mStartTime.compareTo(mStartTime);
    }

    public Integer getmId() {
        return mId;
    }

    public void setmId(Integer id) {
        mId = id;
    }

    public Integer getmCreatedBy() {
        return mCreatedBy;
    }

    public void setmCreatedBy(Integer createdBy) {
        mCreatedBy = createdBy;
    }

    public String getmCreator() {
        return mCreator;
    }

    public void setmCreator(String creator) {
        mCreator = creator;
    }

    public Integer getmConId() {
        return mConId;
    }

    public void setmConId(Integer conId) {
        mConId = conId;
    }

    public String getmConName() {
        return mConName;
    }

    public void setmConName(String conName) {
        mConName = conName;
    }

    public String getmStartTime() {
        return mStartTime;
    }

    public void setmStartTime(String startTime) {
        mStartTime = startTime;
    }

    public String getmEndTime() {
        return mEndTime;
    }

    public void setmEndTime(String endTime) {
        mEndTime = endTime;
    }

    public String getmNotes() {
        return mNotes;
    }

    public void setmNotes(String notes) {
        mNotes = notes;
    }

    public String getmLabel() {
        return mLabel;
    }

    public void setmLabel(String label) {
        mLabel = label;
    }

    public String getmCallerNumber() {
        return mCallerNumber;
    }

    public void setmCallerNumber(String callerNumber) {
        mCallerNumber = callerNumber;
    }

    public Integer getmProjectId() {
        return mProjectId;
    }

    public void setmProjectId(Integer projectId) {
        mProjectId = projectId;
    }

    public String getmProjectName() {
        return mProjectName;
    }

    public void setmProjectName(String projectName) {
        mProjectName = projectName;
    }

    public boolean ismIsMobile() {
        return mIsMobile;
    }

    public void setmIsMobile(boolean isMobile) {
        mIsMobile = isMobile;
    }

    public String getmLmodDate() {
        return mLmodDate;
    }

    public void setmLmodDate(String lmodDate) {
        mLmodDate = lmodDate;
    }

    public Integer getmLmodBy() {
        return mLmodBy;
    }

    public void setmLmodBy(Integer lmodBy) {
        mLmodBy = lmodBy;
    }

    public String getmLmodNAME() {
        return mLmodName;
    }

    public void setmLmodName(String lmodName) {
        mLmodName = lmodName;
    }

    /**
     * Returns 0 when no TYPE value was set, and 0 is none of the three call types listed on the
     * field.
     */
    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
