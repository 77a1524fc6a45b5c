/*
 * Lists the favorite drinks saved as a JSON array in shared preferences and hands the chosen
 * drink's JSON object to the host activity. onCreateView reloads the array each time the view is
 * made. It fills two parallel lists: names for the adapter and whole objects for the click
 * handler, matched by index.
 */
package com.evdatra.coffee;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link ListFragment} subclass. Show user's favorites in a List (ListView)
 */
public class FavoritesFrag extends ListFragment {
    /**
     * Set in onAttach. List clicks call it, so the host must implement the interface.
     */
    OnFavoriteDrinkSelectedListener         mCallback;
    static String                           LOG_TAG = "FavoritesFrag";
    List<String>                            listItems = new ArrayList<>();
    List<JSONObject>                        listJoFavorites = new ArrayList<>();

    // Container Activity must implement this interface
    public interface OnFavoriteDrinkSelectedListener {
        public void onFavoriteDrinkSelected(JSONObject poProduct);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.i(LOG_TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.frag_favorites_list, container, false);

        // load the saved favorites into the ListView's adapter
        SharedPreferences prefs = getActivity().getSharedPreferences("Favorites", 0);
        // Both lists are fields, and onCreateView runs again whenever the view is rebuilt. Without
        // this clearing, entries would appear twice.
        listItems.clear();
        listJoFavorites.clear();
        try {
            JSONArray jaFavorites = new JSONArray(prefs.getString("JSONFavorites","[]"));
            for (int i = 0; i < jaFavorites.length(); ++i) {
                // getString throws before either add, so an entry without a name keeps both lists
                // the same length. The exception also ends the loop, so entries after that one are
                // not listed.
                JSONObject joFavorite = jaFavorites.getJSONObject(i);
                listItems.add(joFavorite.getString("name"));
                listJoFavorites.add(joFavorite);
            }
       } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException: " + e.getLocalizedMessage(), e);
       }

        // The adapter keeps this same listItems object, so it shows whatever the list holds.
        DrinkAdapter da = new DrinkAdapter(listItems);
        setListAdapter(da);
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes listJoFavorites, which lines up with the adapter rows because both
        // lists were filled in one loop.
        super.onListItemClick(l, v, position, id);

        // let the container activity show the selected favorite
        mCallback.onFavoriteDrinkSelected(listJoFavorites.get(position));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure that container activity implement the callback interface
        try {
            mCallback = (OnFavoriteDrinkSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFavoriteDrinkSelectedListener");
        }
    }

    private class DrinkAdapter extends BaseAdapter {
        private final List<String> items;

        public DrinkAdapter(List<String> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // convertView is a recycled row offered by the ListView. A new row is inflated only
            // when none is offered.
            if (row == null){
                row = getActivity().getLayoutInflater().inflate(R.layout.row_drinks, parent, false);
            }

            String sName = items.get(position);

            TextView view = (TextView) row.findViewById(R.id.tvName);
            // An empty name is shown as Regular.
            view.setText((sName != null && sName.length() != 0) ? sName : "Regular");

            row.setTag(items.get(position));
            return row;
        }
    }
}
