/*
 * Loads the preference screen from XML, fills the phone number summary from AppPreferences and
 * opens phone registration when the re-register item is tapped.
 */
package fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.twofactor.AppPreferences;

import net.evvotec.twofactor.ui.PhoneRegistrationActivity;
import net.intermedia.verikey.R;

/**
 * Shows the registered phone number and offers to register the device again.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Read only here in onCreate, so a number changed later shows only after the fragment is
        // created again.
        findPreference("phone_number_preference").setSummary(AppPreferences.getPhoneNumber());
        findPreference("re_register_preference").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(PhoneRegistrationActivity.createIntent(getActivity(), false, true));
                // Returning true marks the click as handled.
                return true;
            }
        });
    }
}
