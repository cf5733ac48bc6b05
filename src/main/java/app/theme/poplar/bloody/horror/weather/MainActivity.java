/*
 * Runs the theme app's main screen, a tab pager of theme and category pages, and applies this
 * package as the theme of a home-screen app through a remote service bound from here. onCreate
 * reads the launch extras (source, whether shown on the launcher, home package, start tab). It
 * then builds the tabs, binds the service, snapshots the wallpaper and records install or upgrade
 * versions. remoteService is read by applyTheme and onActivityResult, and when it is null,
 * applying falls back to a home chooser. Static accessors read and write private fields for code
 * outside the class.
 */
package app.theme.poplar.bloody.horror.weather;

import common.AnalyticsAgent;
import common.BaseActivity;
import common.DensityUtil;
import common.DeviceUtil;
import common.EventReporter;
import common.HomeRecorder;
import common.HomeServiceConnection;
import common.IRemoteLauncher;
import common.LauncherUtil;
import common.LogUtil;
import common.MainHandler;
import common.OnlineCategoryFragment;
import common.PkgInfoErrorListener;
import common.PkgInfoListener;
import common.StartupChecker;
import common.TabPageChangeListener;
import common.ThemeFragment;
import common.UrlConstants;
import common.UserStat;
import common.VersionUtil;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.theme.R;
import app.theme.view.PagerSlidingTabStrip;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;

public class MainActivity extends BaseActivity {
    private static final String TAG = "bXLfhbActivity";
    private static boolean debug = false;
    private int requestCount = 0;

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private WallpaperInfo currentWallpaper;
    private String[] tabTitles;
    private String[] internalTitles;
    private int initialTab;
    private String targetPackage;
    private String remotePkgUrl;
    private int selectedTab;
    private ThemeFragment themeFragment;
    public IRemoteLauncher remoteService = null;
    private boolean fromLauncher = false;
    private boolean onLauncher = false;
    private String ownPackage;
    private String homePackage;
    private boolean isFirstResume = true;
    public Object lock = new Object();
    private String appName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsAgent.setAppKey("YOUR_APP_KEY");
        AnalyticsAgent.setPackageName(getPackageName());
        ownPackage = getPackageName();

        StartupChecker.check(MainActivity.this);
        // Reset so the first onResume skips the rebind message, since onCreate binds directly
        // below.
        isFirstResume = true;

        setContentView(R.layout.main_activity);
        Intent intent = getIntent();
        // Constant-first equals makes a missing "from" extra (null) leave fromLauncher false.
        if ("launcher".equals(intent.getStringExtra("from"))) {
            fromLauncher = true;
        }
        // Decides in applyTheme whether to start the home app or only return result 5 to the
        // caller.
        onLauncher = intent.getBooleanExtra("onlauncher", false);
        homePackage = intent.getStringExtra("home");
        appName = getString(R.string.app_name);
        // Defaults to 0; initViews clamps it into the page range.
        initialTab = intent.getIntExtra("currenttab", 0);

        // Without a home package in the intent, package info is requested for this device; with
        // one, it is persisted through HomeRecorder.
        if (TextUtils.isEmpty(homePackage)) {
            requestPackageInfo(UrlConstants.PKG_INFO_URL + DeviceUtil.getDeviceId(this));
        } else {
            HomeRecorder.saveHomePackage(getApplicationContext(), homePackage);
        }
        // Three tabs, used when the "internal" resource flag is "false".
        tabTitles = new String[] { getString(R.string.beautify), getString(R.string.themes),
                getString(R.string.icons) };

        // Single tab, used when the flag is "true".
        internalTitles = new String[] { getString(R.string.app_name) };

