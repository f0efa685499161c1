/*
 * Loads bundled JSON assets as UTF-8 text and maps them with Gson onto Countries or
 * CountriesTranslation; an asset that cannot be opened or read becomes an empty string.
 */
package net.evvotec.twofactor.utils.json;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;

public class JsonUtils {

    private static final String COUNTRIES_ASSET_NAME = "countries.json";

    public static Countries getCountriesData(Context context) {
        String jsonString = loadJsonFromAsset(context, COUNTRIES_ASSET_NAME);
        Gson mapper = new Gson();
        return mapper.fromJson(jsonString, Countries.class);
    }

    /**
     * Locale "de" reads countries_locale/de.json; an empty result means the file could not be
     * read, so null is returned and localize keeps the original names.
     */
    public static CountriesTranslation getCountriesTranslationData(Context context, String locale) {
        String jsonString = loadJsonFromAsset(context,
                            "countries_locale/" + locale + ".json");
        CountriesTranslation translation = null;
        if (jsonString.length() != 0) {
            Gson mapper = new Gson();
            translation = mapper.fromJson(jsonString, CountriesTranslation.class);
        }
        return translation;
    }

    public static String loadJsonFromAsset(Context context, String jsonName) {
        String json = "";
        try {
            InputStream is = context.getAssets().open(jsonName);
            // The buffer is sized from available() and filled by a single read, which takes that
            // count as the whole asset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            return "";
        }

        return json;
    }
}
