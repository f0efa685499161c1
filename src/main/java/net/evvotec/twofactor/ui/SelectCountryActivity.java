/*
 * Lets the user choose a country from a searchable list and stores the choice in AppManager.
 * initViews fills a CountriesAdapter with AppManager's country list plus the ISO code of the
 * current country, and every edit of the search box filters that adapter. onCountrySelected, the
 * CountrySelectionListener callback, saves the chosen country and finishes with RESULT_OK. The
 * country list is written to the saved state and put back into AppManager in onCreate before
 * initViews reads it, so a recreated screen still has data.
 */
package net.evvotec.twofactor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import adapters.CountriesAdapter;
import adapters.CountrySelectionListener;

import analytics.Analytics;

import model.Country;

import app.text.TypefaceSpan;

import net.intermedia.verikey.R;
import net.evvotec.twofactor.AppManager;
import net.evvotec.twofactor.utils.json.Countries;

public class SelectCountryActivity extends androidx.appcompat.app.AppCompatActivity implements CountrySelectionListener {

    private ListView countriesList;
    private CountriesAdapter countriesAdapter;
    private EditText searchInput;

    /* ---------------------------------------------------------------------------------------------
        Factory Methods
     ---------------------------------------------------------------------------------------------*/

    public static Intent createIntent(Context context) {
        return new Intent(context, SelectCountryActivity.class);
    }

    /* ---------------------------------------------------------------------------------------------
        Init Methods
     ---------------------------------------------------------------------------------------------*/

    private void initViews() {
        countriesList = (ListView)findViewById(R.id.countries_list);
        // The adapter gets every known country plus the ISO code of the current one, if any.
        countriesAdapter = new CountriesAdapter(this, AppManager.getCountries().getCountriesAsList(), AppManager.getCountry() == null ? null : AppManager.getCountry().getCountryIso());
        countriesList.setAdapter(countriesAdapter);

        searchInput = (EditText)findViewById(R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is handed to the adapter's Filter with the whole current text on each
                // change, not only the typed characters.
                countriesAdapter.getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable editable) {}

        });
    }

    /* ---------------------------------------------------------------------------------------------
        CountrySelectionListener Implementation
     ---------------------------------------------------------------------------------------------*/

    @Override
    public void onCountrySelected(Country country) {
        AppManager.setCountry(country);
        // No data intent is attached; the caller sees RESULT_OK and must read the new country from
        // AppManager.
        setResult(RESULT_OK); finish();
    }

    /* ---------------------------------------------------------------------------------------------
        Activity Lifecycle Methods
     ---------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the list saved in onSaveInstanceState goes back into AppManager before
        // initViews uses it; a fresh start relies on whatever AppManager already holds.
        if (null != savedInstanceState) {
            AppManager.setCountries((Countries)savedInstanceState.getSerializable("app_data"), getResources(), getPackageName(), this);
        }

        setContentView(R.layout.activity_select_country);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        SpannableString caption = new SpannableString(getString(R.string.select_country_activity_caption));
        // The typeface span covers the whole caption, from index 0 to its length.
        caption.setSpan(new TypefaceSpan(this, "DINOT-Medium.otf"), 0, caption.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        getSupportActionBar().setTitle(caption); getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The list is saved under "app_data", the key onCreate reads when the activity is
        // recreated.
        outState.putSerializable("app_data", AppManager.getCountries());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes without setting a result, so the caller receives
            // RESULT_CANCELED and the country stays unchanged.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session covers the visible period, opened here and closed in onStop.
        Analytics.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.endSession(this);
    }
}
