/*
 * An Application subclass that keeps process-wide state in static fields: the application context,
 * the country list and selected country, a local phone number and a test-mode flag. onCreate fills
 * in the context and starts Flurry analytics. The other values stay null or false until their
 * setters run, so their getters can return null before then.
 */
package net.evvotec.twofactor;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import model.Country;

import java.util.Locale;

import net.evvotec.twofactor.utils.json.Countries;

import androidx.multidex.MultiDex;

public class AppManager extends Application {
    private static AppManager instance;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static Countries countries = null;
    private static Country country = null;
    private static String localPhoneNumber = null;

    public static Context getAppContext() { return appContext; }
    public static Countries getCountries() { return countries; }
    public static Country getCountry() { return country; }
    /**
     * Reads the primary locale. API 24 and later expose a locale list and the first entry is
     * taken; older releases have only the single deprecated locale field.
     */
    public static Locale getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? configuration.getLocales().get(0)
                : configuration.locale;
    }
    public static String getLocalPhoneNumber() { return localPhoneNumber; }
    private static boolean testMode = false;
    public static boolean isTestMode() { return testMode; }
    public static void setTestMode(boolean isTestMode) { testMode = isTestMode; }

    /**
     * Countries are localized to the current language before they are stored; passing null clears
     * the stored value. The resources and packageName arguments are not used here.
     */
    public static void setCountries(Countries countries, Resources resources, String packageName, Context context) {
        // Localization uses only the language code of the current locale, for example "en" from
        // en_US.
        if (countries!= null) {
            countries.localize(context, getLocale(context).getLanguage());
        }
        AppManager.countries = countries;
    }

    public static void setCountry(Country country) { AppManager.country = country; }
    public static void setLocalPhoneNumber(String number) { AppManager.localPhoneNumber = number; }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before any other app code runs, so classes outside the
        // main dex can load on older runtimes.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");
    }

}
