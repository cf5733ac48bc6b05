package common;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.theme.poplar.bloody.horror.weather.MainActivity;

/**
 * Logs a failed package-info request with the time it took; nothing else changes.
 */
public class PkgInfoErrorListener implements Response.ErrorListener {

    private static final String TAG = "PkgInfoErrorListener";

    public PkgInfoErrorListener(MainActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogUtil.d(TAG, "pkg info failed after " + HomeRecorder.getElapsedTime() + "ms: " + error);
    }
}
