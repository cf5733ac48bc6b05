/*
 * Builds the first page of the pager and wires its two buttons. Apply hands the work to
 * MainActivity.applyTheme. The wallpaper button opens the system live wallpaper chooser through
 * the activity, so the result comes back to MainActivity and not to this fragment.
 */
package common;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.theme.R;
import app.theme.poplar.bloody.horror.weather.MainActivity;

/**
 * First page ("Beautify"): the theme preview with buttons to apply the theme or pick a live
 * wallpaper. MainActivity.onActivityResult(111) completes the wallpaper choice.
 */
public class ThemeFragment extends Fragment {

    /**
     * Request code that MainActivity matches in onActivityResult to finish the live wallpaper
     * choice.
     */
    public static final int REQUEST_LIVE_WALLPAPER = 111;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false because the pager adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_theme, container, false);
        view.findViewById(R.id.apply_button).setOnClickListener(new View.OnClickListener() {
            // The cast assumes the fragment is hosted by MainActivity; any other host throws
            // ClassCastException on the click.
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).applyTheme();
            }
        });
        view.findViewById(R.id.live_wallpaper_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started on the activity, not the fragment, so the result reaches the activity's
                // onActivityResult with code 111 unchanged.
                getActivity().startActivityForResult(
                        new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), REQUEST_LIVE_WALLPAPER);
            }
        });
        return view;
    }
}
