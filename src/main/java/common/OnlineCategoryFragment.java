/*
 * Each page is created with a category id kept in its arguments, and on every onCreateView it
 * requests that category's JSON through the app-wide Volley queue. A reply with an items array
 * fills the list with the names and keeps the urls in a parallel list, so a tapped row opens the
 * url at the same index. A network error, or a reply with no items array, hides the list and shows
 * the failure text.
 */
package common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.theme.R;
import app.theme.poplar.bloody.horror.weather.ThemeApp;

/**
 * A page listing an online category (101 themes, 102 icons) loaded from the server, e.g.
 * {"status":0,"id":101,"items":[{"name":"...","url":"http://..."}]}. Tapping an item opens its
 * url; a failed load shows a message instead of the list.
 */
public class OnlineCategoryFragment extends Fragment {

    /**
     * Stored in the arguments so the id survives the fragment being recreated by the system.
     */
    private static final String ARG_CATEGORY_ID = "category_id";

    private ListView listView;
    private TextView failedView;
    /**
     * Entry i is the url for row i of the adapter; showItems keeps the two in step.
     */
    private final List<String> urls = new ArrayList<String>();

    public static OnlineCategoryFragment newInstance(int categoryId) {
        OnlineCategoryFragment fragment = new OnlineCategoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_ID, categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        listView = (ListView) view.findViewById(R.id.category_list);
        failedView = (TextView) view.findViewById(R.id.load_failed);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Relies on urls having the same order as the adapter's names.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(position))));
            }
        });
        // Runs each time the view is created, so returning to the page reloads the list.
        loadItems();
        return view;
    }

    private void loadItems() {
        // The id is appended to the base url, e.g. id 101 is added to the end of CATEGORY_URL.
        String url = UrlConstants.CATEGORY_URL + getArguments().getInt(ARG_CATEGORY_ID);
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only the items array is read; a missing array arrives here as null.
                        showItems(response.optJSONArray("items"));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showFailed();
                    }
                });
        ThemeApp.getRequestQueue().add(request);
    }

    private void showItems(JSONArray items) {
        // Treated as a failed load.
        if (items == null) {
            showFailed();
            return;
        }
        List<String> names = new ArrayList<String>();
        // Cleared before refilling so old urls do not shift the indexes.
        urls.clear();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // A missing name or url becomes an empty string.
            names.add(item.optString("name"));
            urls.add(item.optString("url"));
        }
        listView.setAdapter(new ArrayAdapter<String>(listView.getContext(),
                android.R.layout.simple_list_item_1, names));
        // Shown again here, since an earlier failure may have hidden it.
        listView.setVisibility(View.VISIBLE);
        failedView.setVisibility(View.GONE);
    }

    private void showFailed() {
        listView.setVisibility(View.GONE);
        failedView.setVisibility(View.VISIBLE);
    }
}
