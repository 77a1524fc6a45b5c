/*
 * Runs a step-by-step drink customizer for one product stored in a Parse backend: pick type,
 * variation and size, adjust ingredients, save under a name, then share. onCreateView shows a
 * progress dialog and loads the product's drink types, and each type selection loads its sizes and
 * then its variations, which chain through spinner adapters and listeners. Moving to the customize
 * step starts AsyncTaskLoadProduct, which finds the matching recipe, its components and the type's
 * rules, builds one ingredient list per category and preselects the recipe's ingredients. Option
 * changes refresh the ingredient summary through setTvIngredients, the save step writes a JSON
 * favorite into SharedPreferences, and the post step hands a PostItem to the host activity, which
 * must implement OnSocialSelectedListener.
 */
package com.evdatra.coffee;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomizeDrinkFrag extends Fragment {

    static String LOG_TAG = "CustomizeDrink";
    static int MODE_START = 0;              // 0 select type, variation, size
    static int MODE_CUSTOMIZE = 1;          // 1 customize drink (coffee, shots ++, etc)
    static int MODE_SAVE = 2;               // 2 choose name to save under
    static int MODE_POST = 3;               // 3 post to facebook, twitter
    /**
     * Index of the step on screen, MODE_START to MODE_POST; setCustomizeMode moves it by one and
     * picks which panels show, and onCreateView resets it for each new view.
     */
    int iCurrentMode = MODE_START;

    /**
     * The product being customized; its name, description, customOptionsCollection pointer and
     * defaultRecipe feed the labels and every query below, and updateView can swap it.
     */
    ParseObject poProduct;
    /**
     * The type spinner holds CustomOption objects, the variation spinner ProductRecipe objects and
     * the size spinner DrinkSize wrappers; the loaders read their selected items to build the
     * recipe queries.
     */
    Spinner spinnerDrinkTypes;
    Spinner spinnerDrinkVariations;
    Spinner spinnerDrinkSizes;

    /**
     * Single-choice ingredient spinners holding Ingredient objects per category; the coffee and
     * milk lists start with a "None" placeholder, and position 0 of each is left out of the
     * summary.
     */
    Spinner spinnerCoffee;
    Spinner spinnerSmoothie;
    /**
     * Multi-choice ingredient pickers; setTvIngredients reads their sSelected text, and
     * onPostExecute fills them with setItems or clears them with a null adapter.
     */
    Widget_MultiSpinner spinnerMSSyrups;
    Widget_MultiSpinner spinnerMSTopping;
    Widget_MultiSpinner spinnerMSSauce;
    Spinner spinnerTea;
    Spinner spinnerOther;
    Spinner spinnerMilk;
    /**
     * Holds the shot count in its tv text; onPostExecute writes the recipe's coffee quantity there
     * and setTvIngredients reads it back.
     */
    Widget_NumberPicker npShots;
    /**
     * Next and Back drive setCustomizeMode; both buttons are shown or hidden per step.
     */
    Button btnNext;
    Button btnBack;
    /**
     * Gates the verbose logging; with false, the guarded Log calls are skipped and only the
     * unguarded ones run.
     */
    boolean bDebugging = false;

    /**
     * Rebuilt in each onCreateView for the current activity; the type loader's callback and the
     * product loader dismiss it.
     */
    private DBCProgressDialog progressDialog = null;
    /**
     * The most recent product loader, kept so the dialog's Back key can cancel it; null until the
     * first move into the customize step.
     */
    AsyncTaskLoadProduct asyncTaskLoadProduct = null;

    /**
     * Share buttons; their handlers read the summary texts that setTvTypeVarSize and
     * setTvIngredients wrote.
     */
    ImageButton btnPostFacebook;
    ImageButton btnPostTwitter;

    // Fragment's child fragment manager, accessed by reflection so it can be reset on detach
    private static final Field sChildFragmentManagerField;

    static {
        // Looked up once when the class loads; if the support Fragment class has no such field,
        // the error is logged and the field stays null, and onDetach then skips the reset.
        Field f = null;
        try {
            // getDeclaredField finds a field whatever its access, but writing it also needs
            // setAccessible on the next line.
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e(LOG_TAG, "Error getting mChildFragmentManager field", e);
        }
        sChildFragmentManagerField = f;
    }

    /**
     * poProduct is kept only in a field, not in the arguments Bundle. onCreateView and every
     * loader dereference it, so it must be non-null; the instance is retained, so a configuration
     * change keeps it.
     */
    public static CustomizeDrinkFrag newInstance(ParseObject poProduct) {
        CustomizeDrinkFrag fragment = new CustomizeDrinkFrag();
        fragment.setParseObject(poProduct);
        // With a retained instance onCreate runs once, while onCreateView runs again for each new
        // activity, so all view lookups and listeners are rebuilt there.
        fragment.setRetainInstance(true);
        return fragment;
    }

    /**
     * Called only from newInstance, so the field is set before any lifecycle method reads it.
     */
    private void setParseObject(ParseObject poProduct) {
        this.poProduct = poProduct;
    }

    /**
     * Only logs; all setup lives in onCreateView so that it repeats for each new view of the
     * retained instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "onCreate()");
    }

    /**
     * Builds the view, shows the loading dialog, wires every listener and starts the drink type
     * load, whose callback dismisses the dialog. The listeners form a chain: a type selection
     * loads that type's sizes, the sizes adapter then loads its variations, and option changes
     * refresh the ingredient text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView()");

        // A fresh dialog per view, tied to the current activity, so a retained fragment does not
        // keep one bound to an old activity.
        progressDialog = new DBCProgressDialog(getActivity());
        progressDialog.setTitle(R.string.app_name);
        progressDialog.setMessage("Loading...");
        // Back while loading cancels the product loader and closes the dialog; returning true
        // marks the key as handled, and any other key returns false and passes on.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean b = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.w(LOG_TAG, "Back Key tapped... cancelling...");
                    // cancel(true) may interrupt doInBackground; AsyncTask then calls onCancelled
                    // instead of onPostExecute, so the option spinners are not filled.
                    if (asyncTaskLoadProduct != null) asyncTaskLoadProduct.cancel(true);
                    dialog.cancel();
                    b = true;
                }
                return b;
            }
        });
        progressDialog.show();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.frag_customize_drink, container, false);
        // a new view shows the first step, also for a retained instance
        iCurrentMode = MODE_START;
        ((TextView)v.findViewById(R.id.tvName)).setText("Customize: " + poProduct.getString("name"));
        ((TextView)v.findViewById(R.id.tvDescription)).setText(poProduct.getString("productDescription"));

        ((TextView)v.findViewById(R.id.tvName)).setTypeface(((AppObject)getActivity().getApplication()).faceBold);
        ((TextView)v.findViewById(R.id.tvDescription)).setTypeface(((AppObject)getActivity().getApplication()).faceCondensedReg);
        ((TextView)v.findViewById(R.id.tvTypeVarSize)).setTypeface(((AppObject)getActivity().getApplication()).faceCondensedBold);
        ((TextView)v.findViewById(R.id.tvIngredients)).setTypeface(((AppObject)getActivity().getApplication()).faceCondensedItalic);

        ((EditText) v.findViewById(R.id.etCustomName)).setHint("My " + poProduct.getString("name"));

        // The share handlers read tvTypeVarSize and tvIngredients through the activity, so they
        // post whatever those views showed last.
        btnPostFacebook = (ImageButton) v.findViewById(R.id.btnPostFacebook);
        btnPostFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostItem pi = new PostItem();
                // The title and body combine the product's name and description with the two
                // summary lines.
                pi.sTitle = "I customized The Dutch Bros. Coffee " + poProduct.getString("name") + "!";
                String sBody = poProduct.getString("productDescription") + " " +
                        ((TextView) getActivity().findViewById(R.id.tvTypeVarSize)).getText() + "\n" +
                        ((TextView) getActivity().findViewById(R.id.tvIngredients)).getText();
                pi.sFBorTwit = "FB";
                // This body puts a newline between the two summary lines and wraps the whole text
                // in <i> tags; the "TW" handler below joins them with a space and sends plain
                // text.
                pi.sBody = "<i>" + sBody + "</i>";

                // mListener is set in onAttach, which throws if the host activity cannot act as
                // the listener.
                mListener.onSocialSelected(pi);
            }
        });

        btnPostTwitter = (ImageButton) v.findViewById(R.id.btnPostTwitter);
        btnPostTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostItem pi = new PostItem();
                pi.sTitle = "I customized The Dutch Bros. Coffee " + poProduct.getString("name") + "!";
                String sBody = poProduct.getString("productDescription") + " " +
                    ((TextView) getActivity().findViewById(R.id.tvTypeVarSize)).getText() + " " +
                    ((TextView) getActivity().findViewById(R.id.tvIngredients)).getText();
                pi.sFBorTwit = "TW";
                pi.sBody = sBody;

                mListener.onSocialSelected(pi);
            }
        });

        // One shared listener for the single-choice spinners and the multi-spinners' base
        // selection; any change rebuilds the ingredient summary, and "nothing selected" does
        // nothing.
        AdapterView.OnItemSelectedListener aois = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                setTvIngredients();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        spinnerCoffee = (Spinner) v.findViewById(R.id.spinnerCoffee);
        spinnerCoffee.setOnItemSelectedListener(aois);

        // The shot picker raises its own event on each change, which also rebuilds the summary.
        npShots = (Widget_NumberPicker) v.findViewById(R.id.npShots);
        npShots.setCustomEventListener(new Widget_NumberPicker.OnCustomEventListener() {
            @Override
            public void onEvent() {
                setTvIngredients();
            }
        });
        npShots.setCaption(getString(R.string.cd_shots));

        spinnerMilk = (Spinner) v.findViewById(R.id.spinnerMilk);
        spinnerMilk.setOnItemSelectedListener(aois);

        spinnerSmoothie = (Spinner) v.findViewById(R.id.spinnerSmoothies);
        spinnerSmoothie.setOnItemSelectedListener(aois);

        // These get the shared listener here, while their multi-choice callbacks are passed later
        // through setItems in onPostExecute.
        spinnerMSSyrups = (Widget_MultiSpinner) v.findViewById(R.id.spinnerSyrups);
        spinnerMSSyrups.setOnItemSelectedListener(aois);
        spinnerMSSauce = (Widget_MultiSpinner) v.findViewById(R.id.spinnerSauce);
        spinnerMSSauce.setOnItemSelectedListener(aois);
        spinnerMSTopping = (Widget_MultiSpinner) v.findViewById(R.id.spinnerTopping);
        spinnerMSTopping.setOnItemSelectedListener(aois);

        spinnerTea = (Spinner) v.findViewById(R.id.spinnerTea);
        spinnerTea.setOnItemSelectedListener(aois);

        spinnerOther = (Spinner) v.findViewById(R.id.spinnerOther);
        spinnerOther.setOnItemSelectedListener(aois);

        // A type selection rebuilds the size list for that type and then reloads the variations,
        // because the variation query filters by both the selected type and size.
        spinnerDrinkTypes = (Spinner) v.findViewById(R.id.spinnerDrinkType);
        spinnerDrinkTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> adapterView, View view, int position, long id) {
                Log.i(LOG_TAG, "spinnerDrinkTypes.onItemSelected()... POPULATE DRINKSIZE SPINNER...");
                // The item is a CustomOption from DrinkTypeSpinnerAdapter; its "sizes" array holds
                // JSON objects carrying an objectId each and must be present, since getObjectIds
                // reads its length.
                ParseObject poOption = (ParseObject) adapterView.getItemAtPosition(position);
                JSONArray jaSizes = poOption.getJSONArray("sizes");
                if (bDebugging) Log.i(LOG_TAG, "JSON: sizes = " + jaSizes.length());

                List<String> listSizes = getObjectIds(jaSizes);
                // Matches ProductSize rows whose ids are in the type's list and that are not
                // marked deleted, largest ounces first, reading the local cache before the
                // network.
                ParseQuery<ParseObject> queryProductSize = ParseQuery.getQuery("ProductSize");
                queryProductSize.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                queryProductSize.whereContainedIn("objectId", listSizes);
                queryProductSize.whereNotEqualTo("deleted", true);
                queryProductSize.orderByDescending("ounces");
                try {
                    // find() runs on the calling thread, here the main thread, so the sizes
                    // adapter is ready before loadDrinkVariationSpinner reads the size selection.
                    List<ParseObject> poProductSizes = queryProductSize.find();
                    Log.i(LOG_TAG, "Retrieved " + poProductSizes.size() + " from ProductSize");

                    try {
                        DrinkSize ds;
                        String sSize;
                        ArrayList<DrinkSize> drinkSizes = new ArrayList<DrinkSize>();
                        for (ParseObject poProductSize : poProductSizes) {
                            // Label built from name and ounces as returned, e.g. name "Medium"
                            // with ounces 16 gives "Medium (16 oz)".
                            sSize = poProductSize.getString("name") + " (" + poProductSize.getNumber("ounces") + " oz)";
                            ds = new DrinkSize(poProductSize, sSize, poProductSize.getInt("ounces"));
                            drinkSizes.add(ds);
                        }

                        // Setting the adapter selects its first entry, the largest size, which
                        // loadDrinkVariationSpinner needs; an empty size list leaves no selection,
                        // the cast there fails, and the catch below logs it.
                        DrinkSizeSpinnerAdapter adapter = new DrinkSizeSpinnerAdapter(drinkSizes);
                        spinnerDrinkSizes.setAdapter(adapter);
                        loadDrinkVariationSpinner();

                    } catch (Exception e) {
                        // Errors while building the sizes or starting the variation query are only
                        // logged, so the spinners keep what they last held.
                        Log.e(LOG_TAG, "Exception: " + e.getLocalizedMessage());
                    }
                } catch (ParseException e) {
                    // A failed size query is only logged; the size and variation spinners keep
                    // their earlier contents.
                    PQException(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The variation choice is not pushed anywhere; AsyncTaskLoadProduct and setTvTypeVarSize
        // read the selected item when they run.
        spinnerDrinkVariations = (Spinner) v.findViewById(R.id.spinnerDrinkVariation);
        spinnerDrinkVariations.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean bSpinnerDrinkVariationsFiredYet = false;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!bSpinnerDrinkVariationsFiredYet) {
                    bSpinnerDrinkVariationsFiredYet = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerDrinkSizes = (Spinner) v.findViewById(R.id.spinnerDrinkSize);
        spinnerDrinkSizes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean bSpinnerDrinkSizesFiredYet = false;
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast requires this spinner's adapter to hold DrinkSize items, as
                // DrinkSizeSpinnerAdapter does.
                Log.w(LOG_TAG, "onItemSelected() = " + ((DrinkSize) adapterView.getSelectedItem()).sSize);
                if (!bSpinnerDrinkSizesFiredYet) {
                    bSpinnerDrinkSizesFiredYet = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Next leaves the screen from the post step, saves and then advances from the save step,
        // and otherwise just advances one step.
        btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iCurrentMode == MODE_POST) {
                    // Pops the most recent transaction on the activity's back stack, ending the
                    // flow.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    if (iCurrentMode == MODE_SAVE) {
                        // The save reads the summary texts while they still show the selections
                        // being saved.
                        saveCustomDrink();
                    }
                    setCustomizeMode("+");
                }
            }
        });
        btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is hidden in the start and post steps, so from the screen it leads from
                // customize to start or from save to customize.
                setCustomizeMode("-");
            }
        });

        // Runs in the background; its callback fills the type spinner, and that selection starts
        // the size and variation loads.
        loadDrinkTypeSpinnerAndDefaultRecipe();
        return v;
    }

    /**
     * "+" moves one step forward but not past MODE_POST, "" redraws the current step, and any
     * other string moves one step back, then the step's panels and button labels are set. Example:
     * "-" in MODE_SAVE gives MODE_CUSTOMIZE with previous mode MODE_SAVE, so the options are not
     * reloaded and the user's picks stay.
     */
    protected void setCustomizeMode(String sModeAction) {
        Log.w(LOG_TAG, "setCustomizeMode: " + iCurrentMode);

        // Captured before the change so the customize branch can tell a return from the save step
        // from a forward move.
        int iPreviousMode = iCurrentMode;

        if (sModeAction.length()==0) {      // NOTHING

        } else if (sModeAction.equals("+")) {
            if (iCurrentMode < MODE_POST)
                iCurrentMode += 1;
        } else {
            iCurrentMode -= 1;
        }

        // The start step shows only the type, variation and size panel, with Next and no Back.
        if (iCurrentMode == MODE_START) {
            // START
            getView().findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
            ((Button) getView().findViewById(R.id.btnNext)).setText(R.string.next);
            getView().findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.llOptionsTypeVarSize).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llOptions).setVisibility(View.GONE);
            getView().findViewById(R.id.llCustomName).setVisibility(View.GONE);
            getView().findViewById(R.id.llPost).setVisibility(View.GONE);
            getView().findViewById(R.id.tvTypeVarSize).setVisibility(View.GONE);

        } else if (iCurrentMode == MODE_CUSTOMIZE) {
            // SELECT CUSTOMIZATIONS
            getView().findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
            ((Button) getView().findViewById(R.id.btnNext)).setText(R.string.next);
            getView().findViewById(R.id.btnNext).setVisibility(View.VISIBLE);

            // reload the options unless coming back from the save step
            if (iPreviousMode != MODE_SAVE) {
                // An AsyncTask instance runs only once, so each reload makes a new one; the field
                // keeps it for the Back-key cancel.
                asyncTaskLoadProduct = new AsyncTaskLoadProduct("dummy");
                asyncTaskLoadProduct.execute();
            }

            // setTvTypeVarSize below needs all three selection spinners to hold a selected item.
            getView().findViewById(R.id.llOptionsTypeVarSize).setVisibility(View.GONE);
            getView().findViewById(R.id.llOptions).setVisibility(View.VISIBLE);

            getView().findViewById(R.id.llCustomName).setVisibility(View.GONE);
            getView().findViewById(R.id.llPost).setVisibility(View.GONE);
            setTvTypeVarSize();

        } else if (iCurrentMode == MODE_SAVE) {
            // Choose name for drink
            ((Button) getView().findViewById(R.id.btnNext)).setText(R.string.save);
            // The save step shows the name field, and Next, relabeled Save, triggers
            // saveCustomDrink before moving on.
            getView().findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llOptionsTypeVarSize).setVisibility(View.GONE);
            getView().findViewById(R.id.llOptions).setVisibility(View.GONE);
            getView().findViewById(R.id.llCustomName).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llPost).setVisibility(View.GONE);
            setTvTypeVarSize();

        } else if (iCurrentMode == MODE_POST) {
            // POST TO FACEBOOK/TWITTER
            getView().findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
            ((Button) getView().findViewById(R.id.btnNext)).setText(R.string.done);
            // Back is hidden in the post step, so the only way on is Done, which pops the back
            // stack.
            getView().findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.llOptionsTypeVarSize).setVisibility(View.GONE);
            getView().findViewById(R.id.llOptions).setVisibility(View.GONE);
            getView().findViewById(R.id.llCustomName).setVisibility(View.GONE);
            getView().findViewById(R.id.llPost).setVisibility(View.VISIBLE);
            setTvTypeVarSize();
        }
    }

    /**
     * Collects the "objectId" string of each element in order; an element that is not an object or
     * lacks the key is logged and skipped, so the list can be shorter than the array. An empty
     * array gives an empty list, and ja must not be null.
     */
    private List<String> getObjectIds(JSONArray ja) {
        List<String> listObjectIds = new ArrayList<String>();
        JSONObject joEntry;
        for (int x=0; x<ja.length(); x++) {
            try {
                joEntry = ja.getJSONObject(x);
                listObjectIds.add(joEntry.getString("objectId"));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSONException: " + e.getLocalizedMessage());
            }
        }
        return listObjectIds;
    }

    /**
     * Loads the CustomOption rows for the product's options collection in the background; the
     * callback fills the type spinner, puts the product's default recipe into the variation
     * spinner and closes the dialog.
     */
    private void loadDrinkTypeSpinnerAndDefaultRecipe() {
        if (bDebugging) Log.i(LOG_TAG, ">> loadDrinkTypeSpinnerAndDefaultRecipe()");

        ParseQuery<ParseObject> queryCustomOption = ParseQuery.getQuery("CustomOption");
        // The product's customOptionsCollection pointer must be set, since its objectId builds the
        // match.
        queryCustomOption.whereEqualTo("optionCollection",
                ParseObject.createWithoutData("CustomOptionsCollection",
                        ((ParseObject) poProduct.get("customOptionsCollection")).getObjectId()));

        // Including style lets the adapters and loaders read the style's name and id without extra
        // fetches.
        queryCustomOption.include("style");
        queryCustomOption.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        queryCustomOption.whereNotEqualTo("deleted", true);
        // Types appear in ascending "sort" order, so the first type in that order is selected
        // initially.
        queryCustomOption.orderByAscending("sort");

        // Parse delivers this callback on the main thread, so it can set adapters and dismiss the
        // dialog directly.
        queryCustomOption.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> poCustomOptions, ParseException e) {
                if (e == null) {
                    if (bDebugging) Log.i(LOG_TAG, "Retrieved " + poCustomOptions.size() + " from CustomOption.");

                    // With no options the type spinner keeps no adapter, no type is selected, and
                    // the size and variation loads never start.
                    if (poCustomOptions.size() == 0) {
                        Log.e(LOG_TAG, "ParseQuery Error: NO CUSTOM OPTIONS RETURNED!");
                    } else {
                        DrinkTypeSpinnerAdapter adapter = new DrinkTypeSpinnerAdapter(poCustomOptions);
                        // Setting the adapter selects the first type, and the spinner reports that
                        // selection to its listener, which starts the size load.
                        spinnerDrinkTypes.setAdapter(adapter);
                    }
                } else {
                    PQException(e);
                }

                if (bDebugging) Log.w(LOG_TAG, ">>>>>>>");

                // Runs whether or not the query worked, so the variation spinner holds at least
                // the default recipe; loadDrinkVariationSpinner replaces it when it finds recipes.
                List<ParseObject> poProductRecipes = new ArrayList<ParseObject>();
                poProductRecipes.add(poProduct.getParseObject("defaultRecipe"));
                DrinkVariationSpinnerAdapter adapter = new DrinkVariationSpinnerAdapter(poProductRecipes);
                spinnerDrinkVariations.setAdapter(adapter);

                // Dismissed here in every outcome, so a failed query does not leave the dialog up.
                progressDialog.dismiss();
            }
        });

        if (bDebugging) Log.i(LOG_TAG, ">> loadDrinkTypeSpinnerAndDefaultRecipe()-done");
    }

    /**
     * Loads in the background the ProductRecipe rows for this product, the selected type's style
     * and the selected size, not marked deleted, ordered by variationName. Both the type and size
     * spinners must hold a selection; an empty result leaves the variation spinner as it was.
     */
    private void loadDrinkVariationSpinner() {
        if (bDebugging) Log.i(LOG_TAG, "loadDrinkVariationSpinner()");

        ParseQuery<ParseObject> queryProductRecipe = ParseQuery.getQuery("ProductRecipe");
        queryProductRecipe.whereEqualTo("product",
                ParseObject.createWithoutData("Product", poProduct.getObjectId()));
        Log.d(LOG_TAG, "loadDrinkVariationSpinner() " +
                ((ParseObject) spinnerDrinkTypes.getSelectedItem()).getObjectId());
        queryProductRecipe.include("style");
        // The style id comes from the CustomOption's style pointer, which the type query included.
        queryProductRecipe.whereEqualTo("style",
                ParseObject.createWithoutData("ProductStyle",
                        ((ParseObject) spinnerDrinkTypes.getSelectedItem()).
                                getParseObject("style").getObjectId()));
        queryProductRecipe.whereEqualTo("size",
                ParseObject.createWithoutData("ProductSize",
                        ((DrinkSize) spinnerDrinkSizes.getSelectedItem()).poProductSize.getObjectId()));
        queryProductRecipe.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        queryProductRecipe.whereNotEqualTo("deleted", true);
        queryProductRecipe.orderByAscending("variationName");

        queryProductRecipe.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> poProductRecipes, ParseException e) {
                if (e == null) {

                    if (bDebugging) Log.e(LOG_TAG, ">>...loadDrinkVariationSpinner... yo 2... Retrieved " +
                            poProductRecipes.size() + " from ProductRecipe.");

                    // With no recipes the earlier adapter stays, which may be the default recipe
                    // or the previous type's variations.
                    if (poProductRecipes.size() == 0) {
                        Log.e(LOG_TAG, "loadDrinkVariationSpinner(): NO Recipes RETURNED!");
                    } else {
                        DrinkVariationSpinnerAdapter adapter = new DrinkVariationSpinnerAdapter(poProductRecipes);
                        spinnerDrinkVariations.setAdapter(adapter);
                    }
                } else {
                    PQException(e);
                }
            }
        });

        if (bDebugging) Log.i(LOG_TAG, "loadDrinkVariationSpinner()-done");
    }

    /**
     * Strips trailing '0' and '.' characters one at a time while a '.' is left. "2.0" becomes "2."
     * and then "2", "10.0" becomes "10", and "0.0" ends as "0".
     */
    String cleanTrailing(String sNumber) {
        // The loop needs a '.', so a whole number such as "100" keeps its zeros.
        while (sNumber.contains(".") && (sNumber.endsWith("0") || sNumber.endsWith("."))) {
            sNumber = sNumber.substring(0, sNumber.length() - 1);
        }
        return sNumber;
    }

    /**
     * Writes "type, variation, size" into tvTypeVarSize, e.g. style "Latte", no variation name and
     * size "Medium (16 oz)" give "Latte, Regular, Medium (16 oz)". All three spinners must hold a
     * selection, and the CustomOption needs its style.
     */
    private void setTvTypeVarSize() {
        StringBuilder sb = new StringBuilder();

        sb.append(((ParseObject) spinnerDrinkTypes.getSelectedItem()).getParseObject("style").getString("name"));

        String sVariationName = ((ParseObject) spinnerDrinkVariations.getSelectedItem()).getString("variationName");
        // A missing or empty variation name shows as "Regular", matching the variation adapter's
        // labels.
        if (sVariationName==null || sVariationName.length()==0) sVariationName = "Regular";

        sb.append(", " + sVariationName);
        sb.append(", " + ((DrinkSize) spinnerDrinkSizes.getSelectedItem()).sSize);

        // Made visible here because the start step hides it.
        getView().findViewById(R.id.tvTypeVarSize).setVisibility(View.VISIBLE);
        ((TextView)getView().findViewById(R.id.tvTypeVarSize)).setText(sb.toString());
        if (bDebugging) Log.i(LOG_TAG, ">>>> setTvTypeVarSize(): " + sb.toString());
    }

    // Ingredient quantities are ignored, except for the number of coffee shots
    public void setTvIngredients() {
        // Builds a comma-joined list in a fixed order: coffee, tea, milk, syrups, toppings,
        // sauces, smoothie, other. Example: two shots of "Espresso" and milk "Whole" give "(2
        // shots Espresso, Whole)", and no choices give "()".
        StringBuilder sbIngredients = new StringBuilder();

        // A missing adapter or position 0 or below leaves the category out; for coffee and milk
        // position 0 is the "None" placeholder.
        if (spinnerCoffee.getAdapter() != null &&
                spinnerCoffee.getSelectedItemPosition() > 0) {
            // The shot count is taken as displayed, so "1.5" gives "1.5 shots ...".
            String s = npShots.tv.getText().toString() + " shots ";
            s += ((ParseObject) spinnerCoffee.getAdapter().
                    getItem(spinnerCoffee.getSelectedItemPosition())).getString("name");
            // ", " goes in front of each entry after the first, so the list has no leading
            // separator.
            sbIngredients.append((sbIngredients.length() == 0 ? "" : ", ") + s);
        }

        if (spinnerTea.getAdapter() != null &&
                spinnerTea.getSelectedItemPosition() > 0) {
            String s = ((ParseObject) spinnerTea.getAdapter().
                    getItem(spinnerTea.getSelectedItemPosition())).getString("name");
            sbIngredients.append((sbIngredients.length() == 0 ? "" : ", ") + s);
        }

        if (spinnerMilk.getAdapter() != null &&
                spinnerMilk.getSelectedItemPosition() > 0) {
            String s = ((ParseObject) spinnerMilk.getAdapter().
                    getItem(spinnerMilk.getSelectedItemPosition())).getString("name");
            sbIngredients.append((sbIngredients.length() == 0 ? "" : ", ") + s);
        }

        // A multi-spinner contributes its sSelected text as is, unless it is "None" or empty; the
        // hidden ones have a null adapter and are left out.
        if (spinnerMSSyrups.getAdapter() != null &&
                !spinnerMSSyrups.sSelected.equals("None") &&
                spinnerMSSyrups.sSelected != "") {
            sbIngredients.append((sbIngredients.length() == 0 ? "" : ", ") + spinnerMSSyrups.sSelected);
        }

        if (spinnerMSTopping.getAdapter() != null &&
                !spinnerMSTopping.sSelected.equals("None") &&
                spinnerMSTopping.sSelected != "") {
            sbIngredients.append((sbIngredients.length() == 0 ? "" : ", ") + spinnerMSTopping.sSelected);
        }

        if (spinnerMSSauce.getAdapter() != null &&
                !spinnerMSSauce.sSelected.equals("None") &&
                spinnerMSSauce.sSelected != "") {
            sbIngredients.append((sbIngredients.length() == 0 ? "" : ", ") + spinnerMSSauce.sSelected);
        }

        if (spinnerSmoothie.getAdapter() != null &&
                spinnerSmoothie.getSelectedItemPosition() > 0) {
            String s = ((ParseObject) spinnerSmoothie.getAdapter().
                    getItem(spinnerSmoothie.getSelectedItemPosition())).getString("name");
            sbIngredients.append((sbIngredients.length() == 0 ? "" : ", ") + s);
        }

        if (spinnerOther.getAdapter() != null &&
                spinnerOther.getSelectedItemPosition() > 0) {
            String s = ((ParseObject) spinnerOther.getAdapter().
                    getItem(spinnerOther.getSelectedItemPosition())).getString("name");
            sbIngredients.append((sbIngredients.length() == 0 ? "" : ", ") + s);
        }

        ((TextView)getActivity().findViewById(R.id.tvIngredients)).setText("(" + sbIngredients.toString().trim() + ")");
    }

    /**
     * Loads the ingredient options for the selected type, variation and size. doInBackground finds
     * the recipe and its components, then turns each CustomRule of the type into entries in the
     * per-category lists; onPostExecute fills the spinners from those lists and preselects the
     * recipe's ingredients. Results travel between the two only through these fields.
     */
    private class AsyncTaskLoadProduct extends AsyncTask<Void, Void, Void> {
        boolean bSuccess = false;
        String sErr = "";
        /**
         * Only used in log lines.
         */
        String sCalledFrom = "";
        ParseObject dummy;
        /**
         * Set in doInBackground after the components query succeeds; onPostExecute reads it only
         * when bSuccess is true, which is set after that point.
         */
        List<ParseObject> poRecipeComponents;
        /**
         * Per-category option lists filled by addOneIngredients and addAllIngredients; the coffee
         * and milk lists get the placeholder first once anything is added.
         */
        List<ParseObject> listCoffee = new ArrayList<ParseObject>();
        List<ParseObject> listMilk = new ArrayList<ParseObject>();
        List<ParseObject> listSmoothie = new ArrayList<ParseObject>();
        List<ParseObject> listSyrups = new ArrayList<ParseObject>();
        /**
         * Ids of recipe ingredients in multi-choice categories, collected in onPostExecute and
         * passed to setItems as the preselection.
         */
        List<String> listSelectedSyrupIds = new ArrayList<String>();
        List<ParseObject> listTopping = new ArrayList<ParseObject>();
        List<String> listSelectedToppingIds = new ArrayList<String>();
        List<ParseObject> listSauce = new ArrayList<ParseObject>();
        List<String> listSelectedSauceIds = new ArrayList<String>();
        List<ParseObject> listTea = new ArrayList<ParseObject>();
        List<ParseObject> listOther = new ArrayList<ParseObject>();

        public AsyncTaskLoadProduct(String sCalledFrom) {
            this.sCalledFrom = sCalledFrom;
        }

        /**
         * Runs on the main thread before the background work; it shows the dialog again if an
         * earlier load closed it and builds the placeholder entry.
         */
        @Override
        protected  void onPreExecute() {
            Log.i(LOG_TAG, "AsynctaskLoadProduct.onPreExecute(" + sCalledFrom + ")");

            if (!progressDialog.isShowing())
                progressDialog.show();

            // placeholder "None" entry, first item of the coffee and milk lists
            dummy = new ParseObject("Ingredient");
            dummy.put("name", "None");
            // The placeholder needs an objectId because the preselection loop calls getObjectId()
            // on every coffee and milk entry.
            dummy.setObjectId("0");

            super.onPreExecute();
        }

        /**
         * Runs four query stages with blocking find() calls: the recipe for the selected type,
         * size and variation, that recipe's components, the type's rules, then each rule's
         * category ingredients, filtered per rule into the category lists. It reads the spinners'
         * selected items from the background thread and always returns null.
         */
        @Override
        protected Void doInBackground(Void... v) {
            Log.w(LOG_TAG, ">>>>>>>");
            Log.i(LOG_TAG, "(" + sCalledFrom + ") Product name: " + poProduct.getString("name"));

            ParseObject poProductRecipe = null;
            // The selected CustomOption; its "rules" array is read after the recipe is found.
            ParseObject poCustomOption = (ParseObject) spinnerDrinkTypes.getSelectedItem();

            ParseQuery<ParseObject> queryProductRecipe = ParseQuery.getQuery("ProductRecipe");
            queryProductRecipe.whereEqualTo("product",
                    ParseObject.createWithoutData("Product", poProduct.getObjectId()));
            queryProductRecipe.include("style");
            queryProductRecipe.whereEqualTo("style",
                    ParseObject.createWithoutData("ProductStyle",
                            ((ParseObject) spinnerDrinkTypes.getSelectedItem()).
                                    getParseObject("style").getObjectId()));
            queryProductRecipe.whereEqualTo("size",
                    ParseObject.createWithoutData("ProductSize",
                            ((DrinkSize) spinnerDrinkSizes.getSelectedItem()).poProductSize.getObjectId()));

            String sVariationName = ((ParseObject) spinnerDrinkVariations.getSelectedItem()).getString("variationName");
            Log.w(LOG_TAG, ">>>> sVariationName = " + sVariationName);
            // A null variation name matches recipes with no variationName, as the default recipe
            // shows as "Regular"; an empty name matches recipes whose variationName is the empty
            // string.
            if (sVariationName==null)
                queryProductRecipe.whereDoesNotExist("variationName");
            else
                queryProductRecipe.whereEqualTo("variationName", sVariationName);

            queryProductRecipe.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            queryProductRecipe.whereNotEqualTo("deleted", true);

            List<ParseObject> poProductRecipes = null;
            try {
                // When several recipes match, the first is used; this query sets no order.
                poProductRecipes = queryProductRecipe.find();
                Log.i(LOG_TAG, ">> yo 3... Retrieved " + poProductRecipes.size() + " from ProductRecipe.");

                if (poProductRecipes.size() == 0) {
                    Log.e(LOG_TAG, ">>>> find poProductRecipes: NO Recipes RETURNED!");
                } else {
                    poProductRecipe = poProductRecipes.get(0);
                }
            } catch (ParseException e) {
                Log.e(LOG_TAG, "ParseQuery (queryProductRecipe) Error: " + e.getMessage());
            }

            // Covers both a failed query, which leaves the list null, and an empty result; sErr
            // makes onPostExecute show the error toast.
            if (poProductRecipes == null || poProductRecipes.size() == 0) {
                sErr = "No Product Recipes found!";

            } else {
                Log.w(LOG_TAG, ">> Load RecipeComponents() for " + poProductRecipe.getString("name"));

                ParseQuery<ParseObject> queryRecipeComponent = ParseQuery.getQuery("RecipeComponent");
                // The "recipe" column is matched with a pointer built from the found recipe's id.
                ParseObject obj = ParseObject.createWithoutData("ProductRecipe", poProductRecipe.getObjectId());
                queryRecipeComponent.whereEqualTo("recipe", obj);
                // Including the ingredient lets onPostExecute read its name and its category
                // pointer without fetching.
                queryRecipeComponent.include("ingredient");
                queryRecipeComponent.include("category");
                queryRecipeComponent.addAscendingOrder("name");
                queryRecipeComponent.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                queryRecipeComponent.whereNotEqualTo("deleted", true);

                try {
                    poRecipeComponents = queryRecipeComponent.find();
                    if (poRecipeComponents.size() == 0) {
                        Log.e(LOG_TAG, "ParseQuery: NOTHING RETURNED from RecipeComponent");
                    } else {
                        Log.w(LOG_TAG, "Retrieved " + poRecipeComponents.size() + " from RecipeComponent");
                    }
                } catch (ParseException e) {
                    // A failed components query ends the task early with sErr set, so
                    // onPostExecute shows the error toast.
                    PQException(e);
                    sErr = "RecipeComponent: " + e.getMessage();
                    return null;
                }

                JSONArray ja = poCustomOption.getJSONArray("rules");
                if (bDebugging) {
                    Log.i(LOG_TAG, "JSON: CustomOption.rules=" + ja.length());
                }

                // An empty rules array gives an empty id list, and the query then returns no
                // rules.
                List<String> arraylistCustomRuleIds = getObjectIds(ja);
                ParseQuery<ParseObject> queryCustomRule = ParseQuery.getQuery("CustomRule");
                queryCustomRule.whereContainedIn("objectId", arraylistCustomRuleIds);
                queryCustomRule.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                queryCustomRule.whereNotEqualTo("deleted", true);
                // Including the category lets each rule's category name be read without a fetch.
                queryCustomRule.include("ingredientCategory");

                try {
                    List<ParseObject> poCustomRules = queryCustomRule.find();
                    if (bDebugging) Log.i(LOG_TAG, ">>>> Retrieved " + poCustomRules.size() + " from CustomRule");

                    if (poCustomRules.size() == 0) {
                        Log.e(LOG_TAG, "ParseQuery Error: NO CUSTOM RULES RETURNED!");

                    } else {
                        ParseObject poIngredientCategory;
                        String sIngredientCategory;

                        // Each rule adds to the list of its category and rules for the same
                        // category accumulate; nothing removes duplicates, so two rules covering
                        // one ingredient list it twice.
                        for (int x=0; x<poCustomRules.size(); x++) {
                            ParseObject poCustomRule = poCustomRules.get(x);

                            // A rule without "inclusive" reads as false and is treated as
                            // exclusive.
                            boolean bInclusive = poCustomRule.getBoolean("inclusive");

                            if (bDebugging) Log.w(LOG_TAG, ">> CustomRule ID: " + poCustomRule.getObjectId());

                            poIngredientCategory = poCustomRule.getParseObject("ingredientCategory");
                            // This name picks the target list in add*Ingredients; a name other
                            // than the eight handled there adds nothing.
                            sIngredientCategory = poIngredientCategory.getString("name");
                            if (bDebugging) Log.w(LOG_TAG, ">> Ingredient category: " + sIngredientCategory +
                                    "  " + poIngredientCategory.getObjectId());

                            // All non-deleted ingredients of the rule's category, in name order,
                            // which sets the order the options appear in.
                            ParseQuery<ParseObject> queryIngredients = ParseQuery.getQuery("Ingredient");
                            queryIngredients.whereEqualTo("category",
                                    ParseObject.createWithoutData("IngredientCategory",
                                            poIngredientCategory.getObjectId()));
                            queryIngredients.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                            queryIngredients.whereNotEqualTo("deleted", true);
                            queryIngredients.addAscendingOrder("name");

                            List<ParseObject> poCategoryIngredients = null;
                            try {
                                poCategoryIngredients = queryIngredients.find();
                                if (bDebugging) Log.i(LOG_TAG, ">>>> Retrieved " + poCategoryIngredients.size() +
                                        " from Category.Ingredient");

                                for (ParseObject poIngredient : poCategoryIngredients) {
                                    if (bDebugging) Log.i(LOG_TAG, "Category Ingredient: " +
                                            poIngredient.getString("name") + " " +
                                            poIngredient.getNumber("servingSize") + " " +
                                            poIngredient.getString("unit"));
                                }
                            } catch (ParseException e) {
                                // A failed ingredient query ends the whole task with sErr set,
                                // discarding the lists built so far.
                                PQException(e);
                                sErr = "Ingredient: " + e.getMessage();
                                return null;
                            }

                            if (bDebugging) Log.i(LOG_TAG, ">> Rule is inclusive: " + bInclusive);
                            // canSelectNone is only logged; it changes nothing below.
                            if (poCustomRule.getNumber("canSelectNone") != null) {
                                Log.w(LOG_TAG, ">> WOW (NOT NULL) canSelectNone = " + poCustomRule.getNumber("canSelectNone"));
                            }

                            List<ParseObject> poIngredients = new ArrayList<ParseObject>();
                            JSONArray jaIngredients = poCustomRule.getJSONArray("ingredients");
                            // Without an ingredients array an inclusive rule adds the whole
                            // category and an exclusive one adds nothing.
                            if (jaIngredients==null) {
                                if (bDebugging) Log.w(LOG_TAG, "CustomRule JSON: ingredients IS NULL");
                                if (bInclusive) {
                                    addAllIngredients(sIngredientCategory, poCategoryIngredients);
                                }

                            } else {
                                if (bDebugging) Log.i(LOG_TAG, "JSON: ingredients = " + jaIngredients.length());
                                // With ids listed, an inclusive rule adds just those ingredients
                                // and an exclusive rule adds all others. Example: category Syrup
                                // with Caramel, Hazelnut and Vanilla and a rule listing Caramel;
                                // inclusive adds Caramel, exclusive adds Hazelnut and Vanilla.
                                // Either way the category's name order is kept.
                                List<String> arraylistIngredients = getObjectIds(jaIngredients);
                                if (arraylistIngredients.size() > 0) {
                                    if (bInclusive) {
                                        for (ParseObject poIngredient : poCategoryIngredients) {
                                            if (arraylistIngredients.contains(poIngredient.getObjectId())) {
                                                if (bDebugging) Log.i(LOG_TAG, "Include Ingredient: " +
                                                        poIngredient.getString("name") + " " +
                                                        poIngredient.getNumber("servingSize") + " " +
                                                        poIngredient.getString("unit") + "   " +
                                                        poIngredient.getObjectId());
                                                addOneIngredients(sIngredientCategory, poIngredient);
                                            }
                                        }
                                    } else {
                                        // NOT inclusive
                                        for (ParseObject poIngredient : poCategoryIngredients) {
                                            if (!arraylistIngredients.contains(poIngredient.getObjectId())) {
                                                addOneIngredients(sIngredientCategory, poIngredient);
                                                if (bDebugging) Log.i(LOG_TAG, "Include Ingredient: " +
                                                        poIngredient.getString("name") + " " +
                                                        poIngredient.getNumber("servingSize") + " " +
                                                        poIngredient.getString("unit") + "   " +
                                                        poIngredient.getObjectId());
                                            } else {
                                                if (bDebugging) Log.w(LOG_TAG, "Exclude Ingredient: " +
                                                        poIngredient.getString("name") + "   " +
                                                        poIngredient.getObjectId());
                                            }
                                        }
                                    }
                                } else {
                                    if (bDebugging) Log.i(LOG_TAG, ">> No Ingredients affected by rule. (?)");
                                    // An array whose entries give no ids is handled like a missing
                                    // array: inclusive adds the whole category, exclusive adds
                                    // nothing.
                                    if (bInclusive) {
                                        if (bDebugging) Log.i(LOG_TAG, "Include ALL Category Ingredients for: " +
                                                sIngredientCategory + " Size: " + poCategoryIngredients.size() );
                                        addAllIngredients(sIngredientCategory, poCategoryIngredients);
                                    }
                                }
                            }

                            if (bDebugging) {
                                Log.w(LOG_TAG, ">> CustomRule...DONE...");
                                Log.i(LOG_TAG, " ");
                            }
                        }

                        // Reached only after every rule was processed, even if the rules added
                        // nothing to any list.
                        bSuccess = true;
                    }
                } catch (ParseException e) {
                    // A failed rules query is only logged; bSuccess stays false.
                    PQException(e);
                }
            }
            // Always null; success and errors are reported through bSuccess and sErr.
            return null;
        }

        /**
         * Called on the main thread instead of onPostExecute after cancel; it only logs, since the
         * Back key already closed the dialog.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.w(LOG_TAG, "Retrieval of Product cancelled!");
        }

        /**
         * Runs on the main thread after doInBackground and fills the views from the lists.
         */
        @Override
        protected void onPostExecute(Void result) {
            Log.i(LOG_TAG, "onPostExecute()");
            // bSuccess is set only when a recipe was found and at least one CustomRule came back.
            // The toast appears when no recipe was found or its components or a rule's
            // ingredients failed to load, the cases that set sErr. A failed or empty rule query
            // just closes the dialog.
            if (!bSuccess) {
                Log.e(LOG_TAG, "Asynctask failed.");
                progressDialog.dismiss();
                if (sErr.length() > 0) {
                    Utils.Toast(getActivity(), "Error retrieving Drink Recipe!", Utils.TOAST_LENGTH_LONG, true);
                }

            } else {
                // Each category section is shown only when the rules produced at least one
                // ingredient for it. A hidden section's spinner gets an empty adapter
                // (a multi-choice one none), so an earlier drink type's choice there leaves the
                // ingredient text.
                if (listCoffee.size() > 0) {
                    if (bDebugging) Log.w(LOG_TAG, "...Coffee size: " + listCoffee.size());
                    getView().findViewById(R.id.llOptionsCoffee).setVisibility(View.VISIBLE);
                    DrinkOptionsSpinnerAdapter adapter = new DrinkOptionsSpinnerAdapter(listCoffee);
                    spinnerCoffee.setAdapter(adapter);
                } else {
                    getView().findViewById(R.id.llOptionsCoffee).setVisibility(View.GONE);
                    // Hidden single-choice spinners get an adapter over the empty list rather than
                    // null.
                    spinnerCoffee.setAdapter(new DrinkOptionsSpinnerAdapter(listCoffee));
                }

                if (listMilk.size() > 0) {
                    if (bDebugging) Log.w(LOG_TAG, "...Milk size: " + listMilk.size());
                    getView().findViewById(R.id.llOptionsMilk).setVisibility(View.VISIBLE);
                    DrinkOptionsSpinnerAdapter adapter = new DrinkOptionsSpinnerAdapter(listMilk);
                    spinnerMilk.setAdapter(adapter);
                } else {
                    getView().findViewById(R.id.llOptionsMilk).setVisibility(View.GONE);
                    spinnerMilk.setAdapter(new DrinkOptionsSpinnerAdapter(listMilk));
                }

                if (listSmoothie.size() > 0) {
                    if (bDebugging) Log.w(LOG_TAG, "...Smoothie size: " + listSmoothie.size());
                    getView().findViewById(R.id.llOptionsSmoothies).setVisibility(View.VISIBLE);
                    DrinkOptionsSpinnerAdapter adapter = new DrinkOptionsSpinnerAdapter(listSmoothie);
                    spinnerSmoothie.setAdapter(adapter);
                } else {
                    getView().findViewById(R.id.llOptionsSmoothies).setVisibility(View.GONE);
                    spinnerSmoothie.setAdapter(new DrinkOptionsSpinnerAdapter(listSmoothie));
                }

                if (listSyrups.size() > 0) {
                    if (bDebugging) Log.w(LOG_TAG, "...Syrups size: " + listSyrups.size());
                    getView().findViewById(R.id.llOptionsSyrups).setVisibility(View.VISIBLE);
                    DrinkOptionsSpinnerAdapter adapter = new DrinkOptionsSpinnerAdapter(listSyrups);
                    spinnerMSSyrups.setAdapter(adapter);
                } else {
                    getView().findViewById(R.id.llOptionsSyrups).setVisibility(View.GONE);
                    // Hidden multi-choice pickers get a null adapter, which setTvIngredients
                    // checks before reading sSelected.
                    spinnerMSSyrups.setAdapter(null);
                }

                if (listTopping.size() > 0) {
                    if (bDebugging) Log.w(LOG_TAG, "...Topping size: " + listTopping.size());
                    // Topping and sauce each toggle their own title and picker, and both sit in
                    // one extras panel whose visibility follows the sum below.
                    getActivity().findViewById(R.id.tvToppingTitle).setVisibility(View.VISIBLE);
                    spinnerMSTopping.setVisibility(View.VISIBLE);
                    DrinkOptionsSpinnerAdapter adapter = new DrinkOptionsSpinnerAdapter(listTopping);
                    spinnerMSTopping.setAdapter(adapter);
                } else {
                    getActivity().findViewById(R.id.tvToppingTitle).setVisibility(View.GONE);
                    spinnerMSTopping.setVisibility(View.GONE);
                    spinnerMSTopping.setAdapter(null);
                }

                if (listSauce.size() > 0) {
                    if (bDebugging) Log.w(LOG_TAG, "...Sauce size: " + listSauce.size());
                    getActivity().findViewById(R.id.tvSauceTitle).setVisibility(View.VISIBLE);
                    spinnerMSSauce.setVisibility(View.VISIBLE);
                    DrinkOptionsSpinnerAdapter adapter = new DrinkOptionsSpinnerAdapter(listSauce);
                    spinnerMSSauce.setAdapter(adapter);
                } else {
                    getActivity().findViewById(R.id.tvSauceTitle).setVisibility(View.GONE);
                    spinnerMSSauce.setVisibility(View.GONE);
                    spinnerMSSauce.setAdapter(null);
                }

                // Example: no toppings and three sauces give 3, so the extras panel shows with
                // only its sauce part.
                int iExtras = listTopping.size() + listSauce.size();
                getView().findViewById(R.id.llOptionsExtras).setVisibility(
                        (iExtras>0) ? View.VISIBLE : View.GONE);

                if (listTea.size() > 0) {
                    if (bDebugging) Log.w(LOG_TAG, "...Tea size: " + listTea.size());
                    getView().findViewById(R.id.llOptionsTea).setVisibility(View.VISIBLE);
                    DrinkOptionsSpinnerAdapter adapter = new DrinkOptionsSpinnerAdapter(listTea);
                    spinnerTea.setAdapter(adapter);
                } else {
                    getView().findViewById(R.id.llOptionsTea).setVisibility(View.GONE);
                    spinnerTea.setAdapter(new DrinkOptionsSpinnerAdapter(listTea));
                }

                if (listOther.size() > 0) {
                    if (bDebugging) Log.w(LOG_TAG, "...Other size: " + listOther.size());
                    getView().findViewById(R.id.llOptionsOther).setVisibility(View.VISIBLE);
                    DrinkOptionsSpinnerAdapter adapter = new DrinkOptionsSpinnerAdapter(listOther);
                    spinnerOther.setAdapter(adapter);
                } else {
                    getView().findViewById(R.id.llOptionsOther).setVisibility(View.GONE);
                    spinnerOther.setAdapter(new DrinkOptionsSpinnerAdapter(listOther));
                }

                // preselect the ingredients of the recipe
                String sIng;
                ParseObject poCategory, poIngredient;
                String sCat;

                // Walks the recipe's components to preselect them; a category name no branch below
                // matches is skipped.
                for (ParseObject poRecipeComponent : poRecipeComponents) {
                    poIngredient = poRecipeComponent.getParseObject("ingredient");
                    // The category comes from the included ingredient, which holds it as a
                    // pointer.
                    poCategory = poIngredient.getParseObject("category");

                    if (bDebugging) Log.i(LOG_TAG, poRecipeComponent.getDouble("quantity") +
                                " of " + poIngredient.getString("name"));

                    // Stays empty if the fetch fails, so that component matches no branch and is
                    // not preselected.
                    sCat = "";
                    try {
                        if (bDebugging) Log.w(LOG_TAG, "poCategory.isDataAvailable(): " + poCategory.isDataAvailable());
                        // queryRecipeComponent includes the component's ingredient but not
                        // that ingredient's category, so the category can arrive as a pointer
                        // without data. fetchIfNeeded loads its name.
                        poCategory.fetchIfNeeded();
                        sCat = poCategory.getString("name");
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "Parse fetchIfNeeded(): " + e.getMessage());
                    }

                    sIng = poIngredient.getString("name");
                    if (bDebugging) Log.w(LOG_TAG, ">>> Found " + sCat + ": " + sIng);

                    // These names must match those in addOneIngredients and addAllIngredients for
                    // the lists and the preselection to agree.
                    if (sCat.equals("Coffee")) {
                        // The coffee quantity becomes the shot count. 2.0 gives "2", 1.5 stays
                        // "1.5", and 0.0 gives "0".
                        String s = cleanTrailing("" + poRecipeComponent.getDouble("quantity"));
                        if (s.trim().length() == 0) s = "0";
                        // Writing tv sets the shot count that setTvIngredients reads later.
                        npShots.tv.setText(s);

                        // Finds the position of the recipe's ingredient by objectId;
                        // String.matches uses the ingredient's id as a pattern, and with no break
                        // the last matching position is selected.
                        for (int x = 0; x < spinnerCoffee.getCount(); x++) {
                            if (((ParseObject) spinnerCoffee.getAdapter().getItem(x)).
                                    getObjectId().matches(poIngredient.getObjectId())) {

                                Log.i(LOG_TAG, "Setting spinnerCoffee..." + sIng);
                                spinnerCoffee.setSelection(x);
                            }
                        }

                    } else if (sCat.equals("Milk")) {
                        for (int x = 0; x < spinnerMilk.getCount(); x++) {
                            if (((ParseObject) spinnerMilk.getAdapter().getItem(x)).
                                    getObjectId().matches(poIngredient.getObjectId())) {

                                Log.i(LOG_TAG, "Setting spinnerMilk..." + poIngredient.getString("name"));
                                spinnerMilk.setSelection(x);
                            }
                        }

                    } else if (sCat.equals("Syrup")) {
                        // Multi-choice categories only collect ids here; the preselection reaches
                        // the picker through setItems below.
                        listSelectedSyrupIds.add(poIngredient.getObjectId());

                    } else if (sCat.equals("Smoothie")) {
                        for (int x = 0; x < spinnerSmoothie.getCount(); x++) {
                            if (((ParseObject) spinnerSmoothie.getAdapter().getItem(x)).
                                    getObjectId().matches(poIngredient.getObjectId())) {

                                Log.i(LOG_TAG, "Setting spinnerSmoothie..." + sIng);
                                spinnerSmoothie.setSelection(x);
                            }
                        }

                    } else if (sCat.equals("Sauce")) {
                        listSelectedSauceIds.add(poIngredient.getObjectId());

                    } else if (sCat.equals("Topping")) {
                        listSelectedToppingIds.add(poIngredient.getObjectId());

                    } else if (sCat.equals("Tea")) {
                        for (int x = 0; x < spinnerTea.getCount(); x++) {
                            if (((ParseObject) spinnerTea.getAdapter().getItem(x)).
                                    getObjectId().matches(poIngredient.getObjectId())) {

                                Log.i(LOG_TAG, "Setting spinnerTea..." + sIng);
                                spinnerTea.setSelection(x);
                            }
                        }

                    } else if (sCat.equals("Other")) {
                        for (int x = 0; x < spinnerOther.getCount(); x++) {
                            if (((ParseObject) spinnerOther.getAdapter().getItem(x)).
                                    getObjectId().matches(poIngredient.getObjectId())) {

                                Log.i(LOG_TAG, "Setting spinnerOther..." + sIng);
                                spinnerOther.setSelection(x);
                            }
                        }
                    }
                }

                // setItems runs only for non-empty lists, giving a title, the options, the
                // preselected ids, the "None" label and a callback that rebuilds the summary.
                if (listSyrups.size() > 0) {
                    spinnerMSSyrups.setItems("Syrups", listSyrups, listSelectedSyrupIds, "None",
                         new Widget_MultiSpinner.MultiSpinnerListener() {
                            public void onItemsSelected(boolean[] selected) {
                                setTvIngredients();
                            }
                        });
                }

                if (listTopping.size() > 0) {
                    spinnerMSTopping.setItems("Toppings", listTopping, listSelectedToppingIds, "None",
                        new Widget_MultiSpinner.MultiSpinnerListener() {
                            public void onItemsSelected(boolean[] selected) {
                                setTvIngredients();
                            }
                        });
                }

                if (listSauce.size() > 0) {
                    spinnerMSSauce.setItems("Sauces", listSauce, listSelectedSauceIds, "None",
                        new Widget_MultiSpinner.MultiSpinnerListener() {
                            public void onItemsSelected(boolean[] selected) {
                                setTvIngredients();
                            }
                        });
                }

                // Refreshes the summary once every preselection and picker is set.
                setTvIngredients();

                Log.i(LOG_TAG, "AsynctaskLoadProduct.onPostExecute(" + sCalledFrom + ") - done");
                // Closes the dialog shown by onCreateView or onPreExecute.
                progressDialog.dismiss();
                super.onPostExecute(result);
            }
        }

        /**
         * No publishProgress call exists in this task, so this runs only through the base class.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Adds one ingredient to the list of its category; for coffee and milk the placeholder
         * goes in first when the list is empty. Example: a first Coffee ingredient "Espresso"
         * gives [None, Espresso].
         */
        private void addOneIngredients(String sIngredientCategory, ParseObject poIngredient) {
            if (sIngredientCategory.equals("Coffee")) {
                if (listCoffee.size()==0)
                    listCoffee.add(dummy);
                listCoffee.add(poIngredient);

            } else if (sIngredientCategory.equals("Milk")) {
                if (listMilk.size()==0)
                    listMilk.add(dummy);
                listMilk.add(poIngredient);

            } else if (sIngredientCategory.equals("Smoothie")) {
                listSmoothie.add(poIngredient);
            } else if (sIngredientCategory.equals("Syrup")) {
                listSyrups.add(poIngredient);
            } else if (sIngredientCategory.equals("Topping")) {
                listTopping.add(poIngredient);
            } else if (sIngredientCategory.equals("Sauce")) {
                listSauce.add(poIngredient);
            } else if (sIngredientCategory.equals("Tea")) {
                listTea.add(poIngredient);
            } else if (sIngredientCategory.equals("Other")) {
                listOther.add(poIngredient);
            }
        }

        /**
         * Adds a whole category list; for coffee and milk the placeholder goes first on an empty
         * list even if poIngredients is empty, which leaves a one-entry list holding only "None"
         * and shows that section.
         */
        private void addAllIngredients(String sIngredientCategory, List<ParseObject> poIngredients) {
            if (sIngredientCategory.equals("Coffee")) {
                if (listCoffee.size()==0)
                    listCoffee.add(dummy);
                listCoffee.addAll(poIngredients);

            } else if (sIngredientCategory.equals("Milk")) {
                if (listMilk.size()==0)
                    listMilk.add(dummy);
                listMilk.addAll(poIngredients);

            } else if (sIngredientCategory.equals("Smoothie")) {
                listSmoothie.addAll(poIngredients);
            } else if (sIngredientCategory.equals("Syrup")) {
                listSyrups.addAll(poIngredients);
            } else if (sIngredientCategory.equals("Topping")) {
                listTopping.addAll(poIngredients);
            } else if (sIngredientCategory.equals("Sauce")) {
                listSauce.addAll(poIngredients);
            } else if (sIngredientCategory.equals("Tea")) {
                listTea.addAll(poIngredients);
            } else if (sIngredientCategory.equals("Other")) {
                listOther.addAll(poIngredients);
            }
        }
    }

    /**
     * Pairs a ProductSize object with its spinner label and ounce count; the loaders read
     * poProductSize's id to build their queries.
     */
    class DrinkSize {
        ParseObject poProductSize;
        String sSize;
        int nOunces;

        public DrinkSize(ParseObject poProductSize, String sSize, int iOunces) {
            this.poProductSize = poProductSize;
            this.sSize = sSize;
            this.nOunces = iOunces;
        }
    }

    /**
     * Logs the Parse error message only; callers decide whether to go on.
     */
    public void PQException(ParseException e) {
        Log.e(LOG_TAG, "ParseQuery Error: " + e.getMessage());
    }

    /**
     * Swaps the product and updates the name and description through the activity's views; the
     * spinners, hint and loaded options are left as they were, and the view must already be in the
     * activity.
     */
    public void updateView(ParseObject poProduct) {
        this.poProduct = poProduct;

        ((TextView)getActivity().findViewById(R.id.tvName)).setText("Customize: " + poProduct.getString("name"));
        ((TextView) getActivity().findViewById(R.id.tvDescription)).setText(poProduct.getString("productDescription"));
    }

    /**
     * Implemented by the host activity, which receives the PostItem from the share buttons.
     */
    public interface OnSocialSelectedListener {
        public void onSocialSelected(PostItem postItem);
    }

    /**
     * Set in onAttach from the host activity.
     */
    OnSocialSelectedListener mListener;

    /**
     * Saves the displayed selection as a JSON favorite in the "Favorites" preferences, replacing
     * an entry with the same name or appending a new one, then shows a short toast.
     */
    protected void saveCustomDrink() {
        String sCustomName = ((EditText)getActivity().findViewById(R.id.etCustomName)).getText().toString();
        if (sCustomName.length()==0) {
            // An empty name falls back to the hint, e.g. product "Mocha" gives "My Mocha".
            sCustomName = ((EditText)getActivity().findViewById(R.id.etCustomName)).getHint().toString();
        }

        JSONObject joNew = new JSONObject();
        try {
            // The stored values are the texts as shown, so "ingredients" keeps the surrounding
            // parentheses from setTvIngredients.
            joNew.put("name", sCustomName);
            joNew.put("product", poProduct.getString("name"));
            joNew.put("description", ((TextView)getActivity().findViewById(R.id.tvDescription)).getText().toString());
            joNew.put("variation", ((TextView)getActivity().findViewById(R.id.tvTypeVarSize)).getText().toString());
            joNew.put("ingredients", ((TextView)getActivity().findViewById(R.id.tvIngredients)).getText().toString());
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException: " + e.getLocalizedMessage());
        }

        // MODE_PRIVATE keeps the preferences file to this app.
        SharedPreferences prefs = getActivity().getSharedPreferences("Favorites", Context.MODE_PRIVATE);

        JSONArray jaNew = new JSONArray();
        try {
            // A missing key reads as "[]", an empty list. If the stored text fails to parse, jaNew
            // stays empty, and that is what the commit below writes back.
            JSONArray jaOld = new JSONArray(prefs.getString("JSONFavorites", "[]"));
            JSONObject joOld;
            boolean bFound = false;
            for (int i=0; i < jaOld.length(); i++) {
                joOld = jaOld.optJSONObject(i);
                // Names match case-insensitively. A match is replaced in place and keeps its
                // position; otherwise the new favorite is appended at the end. An entry that is
                // no object or has no name is kept as it is.
                if (joOld != null && sCustomName.equalsIgnoreCase(joOld.optString("name", null))) {
                    // replace the existing favorite with the same name
                    bFound = true;
                    jaNew.put(joNew);
                } else {
                    // Non-matching entries are copied as they were, including ones that are not
                    // objects.
                    jaNew.put(jaOld.get(i));
                }
            }
            if (!bFound) {
                jaNew.put(joNew);
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSONException: " + e.getLocalizedMessage(), e);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("JSONFavorites", jaNew.toString());
        // commit writes synchronously on the main thread, and its result is not checked.
        editor.commit();

        // The toast is shown whatever happened to the JSON steps above.
        Utils.Toast(getActivity(), getString(R.string.drink_saved), Utils.TOAST_LENGTH_SHORT, false);
    }

    /**
     * Adapts CustomOption objects; each label is the option's style name, so every option needs
     * its style included. Item ids are just positions.
     */
    private class DrinkTypeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private final List<ParseObject> poCustomOptions;

        public DrinkTypeSpinnerAdapter(List<ParseObject> listPoCustomOptions) {
            this.poCustomOptions = listPoCustomOptions;
        }

        @Override
        public int getCount() {
            return poCustomOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return poCustomOptions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when given, tags it with its CustomOption and sets the style
            // name.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_spinner, parent, false);
            }
            ((CheckedTextView) row.findViewById(R.id.spinnerText)).setText(
                    poCustomOptions.get(position).getParseObject("style").getString("name"));
            row.setTag(poCustomOptions.get(position));
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed view is android.R.layout.simple_spinner_item, a bare TextView, so a
            // recycled view can be cast directly.
            View reuse = convertView;
            final TextView text;
            if (reuse != null) {
                text = (TextView) reuse;
            } else {
                text = (TextView) getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            text.setTextColor(getResources().getColor(R.color.blue_text));
            text.setText(poCustomOptions.get(position).getParseObject("style").getString("name"));

            return text;
        }
    }

    /**
     * Adapts ProductRecipe objects, labeled by variationName with "Regular" for a missing or empty
     * name.
     */
    private class DrinkVariationSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private final List<ParseObject> poProductRecipes;

        public DrinkVariationSpinnerAdapter(List<ParseObject> listPoProductRecipes) {
            this.poProductRecipes = listPoProductRecipes;
        }

        @Override
        public int getCount() {
            return poProductRecipes.size();
        }

        @Override
        public Object getItem(int i) {
            return poProductRecipes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_spinner, parent, false);
            }
            String sName = poProductRecipes.get(position).getString("variationName");
            if (sName==null || sName.length()==0) sName = "Regular";
            ((CheckedTextView) row.findViewById(R.id.spinnerText)).setText(sName);
            row.setTag(poProductRecipes.get(position));
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View reuse = convertView;
            final TextView text;
            if (reuse != null) {
                text = (TextView) reuse;
            } else {
                text = (TextView) getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item,
                        parent, false);
            }

            text.setTextColor(getResources().getColor(R.color.blue_text));
            String sName = poProductRecipes.get(position).getString("variationName");
            if (sName==null || sName.length()==0) sName = "Regular";
            text.setText(sName);

            return text;
        }
    }

    /**
     * Adapts DrinkSize wrappers, labeled with their sSize text such as "Medium (16 oz)".
     */
    private class DrinkSizeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private final List<DrinkSize> drinkSize;

        public DrinkSizeSpinnerAdapter(List<DrinkSize> listDrinkSize) {
            this.drinkSize = listDrinkSize;
        }

        @Override
        public int getCount() {
            return drinkSize.size();
        }

        @Override
        public Object getItem(int i) {
            return drinkSize.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_spinner, parent, false);
            }

            ((TextView) row.findViewById(R.id.spinnerText)).setText(drinkSize.get(position).sSize);
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View reuse = convertView;
            final TextView text;
            if (reuse != null) {
                text = (TextView) reuse;
            } else {
                text = (TextView) getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item,
                        parent, false);
            }

            text.setTextColor(getResources().getColor(R.color.blue_text));
            text.setText(drinkSize.get(position).sSize);

            return text;
        }
    }

    /**
     * Adapts Ingredient objects by name, including the "None" placeholder at the head of the
     * coffee and milk lists.
     */
    private class DrinkOptionsSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private final List<ParseObject> poIngredients;

        public DrinkOptionsSpinnerAdapter(List<ParseObject> listPoIngredients) {
            this.poIngredients = listPoIngredients;
        }

        @Override
        public int getCount() {
            return poIngredients.size();
        }

        @Override
        public Object getItem(int i) {
            return poIngredients.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_spinner, parent, false);
            }

            ((CheckedTextView) row.findViewById(R.id.spinnerText)).setText(
                    poIngredients.get(position).getString("name"));
            row.setTag(poIngredients.get(position));
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View reuse = convertView;
            final TextView text;
            if (reuse != null) {
                text = (TextView) reuse;
            } else {
                text = (TextView) getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item,
                        parent, false);
            }

            text.setTextColor(getResources().getColor(R.color.blue_text));
            text.setText(poIngredients.get(position).getString("name"));

            return text;
        }
    }

    /**
     * After detaching, the retained fragment's child fragment manager field is cleared through
     * reflection, so the next access builds a new manager for the next activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (sChildFragmentManagerField != null) {
            try {
                // Any failure while writing the field is logged and the detach goes on.
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error setting mChildFragmentManager field", e);
            }
        }
    }

    /**
     * Binds the share listener to the new host; a host that does not implement
     * OnSocialSelectedListener gets a ClassCastException naming it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnSocialSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSocialSelectedListener");
        }
    }

    /**
     * These lifecycle overrides only call through to the base class.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
}
