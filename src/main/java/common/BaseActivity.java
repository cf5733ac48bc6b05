package common;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the theme's activities: a support FragmentActivity.
 */
public class BaseActivity extends FragmentActivity {
}
