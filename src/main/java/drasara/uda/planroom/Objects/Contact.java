/*
 * Holds one contact as a data bean whose fields map one to one onto server keys, with a getter and
 * a setter for each. compareTo gives an alphabetical order for contact lists and copes with
 * missing names through the null-to-empty helper text. mDateModified is the only member Gson
 * skips. It is stamped when the object is constructed, whether by the app or by Gson through the
 * no-argument constructor, and it can be replaced through setDateModified.
 */
package drasara.uda.planroom.Objects;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A contact (the user's own one too). Gson fills it from the server's JSON by the keys below.
 */
public class Contact implements Comparable<Contact> {

    /**
     * ID is an Integer, so a contact whose JSON lacks the key keeps null rather than 0; callers
     * that unbox it must check for null first.
     */
    @SerializedName("ID")
    private Integer mId;
    /**
     * First and last name decide compareTo below; either may be null and is then sorted as an
     * empty string.
     */
    @SerializedName("FIRST_NAME")
    private String mFirstName;
    @SerializedName("LAST_NAME")
    private String mLastName;
    @SerializedName("ROLE")
    private String mRole;
    @SerializedName("EMAIL")
    private String mEmail;
    @SerializedName("ACCOUNT")
    private String mAccount;
    /**
     * DISPLAY_NAME is stored on its own and is never rebuilt from the name parts by this class, so
     * changing a name part leaves it as it was.
     */
    @SerializedName("DISPLAY_NAME")
    private String mDisplayName;
    @SerializedName("COMPANY")
    private String mCompany;
    @SerializedName("ADDRESS")
    private String mAddress;
    @SerializedName("CITY")
    private String mCity;
    @SerializedName("STATE")
    private String mState;
    @SerializedName("ZIP")
    private String mZip;
    @SerializedName("PHONE")
    private String mPhone;
    @SerializedName("MOBILE_PHONE")
    private String mMobilePhone;
    @SerializedName("MOBILE_PROVIDER")
    private String mMobileProvider;
    @SerializedName("FAX")
    private String mFax;
    @SerializedName("LMOD_BY")
    private Integer mLastModifiedContactId;
    @SerializedName("LMOD_NAME")
    private String mLastModifiedname;
    /**
     * A primitive boolean: a missing IS_COMPANY key leaves false, so absent and false read the
     * same.
     */
    @SerializedName("IS_COMPANY")
    private boolean mIsCompany;
    @SerializedName("MIDDLE_NAME")
    private String mMiddleName;
    @SerializedName("WEBSITE")
    private String mWebsite;
    @SerializedName("SUMMARY")
    private String mSummary;
    @SerializedName("EXPERIENCE")
    private String mExperience;
    @SerializedName("CREATED_BY")
    private Integer mCreatorId;
    @SerializedName("CREATED_NAME")
    private String mCreatorName;
    /**
     * Integer, so a missing TIMEZONE_OFFSET stays null rather than reading as an offset of 0.
     */
    @SerializedName("TIMEZONE_OFFSET")
    private Integer mTimezoneOffset;
    /**
     * Primitive like mIsCompany, so a missing AUTO_TIMEZONE key reads as false.
     */
    @SerializedName("AUTO_TIMEZONE")
    private boolean mIsAutoTimezone;
    @SerializedName("COMPANY_ID")
    private Integer mCompanyId;
    @SerializedName("COMPANY_NAME")
    private String mCompanyName;
    /**
     * Integer, so a missing COUNTRY_SETTING leaves null rather than 0.
     */
    @SerializedName("COUNTRY_SETTING")
    private Integer mCountrySetting;
    @SerializedName("LANGUAGE_SETTING")
    private String mLanguageSetting;
    /**
     * Both coordinates are boxed Doubles. A missing LAT or LON stays null, so getLat or getLon
     * return null, and unboxing that result to double throws a NullPointerException.
     */
    @SerializedName("LAT")
    private Double mLat;
    @SerializedName("LON")
    private Double mLon;
    /**
     * Permission, premium, token and subscription values are kept as raw text; this class neither
     * parses nor checks them.
     */
    @SerializedName("COMPANY_PERMISSIONS")
    private String mCompanyPermissions;
    @SerializedName("PREMIUM")
    private String mPremium;
    @SerializedName("MOBILE_TOKENS")
    private String mMobileTokens;
    @SerializedName("SUBSCRIPTION")
    private String mSubscription;
    @SerializedName("PREMIUM_TYPE")
    private String mPremiumType;
    @SerializedName("FIELD")
    private String mField;

    // Kept by the app, never read from JSON. Defaults to now, since the contacts table stores it
    // and contacts are stored without it being set.
    private transient Date mDateModified = new Date();

    /**
     * Gson calls this no-argument constructor, so the initialiser on mDateModified also runs for
     * parsed contacts and stamps them with the time of parsing.
     */
    public Contact() {
    }

    /**
     * By first name, then last name, ignoring case, so contacts with the same initial are next to
     * each other. Missing names count as empty.
     */
    @Override
    public int compareTo(Contact other) {
        // The names pass through text so that null never reaches compareToIgnoreCase, which would
        // throw. Example: alpha against Beta compares a with b ignoring case and gives a negative
        // value, so alpha sorts first, even though plain compareTo would put the uppercase B
        // first.
        int result = text(mFirstName).compareToIgnoreCase(text(other.mFirstName));
        // The last name decides only when the first names match ignoring case; for example, alpha
        // and ALPHA give 0 here.
        if (result == 0) {
            // Still 0 if both parts match ignoring case, so two such contacts are equal for
            // sorting even when their ids differ; a stable sort keeps them in their input order.
            result = text(mLastName).compareToIgnoreCase(text(other.mLastName));
        }
        return result;
    }

    /**
     * Mapping null to the empty string makes a contact with no first name sort before every named
     * one, since the empty string compares lowest.
     */
    private static String text(String s) {
        return s == null ? "" : s;
    }

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getRole() {
        return mRole;
    }

    public void setRole(String role) {
        mRole = role;
    }

    /**
     * Null only if setDateModified was given null, because the field starts at the time the object
     * was constructed.
     */
    public Date getDateModified() {
        return mDateModified;
    }

    /**
     * Accepts null without a check; getDateModified then returns null.
     */
    public void setDateModified(Date dateModified) {
        mDateModified = dateModified;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String company) {
        mCompany = company;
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

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getMobilePhone() {
        return mMobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        mMobilePhone = mobilePhone;
    }

    public String getMobileProvider() {
        return mMobileProvider;
    }

    public void setMobileProvider(String mobileProvider) {
        mMobileProvider = mobileProvider;
    }

    public String getFax() {
        return mFax;
    }

    public void setFax(String fax) {
        mFax = fax;
    }

    public Integer getLastModifiedContactId() {
        return mLastModifiedContactId;
    }

    public void setLastModifiedContactId(Integer lastModifiedContactId) {
        mLastModifiedContactId = lastModifiedContactId;
    }

    public String getLastModifiedname() {
        return mLastModifiedname;
    }

    public void setLastModifiedname(String lastModifiedname) {
        mLastModifiedname = lastModifiedname;
    }

    /**
     * Returns false both when IS_COMPANY was false and when the key was absent.
     */
    public boolean isCompany() {
        return mIsCompany;
    }

    public void setIsCompany(boolean company) {
        mIsCompany = company;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public void setMiddleName(String middleName) {
        mMiddleName = middleName;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public String getSummary() {
        return mSummary;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public String getExperience() {
        return mExperience;
    }

    public void setExperience(String experience) {
        mExperience = experience;
    }

    public Integer getCreatorId() {
        return mCreatorId;
    }

    public void setCreatorId(Integer creatorId) {
        mCreatorId = creatorId;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public void setCreatorName(String creatorName) {
        mCreatorName = creatorName;
    }

    public Integer getTimezoneOffset() {
        return mTimezoneOffset;
    }

    public void setTimezoneOffset(Integer timezoneOffset) {
        mTimezoneOffset = timezoneOffset;
    }

    public boolean isAutoTimezone() {
        return mIsAutoTimezone;
    }

    public void setIsAutoTimezone(boolean autoTimezone) {
        mIsAutoTimezone = autoTimezone;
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

    public Integer getCountrySetting() {
        return mCountrySetting;
    }

    public void setCountrySetting(Integer countrySetting) {
        mCountrySetting = countrySetting;
    }

    public String getLanguageSetting() {
        return mLanguageSetting;
    }

    public void setLanguageSetting(String languageSetting) {
        mLanguageSetting = languageSetting;
    }

    public Double getLat() {
        return mLat;
    }

    public void setLat(Double lat) {
        mLat = lat;
    }

    public Double getLon() {
        return mLon;
    }

    public void setLon(Double lon) {
        mLon = lon;
    }

    public String getCompanyPermissions() {
        return mCompanyPermissions;
    }

    public void setCompanyPermissions(String companyPermissions) {
        mCompanyPermissions = companyPermissions;
    }

    public String getPremium() {
        return mPremium;
    }

    public void setPremium(String premium) {
        mPremium = premium;
    }

    public String getMobileTokens() {
        return mMobileTokens;
    }

    public void setMobileTokens(String mobileTokens) {
        mMobileTokens = mobileTokens;
    }

    public String getSubscription() {
        return mSubscription;
    }

    public void setSubscription(String subscription) {
        mSubscription = subscription;
    }

    public String getPremiumType() {
        return mPremiumType;
    }

    public void setPremiumType(String premiumType) {
        mPremiumType = premiumType;
    }

    public String getField() {
        return mField;
    }

    public void setField(String field) {
        mField = field;
    }
}
