/*
 * Keeps the Country list in memory behind a lazily created singleton; setCountries replaces the
 * whole list, and getCountry finds one entry by id.
 */
package drasara.uda.planroom.labs;

import java.util.ArrayList;
import java.util.List;

import drasara.uda.planroom.Objects.Country;

public class CountryLab {
    private static CountryLab sCountryLab;
    private static List<Country> sCountries;

    public static CountryLab get() {   // singleton pattern
        if (sCountryLab == null) {                             // singleton pattern
            sCountryLab = new CountryLab();             // singleton pattern
        }
        return sCountryLab;                                     // singleton pattern
    }
    public void setCountries(List<Country> countries) {
        sCountries = countries;
    }
    public List<Country> getCountries() {
        if(sCountries == null) {
            sCountries = new ArrayList<>();
        }
        return sCountries;
    }
    /**
     * Scans in list order and returns the first country whose getId() equals countryID, or null
     * when none does or countryID is null. The list must already be set, or created by
     * getCountries, or iterating it throws.
     */
    public Country getCountry(Integer countryID) {
        Country country = null;
        for(Country c : sCountries) {
            if(c.getId().equals(countryID)) {
                country = c;
                break;
            }
        }
        return country;
    }
}
