package drasara.uda.planroom.Objects;

/**
 * A contact type (trade) of the contact form; its value is stored as the contact's field.
 */
public class ContactType {

    private Integer mId;
    private String mValue;

    public ContactType(Integer id, String value) {
        mId = id;
        mValue = value;
    }

    public Integer getId() {
        return mId;
    }

    public String getValue() {
        return mValue;
    }
}