        initViews();
        bindHomeService();
        // Queues a retry-bind message on the MainHandler in addition to the direct bind above.
        handler.sendEmptyMessage(MainHandler.MSG_RETRY_BIND);
        // Taken before any wallpaper picker runs, so onActivityResult can compare against it.
        loadWallpaperInfo();
        checkVersionUpgrade(getApplicationContext());
    }

    /**
     * 记录新用户或升级用户，首次启动时返回 true
     */
    public static boolean checkVersionUpgrade(Context context) {
        // A stored 0 means nothing was saved yet. Example: stored 0 saves the installed code,
        // reports new_user and returns true. Stored 5 with installed 7 saves 7, reports up_user
        // and returns false. An equal or lower installed code saves nothing and returns false.
        int oldVersionCode = getVersionCode(context);
        if (oldVersionCode == 0) {
            saveVersionCode(context, VersionUtil.getVersionCode(context, context.getPackageName()));
            /**< 从未启动的新用户 */
            UserStat.report(context, "new_user");
            return true;
        } else {
            int newVersionCode = VersionUtil.getVersionCode(context, context.getPackageName());
            if (newVersionCode > oldVersionCode) {
                saveVersionCode(context, newVersionCode);
                /**< 版本升级用户 */
                UserStat.report(context, "up_user");
            }
        }
        return false;
    }

    /**
     * Static synchronized, so it locks on the class together with getVersionCode; apply updates
     * the in-memory prefs at once and writes to disk asynchronously.
     */
    public static synchronized void saveVersionCode(Context context, int versionCode) {
        SharedPreferences prefs = context.getSharedPreferences("main_prefs",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("versioncode", versionCode);
        ed.apply();
    }

    public static synchronized int getVersionCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("main_prefs",
                Context.MODE_PRIVATE);
        // Returns 0 when the key is absent, which checkVersionUpgrade treats as a new user.
        return prefs.getInt("versioncode", 0);
    }

    private void requestPackageInfo(String pkgUrl) {
        LogUtil.d(TAG, "request pkg url:" + pkgUrl);
        // The response or error is handled by listeners that hold this activity.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(pkgUrl, null,
                new PkgInfoListener(this), new PkgInfoErrorListener(this));

        // The tag lets the queue cancel this request by tag.
        jsObjRequest.setTag("obj");
        /**
         * 设置请求超时时长为3.5s,重试次数为3次
         */
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(3500, 3, 1.0f));
        HomeRecorder.markRequestStart();
        // Needs ThemeApp.onCreate to have created the queue, which Application startup guarantees
        // before any activity.
        ThemeApp.getRequestQueue().add(jsObjRequest);
    }

    public String getHomePackage() {
        return homePackage;
    }

    public void bindHomeService() {
        LogUtil.d(TAG, "bindHomeService pkg:" + homePackage);
        // With no home package, a fixed launcher package is adopted and persisted if installed.
        if (TextUtils.isEmpty(homePackage)) {
            if (LauncherUtil.isInstalled(this, "app.cobo.launcher")) {
                homePackage = "app.cobo.launcher";
                HomeRecorder.saveHomePackage(getApplicationContext(), homePackage);
            }
        }

        // A known package makes the intent target that package; otherwise only the action is set.
        if (!TextUtils.isEmpty(homePackage)) {
            Intent intent = new Intent("app.cobo.launcher.remote_service");
            intent.setPackage(homePackage);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindService(new Intent("app.cobo.launcher.remote_service"), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void loadWallpaperInfo() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        // Returns null when the current wallpaper is not a live wallpaper.
        currentWallpaper = wallpaperManager.getWallpaperInfo();
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        // Sizes are given in dp and converted to pixels for the current density.
        tabStrip.setTabDimensions(DensityUtil.dp2px(20.0F), DensityUtil.dp2px(20.0F), DensityUtil.dp2px(3.0F));
        tabStrip.setTextSize(DensityUtil.sp2px(14.0F));
        tabStrip.setTextColorStateList(R.color.theme_tab_title_text_selector);
        String flag = getResources().getString(R.string.internal);
        // Flag "true" shows the single title with larger text, a transparent indicator and
        // non-expanding tabs; "false" shows three expanding tabs with a white indicator.
        if (flag != null && flag.equals("true")) {
            viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), internalTitles));
            tabStrip.setTextSize(DensityUtil.sp2px(16.0F));
            tabStrip.setIndicatorColor(getResources().getColor(R.color.transparent));
            tabStrip.setShouldExpand(false);
        } else if (flag.equals("false")) {
            viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), tabTitles));
            tabStrip.setIndicatorColor(getResources().getColor(R.color.white));
            tabStrip.setShouldExpand(true);
        }
        // A limit of 3 keeps every page of the three-tab layout alive when off screen.
        viewPager.setOffscreenPageLimit(3);
        selectedTab = initialTab;
        // The strip is hidden only in "false" mode with at most one page; "true" mode keeps its
        // single title visible.
        if (viewPager.getAdapter().getCount() <= 1 && flag.equals("false")) {
            tabStrip.setVisibility(View.GONE);
        } else {
            tabStrip.setViewPager(viewPager);
            // Clamps into range, e.g. start tab 5 with 3 pages gives min(2, 5) = 2, and -1 gives
            // 0.
            int current = Math.min(viewPager.getAdapter().getCount() - 1, Math.max(0, selectedTab));
            LogUtil.d(TAG, "current:" + current);
            viewPager.setCurrentItem(current);
        }
        tabStrip.setOnPageChangeListener(new TabPageChangeListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws if the connection was never bound; that exception is caught and
        // ignored.
        try {
            unbindService(serviceConnection);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (debug) {
            Log.d(TAG, "onResume");
        }
        // On later resumes, a missing remote service triggers another bind through the handler.
        if (!isFirstResume && remoteService == null) {
            handler.sendEmptyMessage(MainHandler.MSG_BIND);
        }
        isFirstResume = false;
        // Paired with unregisterActivity in onPause.
        EventReporter.getInstance(getApplicationContext()).registerActivity(this);
        EventReporter.getInstance(getApplicationContext()).reportResume();
        notifySelectedTab();
    }

    private void notifySelectedTab() {
        // Uses the launch tab, not the page now shown; tab 0 and any value above 2 send nothing.
        if (initialTab == 0) {
        } else if (initialTab == 1) {
            EventReporter.getInstance(getApplicationContext()).sendTabNotificationToThemes();
            LogUtil.i(TAG, "--------------sendTabNotificationToThemes");
        } else if (initialTab == 2) {
            EventReporter.getInstance(getApplicationContext()).sendTabNotificationToIcons();
            LogUtil.i(TAG, "--------------sendTabNotificationToIcons");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ThemeFragment.REQUEST_LIVE_WALLPAPER) {
            WallpaperManager mWallpaperManager = WallpaperManager.getInstance(this);
            WallpaperInfo wallpaperInfo = mWallpaperManager.getWallpaperInfo();
            // Counts as changed when a live wallpaper is now set and either none was set before or
            // its component differs; otherwise the activity stays open.
            if (wallpaperInfo != null && (currentWallpaper == null || !currentWallpaper.getComponent().equals(wallpaperInfo.getComponent()))) {
                LauncherUtil.launchHome(this, homePackage);
                try {
                    if (remoteService != null) {
                        remoteService.applyTheme(ownPackage);
                    }
                } catch (RemoteException e) {
                    if (debug) {
                        e.printStackTrace();
                    }
                }
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 通知桌面主题已打开
        Intent intent = new Intent("app.cobo.launcher.theme.apk_action.OPENED");
        intent.putExtra("pkg", getPackageName());
        // Sent on every pause, not only the first.
        sendBroadcast(intent);
        EventReporter.getInstance(getApplicationContext()).unregisterActivity(this);
    }

    public void applyHomeLauncher() {
        LogUtil.d(TAG, "mHomePkg:" + homePackage);
        // Fallback used by applyTheme when no remote service is bound.
        LauncherUtil.prepareHomeChooser(this);
        LauncherUtil.showHomeChooser(this, appName, homePackage);
    }

    public static String getTargetPackage(MainActivity activity) {
        return activity.targetPackage;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static int nextRequestId(MainActivity activity) {
        // Post-increment: returns the current count, then adds one, so the first call returns 0.
        return activity.requestCount++;
    }

    public static Handler getHandler(MainActivity activity) {
        return activity.handler;
    }

    public static String setRemotePkgUrl(MainActivity activity, String url) {
        // Setters return the value passed in, so a caller can use the assignment as an expression.
        activity.remotePkgUrl = url;
        return url;
    }

    public static ThemeFragment getThemeFragment(MainActivity activity) {
        return activity.themeFragment;
    }

    public static int getRequestCount(MainActivity activity) {
        return activity.requestCount;
    }

    public static String getRemotePkgUrl(MainActivity activity) {
        return activity.remotePkgUrl;
    }

    public static String setTargetPackage(MainActivity activity, String pkg) {
        activity.targetPackage = pkg;
        return pkg;
    }

    public static String getHomePackageOf(MainActivity activity) {
        return activity.homePackage;
    }

    public static String setHomePackage(MainActivity activity, String pkg) {
        activity.homePackage = pkg;
        return pkg;
    }

    public void applyTheme() {
        try {
            ownPackage = getPackageName();
            ComponentName defaultLauncher = LauncherUtil.getDefaultLauncher(this);
            if (remoteService != null) {
                // Already the current theme: ask the service to become default home if no default
                // launcher is set, show a toast, then start home or return result 5, and finish.
                if (remoteService.getCurrentTheme().equals(ownPackage)) {
                    if (defaultLauncher == null) {
                        remoteService.setAsDefaultHome();
                    }
                    Toast.makeText(getApplicationContext(), R.string.theme_is_using, Toast.LENGTH_SHORT).show();
                    if (!onLauncher) {
                        LauncherUtil.launchHome(this, homePackage);
                    } else {
                        setResult(5);
                    }
                    finish();
                } else {
                    // Otherwise start home unless opened on the launcher, ask the service to apply
                    // this package, return result 5 and finish.
                    if (!onLauncher) {
                        LauncherUtil.launchHome(this, homePackage);
                    }
                    remoteService.applyTheme(ownPackage);
                    setResult(5);
                    finish();
                }
            } else {
                // No bound service: offer a home chooser and report the launcher as missing.
                applyHomeLauncher();
                EventReporter.getInstance(getApplicationContext()).reportLauncherMissing();
            }
            // Reached in every branch unless a RemoteException skips it.
            EventReporter.getInstance(getApplicationContext()).reportApplyClicked();
        } catch (RemoteException e) {
            if (debug) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Field initializers run in the constructor, so this and serviceConnection exist before
     * onCreate uses them.
     */
    private Handler handler = new MainHandler( this);

    /**
     * Passed to bindService and unbindService; built with this activity.
     */
    private ServiceConnection serviceConnection = new HomeServiceConnection( this);

    class TabPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles;

        public TabPagerAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            this.titles = titles;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            // Page count equals the number of titles passed in, so it is 1 or 3 here.
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position.
            // Position 0 stores a new ThemeFragment in the activity field, and positions 1 and 2
            // make category pages 101 and 102. Any other position falls back to 101.
            if (position == 0) {
                themeFragment = new ThemeFragment();
                return getThemeFragment(MainActivity.this);
            } else if (position == 1) {
                return OnlineCategoryFragment.newInstance(101);
            } else if (position == 2) {
                return OnlineCategoryFragment.newInstance(102);
            }
            return OnlineCategoryFragment.newInstance(101);
        }
    }
}
