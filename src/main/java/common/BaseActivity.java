package common;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the theme's activities: a support FragmentActivity that hands out its fragment manager
 * wrapped in a FragmentHost.
 */
public class BaseActivity extends FragmentActivity {

    private FragmentHost fragmentHost;

    public FragmentHost getFragmentHost() {
        if (fragmentHost == null) {
            fragmentHost = new FragmentHost(getSupportFragmentManager());
        }
        return fragmentHost;
    }
}
