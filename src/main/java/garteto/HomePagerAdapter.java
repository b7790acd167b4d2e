/*
 * Serves a fixed list of tab fragments to the home pager.
 */
package garteto;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter of the home screen: one page per tab fragment, in the order HomeActivity adds
 * its tabs.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {

    public final List<Fragment> fragments;

    public HomePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the very fragment instance at that index of the given list, so page i is
        // fragments.get(i).
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // The page count follows the list's size.
        return fragments.size();
    }
}
