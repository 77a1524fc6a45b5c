/*
 * Shows one saved favorite drink held as a JSON object, lets the user post it to Twitter or
 * Facebook through the host activity, and deletes it from the stored favorites list. The drink
 * arrives through newInstance, which keeps it in a field and also as a JSON string in the
 * arguments. onCreateView fills the views from the field, and re-reads the arguments when the
 * field is empty. Posting reads back the texts shown on screen. Deletion rewrites the shared
 * preferences array and pops the back stack.
 */
package com.evdatra.coffee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteDrinkFrag extends Fragment implements OnClickListener {
    static String           LOG_TAG                       = "FavoriteDrinkFrag";
    /**
     * Set in onAttach and used by onClick to hand over each post item.
     */
    OnFavoriteSocialSelectedListener         mListener;

    // Container Activity must implement this interface
    public interface OnFavoriteSocialSelectedListener {
        public void onFavoriteSocialSelected(PostItem postItem);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here, at attach time, rather than
            // later on the first post.
            mListener = (OnFavoriteSocialSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFavoriteSocialSelectedListener");
        }
    }
    // Data that allows the Activity to update its fragments *******************
    public void updateDrinkDescriptionFrag(JSONObject joDrink) {

        joFavoriteDrink = joDrink;
        // Views are looked up in the whole activity layout, so this works only while the
        // fragment's view is shown. The name, description and ingredients keys are read in that
        // order, and a missing key stops there and leaves the later views unchanged.
        try {
            ((TextView) getActivity().findViewById(R.id.tvName)).setText(joFavoriteDrink.getString("name"));
            ((TextView) getActivity().findViewById(R.id.tvDescription)).setText(joFavoriteDrink.getString("description"));
            ((TextView) getActivity().findViewById(R.id.tvIngredients)).setText(joFavoriteDrink.getString("ingredients"));
            // Kept in its own try, so a missing variation key or a missing view is logged without
            // undoing the three texts already set.
            try {
                ((TextView) getActivity().findViewById(R.id.tvTypeVarSize)).setText(joFavoriteDrink.getString("variation"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // initialize the fragment's favorite drink data, used later by onCreateView
    public static FavoriteDrinkFrag newInstance(JSONObject jo) {
        FavoriteDrinkFrag fragment = new FavoriteDrinkFrag();
        // Create this fragment through newInstance. The drink is kept in the arguments too, so
        // a fragment that the system recreates with the no-argument constructor reads it there.
        fragment.setFavoriteDrink( jo );
        Bundle args = new Bundle();
        // JSONObject.toString gives text that onCreateView can parse back into an equal object.
        args.putString("favoriteDrink", jo.toString());
        fragment.setArguments(args);
        return fragment;
    }

    JSONObject joFavoriteDrink;
    private void setFavoriteDrink(JSONObject joDrink) {
        joFavoriteDrink = joDrink;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.frag_favorite_drink, container, false);

        try {
            // The field is null when the system recreates the fragment, because only the arguments
            // survive. In that case the arguments set by newInstance must be present. A missing
            // key skips the remaining setText calls, and those views keep their layout text.
            if (joFavoriteDrink == null) joFavoriteDrink = new JSONObject(getArguments().getString("favoriteDrink"));
            ((TextView) v.findViewById(R.id.tvName)).setText(joFavoriteDrink.getString("name"));
            ((TextView) v.findViewById(R.id.tvDescription)).setText(joFavoriteDrink.getString("description"));
            ((TextView) v.findViewById(R.id.tvTypeVarSize)).setText(joFavoriteDrink.getString("variation"));
            ((TextView) v.findViewById(R.id.tvIngredients)).setText(joFavoriteDrink.getString("ingredients"));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        ((TextView) v.findViewById(R.id.tvName)).setTypeface(((AppObject) getActivity().getApplication()).faceBold);
        ((TextView) v.findViewById(R.id.tvDescription)).setTypeface(((AppObject) getActivity().getApplication()).faceReg);
        ((TextView) v.findViewById(R.id.tvTypeVarSize)).setTypeface(((AppObject) getActivity().getApplication()).faceCondensedBold);
        ((TextView) v.findViewById(R.id.tvIngredients)).setTypeface(((AppObject) getActivity().getApplication()).faceItalic);
        // Both post buttons share this fragment's onClick, which tells them apart by view id.
        v.findViewById(R.id.btnPostTwitter).setOnClickListener(this);
        v.findViewById(R.id.btnPostFacebook).setOnClickListener(this);

        Button btnDeleteCustomized = (Button) v.findViewById(R.id.btnDeleteCustomizedDrink);
        btnDeleteCustomized.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                deleteCustomDrink();
            }
        });
        return v;
    }

    protected void deleteCustomDrink() {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        // Inflated without a parent because the dialog, not a layout, will hold this view.
        final View dialogview = factory.inflate(R.layout.dialog_yes_no, null);
        ((TextView) dialogview.findViewById(R.id.tvMessage)).setText(getString(R.string.delete_customized_drink));
        final AlertDialog ad = new AlertDialog(getActivity()) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }
        };
        ad.setView(dialogview);

        Button yes = (Button) dialogview.findViewById(R.id.btn_yes);
        yes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 is private mode. This file and the JSONFavorites key are the same ones
                // FavoritesFrag reads.
                SharedPreferences prefs = getActivity().getSharedPreferences("Favorites", 0);
                JSONArray        jaNew = new JSONArray();

                try {
                    // A missing key gives an empty array, so nothing is removed and an empty array
                    // is written back.
                    JSONArray   jaOld = new JSONArray(prefs.getString("JSONFavorites","[]"));
                    // copy all but the one being deleted
                    for (int i = 0; i < jaOld.length(); ++i) {
                        JSONObject      joOld = jaOld.optJSONObject(i);
                        // Names are matched ignoring case, so every saved entry with the same name
                        // in any case is dropped. An entry that is no object or has no name stays.
                        if (joOld == null || !joFavoriteDrink.getString("name").equalsIgnoreCase(joOld.optString("name", null))) {
                            // The raw element is copied, so entries that are not objects are kept
                            // as they were.
                            jaNew.put(jaOld.get(i));
                        }
                    }
                } catch (JSONException e) {
                    // After an exception, the array written below holds only the entries copied
                    // before it.
                    Log.e(LOG_TAG, "JSONException: " + e.getLocalizedMessage(), e);
                }

                Editor prefsEditor = prefs.edit();
                prefsEditor.putString("JSONFavorites", jaNew.toString());
                // commit writes synchronously, so FavoritesFrag reads the list without this drink
                // the next time it builds its view.
                prefsEditor.commit();
                Utils.Toast(getActivity(), "Drink deleted from DB Favorites!", Utils.TOAST_LENGTH_SHORT, false);
                // Leaves the detail screen once the list is saved. The dialog is dismissed after
                // this pop.
                getActivity().getSupportFragmentManager().popBackStack();
                ad.dismiss();
            }
        });

        Button no = (Button) dialogview.findViewById(R.id.btn_no);
        no.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });
        ad.show();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only the title comes from the JSON. The body is built from the texts currently on
        // screen.
        PostItem pi = new PostItem();
        try {
            // Uses the product key, not name. If that key is missing, the title is left unset and
            // the post still goes out.
            pi.sTitle = "I customized The Maple Grind " + joFavoriteDrink.getString("product") + "!";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String sBody = ((TextView) getActivity().findViewById(R.id.tvDescription)).getText().toString() + " " +
                ((TextView) getActivity().findViewById(R.id.tvTypeVarSize)).getText().toString();
        // The Twitter button joins all three texts with spaces. The other branch, reached by the
        // Facebook button, puts the ingredients on a new line and wraps the body in italic tags.
        if (v.getId() == R.id.btnPostTwitter) {
            sBody += " " + ((TextView) getActivity().findViewById(R.id.tvIngredients)).getText().toString();
            pi.sFBorTwit = "TW";
            pi.sBody = sBody;
        } else {
            sBody += "\n" + ((TextView) getActivity().findViewById(R.id.tvIngredients)).getText().toString();
            pi.sFBorTwit = "FB";
            pi.sBody = "<i>" + sBody + "</i>";
        }
        // The host activity decides what to do with the finished post item.
        mListener.onFavoriteSocialSelected(pi);
    }

}
