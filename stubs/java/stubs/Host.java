package stubs;

import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.theme.poplar.bloody.horror.weather.WidgetUpdateService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part for the start and the tests, standing in for what Android and a launcher do around
 * the app: the stand-in servers, the installed launcher with its remote service, placing widgets,
 * running the service for the intents the app sends it, and waiting for the weather.
 */
public class Host {

    public static final String LAUNCHER = "app.cobo.launcher";

    public static LauncherStub launcher;

    private static ServiceController<WidgetUpdateService> service;

    private static int startId = 0;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in servers and installs the launcher, a HOME app serving IRemoteLauncher.
     */
    public static void prepare() {
        StandInServer.start();
        PackageInfo info = new PackageInfo();
        info.packageName = LAUNCHER;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(home, filter);
        launcher = new LauncherStub();
        Intent bind = new Intent("app.cobo.launcher.remote_service").setPackage(LAUNCHER);
        ShadowApplication shadowApp = shadowOf(app());
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(LAUNCHER, LAUNCHER + ".RemoteService"), launcher);
        service = null;
    }

    /**
     * Places one instance of a widget as a launcher does: enabled (first instance), then updated.
     */
    public static int placeWidget(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app()));
        int id = widgets.createWidget(provider, layout);
        widgets.getAppWidgetProviderFor(id).onEnabled(app());
        return id;
    }

    /**
     * Runs the start commands the app has sent WidgetUpdateService, as the system would.
     */
    public static ServiceController<WidgetUpdateService> runService() {
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (intent.getComponent() == null
                    || !WidgetUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(WidgetUpdateService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return service;
    }

    /**
     * Idles the main looper, where the weather library delivers its results, and runs the
     * service's start commands until done holds (or about ten seconds pass).
     */
    public static boolean settle(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runService();
            if (done.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
