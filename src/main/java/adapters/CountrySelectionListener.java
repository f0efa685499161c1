package adapters;

import model.Country;

/**
 * Told which country the user picked from the list.
 */
public interface CountrySelectionListener {
    void onCountrySelected(Country country);
}
