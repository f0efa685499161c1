/*
 * Tests the phone registration screen that the splash screen opens in unregistered mode: picking a
 * country through the searchable picker, submitting a number so that an SMS code is sent and the
 * code screen opens, reopening the picker when no country is current, and the input rules of the
 * number field. registrationScreen sets the launch mode and starts the splash screen, so every
 * test begins on a fresh registration screen.
 */
package net.evvotec.twofactor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import app.twofactor.AppPreferences;
import app.twofactor.LaunchMode;
import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.requests.AppTest;
import net.evvotec.twofactor.requests.Os;
import net.intermedia.verikey.R;

public class PhoneRegistrationTest extends AppTest {

    private PhoneRegistrationActivity registrationScreen() {
        // Unregistered launch mode makes the splash screen forward to phone registration.
        AppPreferences.setLaunchMode(LaunchMode.APPLICATION_LAUNCH_MODE_UNREGISTERED);
        Os.server();
        Os.start(SplashScreenActivity.createIntent(app));
        return Os.waitForScreen(PhoneRegistrationActivity.class);
    }

    @Test
    public void pickedCountryAndNumberAreRegisteredAndTheCodeScreenOpens() {
        registrationScreen();
        Os.secureChannel();
        Os.click("select_country_field");
        ListView countries = Os.waitForScreen(SelectCountryActivity.class).findViewById(R.id.countries_list);
        Os.type("search_input", "united st");
        // The search "united st" must narrow the list to a single entry before it is clicked.
        Os.waitFor(() -> countries.getCount() == 1);
        Os.click("United States");

        Os.waitForScreen(PhoneRegistrationActivity.class);
        assertEquals("United States", ((EditText) Os.find("select_country_field")).getText().toString());
        // Picking a country fills the number field with its dialling prefix, "+1" here.
        assertEquals("+1", ((EditText) Os.find("phone_number_field")).getText().toString());
        Os.type("phone_number_field", "5550100");
        Os.click("next_button");

        Os.waitForScreen(SubmitCodeActivity.class);
        assertNotNull(Os.server().lastSmsCode("15550100"));
        // The picked country's ISO code is saved along with the registration.
        assertEquals("US", AppPreferences.getCountryIsoCode());
    }

    @Test
    public void thePickerOpensWhenNoCountryIsCurrent() {
        registrationScreen();
        // As after the process was recreated: the country list comes back, the current country not.
        AppManager.setCountry(null);
        Os.click("select_country_field");
        ListView countries = Os.waitForScreen(SelectCountryActivity.class).findViewById(R.id.countries_list);
        // More than one entry means the full list opened, not an empty one.
        assertTrue(countries.getCount() > 1);
    }

    @Test
    public void numberFieldTakesDigitsAfterTheFirstCharacterUpToFifteenAndNextNeedsSix() {
        PhoneRegistrationActivity screen = registrationScreen();
        EditText number = screen.findViewById(R.id.phone_number_field);
        number.setText("+1");
        // An insertion holding any non-digit is refused whole, so even the "5" in "a-5" is
        // dropped.
        number.append("a-5");
        assertEquals("+1", number.getText().toString());
        number.append("2345");
        // "+12345" is six characters and enables next; deleting index 5 leaves "+1234", five
        // characters, which disables it.
        assertTrue(screen.findViewById(R.id.next_button).isEnabled());
        number.getText().delete(5, 6);
        assertFalse(screen.findViewById(R.id.next_button).isEnabled());
        number.append("12345678901234567890");
        // Only "12345678901" of the 20 appended digits fits: "+1234" plus 11 digits gives 15
        // digits after the leading "+", 16 characters in all.
        assertEquals("+123412345678901", number.getText().toString());
        number.setText("5");
        // The first character is not held to "+"; a lone digit is accepted.
        assertEquals("5", number.getText().toString());
    }
}
