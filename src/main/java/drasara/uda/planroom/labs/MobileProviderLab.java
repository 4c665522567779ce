/*
 * Holds one app-wide list of MobileProvider objects that callers set from outside, and looks one
 * up by display name.
 */
package drasara.uda.planroom.labs;

import java.util.ArrayList;
import java.util.List;

import drasara.uda.planroom.Objects.MobileProvider;

public class MobileProviderLab {
    private static MobileProviderLab sMobileProviderLab;
    private static List<MobileProvider> sMobileProviders;

    public static MobileProviderLab get(){
        if(sMobileProviderLab == null){
            sMobileProviderLab = new MobileProviderLab();

        }

        return sMobileProviderLab;
    }

    public void setMobileProviders(List<MobileProvider> mobileProviderList){
        sMobileProviders = mobileProviderList;
    }

    /**
     * Creates an empty list the first time if none was set, so this never returns null.
     */
    public List<MobileProvider> getMobileProviders(){
        if(sMobileProviders == null){
            sMobileProviders = new ArrayList<>();
        }
        return sMobileProviders;
    }

    /**
     * Linear scan returning the first exact, case-sensitive match, or null when none matches.
     */
    public MobileProvider getMobileProviderByDisplayName(String displayName) {
        for (MobileProvider mobileProvider : sMobileProviders) {
            if (mobileProvider.getDisplayName().equals(displayName)) {
                return mobileProvider;
            }
        }
        return null;
    }
}
