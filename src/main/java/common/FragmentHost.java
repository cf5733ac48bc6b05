package common;

import android.support.v4.app.FragmentManager;

/**
 * Carries an activity's support FragmentManager to the pager adapters.
 */
public class FragmentHost {

    private final FragmentManager fragmentManager;

    public FragmentHost(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }
}
