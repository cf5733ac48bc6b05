package common;

import android.support.v4.app.FragmentPagerAdapter;

/**
 * FragmentPagerAdapter built from a FragmentHost instead of a bare FragmentManager.
 */
public abstract class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

    public BaseFragmentPagerAdapter(FragmentHost host) {
        super(host.getFragmentManager());
    }
}
