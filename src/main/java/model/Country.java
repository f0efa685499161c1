package model;

import java.io.Serializable;

/**
 * One country of the list: its (localized) name, ISO code, dial prefix without "+", and its
 * position in the list.
 */
public class Country implements Serializable {

    private final String countryName;
    private final String countryIso;
    private final String phoneCode;
    private final int index;

    public Country(String countryName, String countryIso, String phoneCode, int index) {
        this.countryName = countryName;
        this.countryIso = countryIso;
        this.phoneCode = phoneCode;
        this.index = index;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public int getIndex() {
        return index;
    }
}
