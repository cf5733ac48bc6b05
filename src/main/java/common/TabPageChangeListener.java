/*
 * On each page selection this sends an analytics event through EventReporter: page 1 reports the
 * Themes tab and page 2 the Icons tab. Page 0 and any other position send nothing, and the scroll
 * callbacks are empty.
 */
package common;

import android.support.v4.view.ViewPager;

import app.theme.poplar.bloody.horror.weather.MainActivity;

/**
 * Reports a newly selected Themes (1) or Icons (2) tab.
 */
public class TabPageChangeListener implements ViewPager.OnPageChangeListener {

    private final MainActivity activity;

    public TabPageChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The reporter is looked up on each selection, using the application context rather than
        // the activity.
        EventReporter reporter = EventReporter.getInstance(activity.getApplicationContext());
        if (position == 1) {
            reporter.sendTabNotificationToThemes();
        } else if (position == 2) {
            reporter.sendTabNotificationToIcons();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
