package drasara.uda.planroom.Objects;

/**
 * A country of the country spinners. The list order is the server's numbering, starting at 1.
 */
public class Country {

    private Integer mId;
    private String mText;

    public Country(Integer id, String text) {
        mId = id;
        mText = text;
    }

    public Integer getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }
}
