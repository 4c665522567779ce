package drasara.uda.planroom.Objects;

/**
 * A mobile carrier: the name shown in the spinner and the provider code sent and stored.
 */
public class MobileProvider {

    private String mDisplayName;
    private String mProvider;

    public MobileProvider(String displayName, String provider) {
        mDisplayName = displayName;
        mProvider = provider;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getProvider() {
        return mProvider;
    }
}
