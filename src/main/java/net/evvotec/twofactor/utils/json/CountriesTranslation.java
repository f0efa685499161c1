/*
 * Gson target for one translation file: its locale and a map from ISO code to country name.
 */
package net.evvotec.twofactor.utils.json;

import java.util.Map;

public class CountriesTranslation {

    private String locale;

    private Map<String, String> countries;

    public String getLocale() {
        return locale;
    }

    public Map<String, String> getCountries() {
        return countries;
    }
}
