/*
 * Pages a caller-supplied list of fragments, where position n shows item n of the list and the
 * page count is the list size.
 */
package adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The tour's pages, in the given order.
 */
public class TourPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public TourPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        // The reference is kept, so later changes to the caller's list change the pages.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
