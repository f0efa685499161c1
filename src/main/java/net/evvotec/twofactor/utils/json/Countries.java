/*
 * Holds country rows that Gson parses from countries.json, each a list of name, ISO code and
 * prefix number, and turns them into Country objects. localize overwrites names in place from a
 * per-language translation, so lists built afterwards carry the translated names.
 */
package net.evvotec.twofactor.utils.json;

import android.content.Context;

import model.Country;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Countries implements Serializable {
    private static final int COUNTRY_NAME_FIELD = 0;
    private static final int COUNTRY_ISO_FIELD = 1;
    private static final int COUNTRY_PREFIX_NUMBER_FIELD = 2;

    /**
     * Gson fills this by field name; every row needs at least three entries, or the lookups by
     * field index throw.
     */
    public List<List<String>> countries;

    public Countries() {
        this.countries = new ArrayList<>();
    }

    /**
     * Each Country gets its position in countries as its index, and localize never reorders the
     * list.
     */
    public List<Country> getCountriesAsList() {
        List<Country> result = new ArrayList<>();
        int index = 0;
        for (List<String> country : countries) {
            result.add(new Country(country.get(COUNTRY_NAME_FIELD),
                    country.get(COUNTRY_ISO_FIELD), country.get(COUNTRY_PREFIX_NUMBER_FIELD),
                    index));
            index++;
        }
        return result;
    }

    public Country getCountryByIso(String iso) {
        int index = 0;
        for (List<String> country : countries) {
            // Matching ignores case, so "us" finds "US"; iso must not be null, and null is
            // returned when no row matches.
            if (iso.equalsIgnoreCase(country.get(COUNTRY_ISO_FIELD))) {
                return new Country(country.get(COUNTRY_NAME_FIELD),
                        country.get(COUNTRY_ISO_FIELD), country.get(COUNTRY_PREFIX_NUMBER_FIELD),
                        index);
            }
            index++;
        }
        return null;
    }

    public void localize(Context context, String language) {
        CountriesTranslation translation = JsonUtils.getCountriesTranslationData(context, language);
        if (translation != null) {
            for (List<String> country : countries) {
                String countryIso = country.get(COUNTRY_ISO_FIELD);
                // Rows whose ISO code is absent from the translation map keep their current name;
                // a missing translation file leaves every row unchanged.
                String newCountryName = translation.getCountries().get(countryIso);
                if (newCountryName != null) {
                    country.set(COUNTRY_NAME_FIELD, newCountryName);
                }
            }
        }
    }
}
