package adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import fragments.CodeTabFragment;
import fragments.OtpFragment;

/**
 * The main screen's two tabs: 0 the push tab (CodeTabFragment), 1 the code tab (OtpFragment).
 * The instances that the pager shows are kept, also those that the FragmentManager restores after
 * recreation, so getItem hands back the ones that show.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final Fragment[] fragments = {new CodeTabFragment(), new OtpFragment()};
    private boolean tokenConfigured;

    public MainPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        fragments[position] = (Fragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    public boolean isTokenConfigured() {
        return tokenConfigured;
    }

    public void setTokenConfigured(boolean tokenConfigured) {
        this.tokenConfigured = tokenConfigured;
    }

    public void refreshTabs() {
        notifyDataSetChanged();
    }
}
