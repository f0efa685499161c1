/*
 * Backs a filterable country list. The full list is kept, and shownCountries points at either that
 * list or the latest filter result; getCount, getItem and getView all read shownCountries.
 * Filtering builds a new list and swaps it in only in publishResults, which then refreshes the
 * list. Row views are reused, and each bind sets text, activation and the click handler again, so
 * a recycled row never keeps an earlier country.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import model.Country;

import net.intermedia.verikey.R;

/**
 * Country rows (name and "+dial code"), the current country marked. The filter keeps the countries
 * whose name contains the typed text; a tap hands the country to the context, the
 * CountrySelectionListener.
 */
public class CountriesAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private final CountrySelectionListener listener;
    private final List<Country> countries;
    private final String selectedIso;
    private List<Country> shownCountries;

    public CountriesAdapter(Context context, List<Country> countries, String selectedIso) {
        this.inflater = LayoutInflater.from(context);
        // The cast throws ClassCastException at construction if the context does not implement
        // CountrySelectionListener.
        this.listener = (CountrySelectionListener) context;
        this.countries = countries;
        // Starts as the same list object, so before any filtering every country shows.
        this.shownCountries = countries;
        this.selectedIso = selectedIso;
    }

    @Override
    public int getCount() {
        return shownCountries.size();
    }

    @Override
    public Country getItem(int position) {
        return shownCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the country's index in the whole list, not its position among the shown rows,
        // so it stays the same while filtering.
        return getItem(position).getIndex();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_country, parent, false);
        final Country country = getItem(position);
        ((TextView) view.findViewById(R.id.country_name)).setText(country.getCountryName());
        ((TextView) view.findViewById(R.id.country_code)).setText("+" + country.getPhoneCode());
        // Set on every bind, to true or false, because a reused row may still carry the previous
        // country's state.
        view.setActivated(country.getCountryIso().equalsIgnoreCase(selectedIso));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCountrySelected(country);
            }
        });
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or blank query becomes "", which every name contains, so it brings back
                // the full list. Example: " Ger " becomes "ger" and matches both "Germany" and
                // "Nigeria".
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<Country> matches = new ArrayList<>();
                for (Country country : countries) {
                    if (country.getCountryName().toLowerCase(Locale.ROOT).contains(query)) {
                        matches.add(country);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the reference is swapped; the full list itself is never changed.
                shownCountries = (List<Country>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
