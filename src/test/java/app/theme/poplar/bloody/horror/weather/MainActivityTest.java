/*
 * Drives MainActivity under Robolectric and reads back what it leaves behind. Most tests start it
 * through launch(), which waits until the launcher's remote service is bound and the target
 * package is known. The tests then check the tab pager, the launcher package lookup, the apply and
 * live-wallpaper flows, version tracking and the server-filled category pages. The assertions read
 * AppCase's app and static recorders such as AnalyticsAgent, HomeRecorder and Host.launcher after
 * each action.
 */
package app.theme.poplar.bloody.horror.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import common.AnalyticsAgent;
import common.HomeRecorder;
import stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppCase {

    /**
     * Package name of this app: the theme the launcher must record as current once applied, and
     * the package whose installed versionCode is raised in the version check.
     */
    private static final String OWN = "app.theme.poplar.bloody.horror.weather";

    /**
     * Extras are copied onto an explicit MainActivity intent, and setup() takes the activity
     * through create, start and resume. The settle condition waits for both asynchronous results
     * the other checks read. Its result is not checked, so the dead-server launches, where the
     * target package stays null, still return the activity for the assertions.
     */
    private MainActivity launch(Intent extras) throws Exception {
        Intent intent = new Intent(app, MainActivity.class).putExtras(extras);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return activity.remoteService != null && MainActivity.getTargetPackage(activity) != null;
            }
        });
        return activity;
    }

    /**
     * Sets the JVM's http.proxyPort property to 1; the assertions that follow expect the server
     * lookups to fail from then on.
     */
    private static void deadServer() {
        System.setProperty("http.proxyPort", "1");
    }

    @Test
    public void tabsOpenAtTheClampedCurrentTab() throws Exception {
        // A currenttab past the end is clamped: with three pages the highest index is 2, so 5
        // opens the Icons tab, and the later -1 opens tab 0.
        MainActivity activity = launch(new Intent().putExtra("currenttab", 5));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Beautify Themes Icons", pager.getAdapter().getPageTitle(0) + " "
                + pager.getAdapter().getPageTitle(1) + " " + pager.getAdapter().getPageTitle(2));
        assertEquals(2, pager.getCurrentItem());
        // The tab strip's first child holds one view per tab, so child 2 is the Icons tab, which
        // must be selected along with the pager.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertTrue(tabs.getChildAt(2).isSelected());
        // Opening a tab records an analytics event named after it.
        assertTrue(AnalyticsAgent.events().contains("tab_icons"));
        assertEquals(0, ((ViewPager) launch(new Intent().putExtra("currenttab", -1))
                .findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void packageInfoNamesTheLauncherOrFailsQuietly() throws Exception {
        MainActivity activity = launch(new Intent());
        // With the server reachable, the lookup gives Host.LAUNCHER and its download address, and
        // HomeRecorder keeps the launcher as the home package.
        assertEquals(Host.LAUNCHER, MainActivity.getTargetPackage(activity));
        assertEquals("http://themes.example.com/download/launcher.apk", MainActivity.getRemotePkgUrl(activity));
        assertEquals(Host.LAUNCHER, HomeRecorder.getHomePackage(app));
        deadServer();
        // After deadServer the target package stays null, yet a home extra is still stored by
        // HomeRecorder and the remote service still binds.
        activity = launch(new Intent().putExtra("home", "org.other.home"));
        assertNull(MainActivity.getTargetPackage(activity));
        assertEquals("org.other.home", HomeRecorder.getHomePackage(app));
        activity = launch(new Intent());
        assertNull(MainActivity.getTargetPackage(activity));
        assertTrue(activity.remoteService != null);
    }

    @Test
    public void applyGoesThroughTheLauncherServiceOrTheChooser() throws Exception {
        MainActivity activity = launch(new Intent());
        // With the launcher service bound, apply makes this package the launcher's current theme,
        // sets result code 5, finishes and starts a home-category intent.
        activity.findViewById(R.id.apply_button).performClick();
        assertEquals(OWN, Host.launcher.currentTheme);
        assertEquals(5, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The onlauncher extra marks the theme as already in use: a toast says so and the result
        // code is again 5.
        activity = launch(new Intent().putExtra("onlauncher", true));
        activity.findViewById(R.id.apply_button).performClick();
        assertEquals("This theme is in use", ShadowToast.getTextOfLatestToast());
        assertEquals(5, shadowOf(activity).getResultCode());

        // Once the launcher's remote-service action cannot be bound, apply falls back to a chooser
        // dialog titled with the app name. Picking item 0 starts an activity in Host.LAUNCHER's
        // package and records launcher_missing.
        shadowOf(app).declareActionUnbindable("app.cobo.launcher.remote_service");
        activity = launch(new Intent());
        activity.findViewById(R.id.apply_button).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bloody Horror Weather", ((ShadowAlertDialog) Shadow.extract(chooser)).getTitle());
        ((ShadowAlertDialog) Shadow.extract(chooser)).clickOnItem(0);
        assertEquals(Host.LAUNCHER, shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(AnalyticsAgent.events().contains("launcher_missing"));
    }

    @Test
    public void newLiveWallpaperAppliesTheTheme() throws Exception {
        // Its remoteService is cleared so the end of the test can check that the wallpaper result
        // still finishes an activity without the service.
        MainActivity unbound = launch(new Intent());
        unbound.remoteService = null;
        unbound.findViewById(R.id.live_wallpaper_button).performClick();
        MainActivity activity = launch(new Intent());
        // The button starts the system live wallpaper chooser for a result, and the test later
        // plays the chooser's RESULT_OK answer back.
        activity.findViewById(R.id.live_wallpaper_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.getAction());
        // Builds a WallpaperInfo whose private mService names a wallpaper service, and hands it to
        // WallpaperShadow as the live wallpaper the activity reads once the chooser returns.
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "org.live";
        service.serviceInfo.name = "org.live.Wallpaper";
        WallpaperInfo info = Shadow.newInstanceOf(WallpaperInfo.class);
        ReflectionHelpers.setField(info, "mService", service);
        stubs.WallpaperShadow.liveWallpaper = info;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(OWN, Host.launcher.currentTheme);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The activity with remoteService null gets the same result and still finishes.
        shadowOf(unbound).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(unbound.isFinishing());
    }

    @Test
    public void firstStartIsANewUserAHigherVersionAnUpgrade() {
        // The first check returns true, logs new_user and stores versionCode 1.
        assertTrue(MainActivity.checkVersionUpgrade(app));
        assertTrue(AnalyticsAgent.events().contains("new_user"));
        assertEquals(1, MainActivity.getVersionCode(app));
        // Raising the installed versionCode to 2 makes the next check return false and log
        // up_user. events holds the list size from before the call, so get(events) is the first
        // event that call adds.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(OWN).versionCode = 2;
        int events = AnalyticsAgent.events().size();
        assertTrue(!MainActivity.checkVersionUpgrade(app));
        assertEquals("up_user", AnalyticsAgent.events().get(events));
        assertEquals(2, MainActivity.getVersionCode(app));
    }

    /**
     * Launches at the given tab and takes the pager child at that index as its page. It then waits
     * until the page's category list has rows or its load_failed view shows, whichever the
     * server's answer leads to.
     */
    private ListView category(int tab) throws Exception {
        MainActivity activity = launch(new Intent().putExtra("currenttab", tab));
        final View page = ((ViewPager) activity.findViewById(R.id.view_pager)).getChildAt(tab);
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) page.findViewById(R.id.category_list)).getCount() > 0
                        || page.findViewById(R.id.load_failed).getVisibility() == View.VISIBLE;
            }
        });
        return (ListView) page.findViewById(R.id.category_list);
    }

    @Test
    public void categoryPagesListTheServersItemsOrSayTheLoadFailed() throws Exception {
        // The icons page lists three items from the server, and clicking the first starts a view
        // intent whose data is that item's page.
        ListView icons = category(2);
        assertEquals(3, icons.getCount());
        assertEquals("Flat Circles", icons.getItemAtPosition(0));
        icons.performItemClick(icons, 0, 0);
        assertEquals("http://themes.example.com/item/icons-flat-circles",
                shadowOf(app).getNextStartedActivity().getDataString());
        deadServer();
        // With the server dead, the themes list stays empty and the load_failed view becomes
        // visible. That view is found through the list's parent.
        ListView themes = category(1);
        assertEquals(0, themes.getCount());
        assertEquals(View.VISIBLE, ((View) themes.getParent()).findViewById(R.id.load_failed).getVisibility());
    }
}
