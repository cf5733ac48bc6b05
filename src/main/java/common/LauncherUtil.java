package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers around home (launcher) apps: checking, launching, finding the default one and letting
 * the user pick one.
 */
public class LauncherUtil {

    private static String recordedHomePackage;
    private static AlertDialog chooserDialog;

    /**
     * Loads the recorded home package, used by launchHome when none is passed.
     */
    public static void init(Context context) {
        recordedHomePackage = HomeRecorder.getHomePackage(context);
    }

    public static boolean isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchHome(Context context, String pkg) {
        Intent intent = homeIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String target = TextUtils.isEmpty(pkg) ? recordedHomePackage : pkg;
        if (!TextUtils.isEmpty(target)) {
            intent.setPackage(target);
        }
        context.startActivity(intent);
    }

    /**
     * The default home activity, or null when none is set (nothing resolves, or only the
     * system resolver does).
     */
    public static ComponentName getDefaultLauncher(Context context) {
        ResolveInfo info = context.getPackageManager().resolveActivity(homeIntent(),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /**
     * Dismisses a chooser left open by an earlier call.
     */
    public static void prepareHomeChooser(Activity activity) {
        if (chooserDialog != null && chooserDialog.isShowing()) {
            chooserDialog.dismiss();
        }
        chooserDialog = null;
    }

    /**
     * Lists the installed home apps (homePkg first) in a dialog titled appName; picking one
     * launches it.
     */
    public static void showHomeChooser(final Activity activity, String appName, String homePkg) {
        PackageManager pm = activity.getPackageManager();
        final List<String> packages = new ArrayList<String>();
        List<CharSequence> labels = new ArrayList<CharSequence>();
        for (ResolveInfo info : pm.queryIntentActivities(homeIntent(), 0)) {
            String pkg = info.activityInfo.packageName;
            if (packages.contains(pkg)) {
                continue;
            }
            int index = pkg.equals(homePkg) ? 0 : packages.size();
            packages.add(index, pkg);
            labels.add(index, info.loadLabel(pm));
        }
        chooserDialog = new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setItems(labels.toArray(new CharSequence[labels.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                launchHome(activity, packages.get(which));
                            }
                        })
                .create();
        chooserDialog.show();
    }

    private static Intent homeIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return intent;
    }
}
