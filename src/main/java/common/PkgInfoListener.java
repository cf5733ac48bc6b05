package common;

import android.text.TextUtils;

import com.android.volley.Response;

import org.json.JSONObject;

import app.theme.poplar.bloody.horror.weather.MainActivity;

/**
 * Handles the package-info reply, e.g. {"status":0,"pkg":"app.cobo.launcher","url":"http://..."}.
 * It stores the target package and its download url, and adopts the package as home package when
 * none is known yet and it is installed.
 */
public class PkgInfoListener implements Response.Listener<JSONObject> {

    private static final String TAG = "PkgInfoListener";

    private final MainActivity activity;

    public PkgInfoListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        LogUtil.d(TAG, "pkg info after " + HomeRecorder.getElapsedTime() + "ms: " + response);
        String pkg = response.optString("pkg");
        String url = response.optString("url");
        MainActivity.setTargetPackage(activity, pkg);
        MainActivity.setRemotePkgUrl(activity, url);
        if (TextUtils.isEmpty(MainActivity.getHomePackageOf(activity))
                && !TextUtils.isEmpty(pkg) && LauncherUtil.isInstalled(activity, pkg)) {
            MainActivity.setHomePackage(activity, pkg);
            HomeRecorder.saveHomePackage(activity.getApplicationContext(), pkg);
            activity.bindHomeService();
        }
    }
}
