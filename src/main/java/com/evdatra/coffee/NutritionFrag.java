/*
 * Shows the nutrition facts of one product in a list, with a spinner for choosing a drink size.
 * onCreateView sets the product name, then reads the product's defaultRecipe. If that recipe has a
 * style, it queries in the background for the product's ProductRecipe rows of that style, fills
 * the spinner largest size first, and lets onItemSelected load the chosen recipe's
 * ProductRecipeNutrients. If the recipe has no style, it loads the defaultRecipe's nutrients
 * directly. poProduct is the shared state: the factory sets it before the view is built, and
 * updateNutritionView replaces it.
 */
package com.evdatra.coffee;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NutritionFrag extends ListFragment implements AdapterView.OnItemSelectedListener {

    static String LOG_TAG = "Nutrition";
    /**
     * Gates the verbose Log calls only; the error and warning logs and the info logs in
     * onItemSelected and doQueryProductRecipeNutrients run regardless.
     */
    static boolean bLifecycleLogging = false;

    /**
     * Read by onCreateView for the name and defaultRecipe, and replaced by updateNutritionView.
     */
    ParseObject poProduct;
    /**
     * Assigned in onCreateView, but it gets an adapter only later, inside the recipe query's
     * callback.
     */
    Spinner spinnerDrinkSizes;

    /**
     * Replaced by a new adapter on every doQueryProductRecipeNutrients call, so the list shows
     * only the latest recipe's nutrients.
     */
    private NutritionAdapter nutritionAdapter = null;

    /**
     * onCreateView dereferences poProduct at once, so this fragment must be built through this
     * factory with a non-null product. The instance is retained, so a configuration change keeps
     * the product.
     */
    public static NutritionFrag newInstance(ParseObject poProduct) {
        NutritionFrag f = new NutritionFrag();
        f.setParseObject(poProduct);
        f.setRetainInstance(true);
        return f;
    }

    private void setParseObject(ParseObject poProduct) {
        this.poProduct = poProduct;
    }

    /**
     * Returns the inflated view at once; the spinner and the list are filled later, when the
     * background queries complete.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_nutrition, container, false);

        TextView tvName = (TextView) v.findViewById(R.id.tvName);
        tvName.setText(poProduct.getString("name"));

        spinnerDrinkSizes = (Spinner) v.findViewById(R.id.spinnerDrinkSize);
        spinnerDrinkSizes.setOnItemSelectedListener(this);

        ParseQuery<ParseObject> queryProductRecipe = ParseQuery.getQuery("ProductRecipe");
        // CACHE_ELSE_NETWORK answers from Parse's local cache when a cached result exists, and
        // otherwise goes to the network.
        queryProductRecipe.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // Including size and style lets the callback read each recipe's size name, ounces and
        // style name without fetching them separately.
        queryProductRecipe.include("size");
        queryProductRecipe.include("style");
//      Get the defaultRecipe for the product
        ParseObject defaultRecipe = poProduct.getParseObject("defaultRecipe");
        // With no style on the default recipe, the spinner is never given an adapter, and only the
        // default recipe's nutrients are shown.
        if (defaultRecipe.get("style") != null) {
        	// createWithoutData builds a pointer that carries only the objectId, so the filter
        	// matches recipes whose product pointer has the same id.
        	queryProductRecipe.whereEqualTo("product", ParseObject.createWithoutData("Product", poProduct.getObjectId()));
            if (bLifecycleLogging) Log.w(LOG_TAG, ">>> getObjectId() = " + ((ParseObject) defaultRecipe.get("style")).getObjectId());
            queryProductRecipe.whereEqualTo("style", ParseObject.createWithoutData("ProductStyle", ((ParseObject) defaultRecipe.get("style")).getObjectId()));
            queryProductRecipe.whereNotEqualTo("deleted", true);
            // The callback runs after onCreateView has returned, so the spinner is filled
            // asynchronously.
            queryProductRecipe.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> recipes, ParseException e) {
                    if (e == null) {
                        if (bLifecycleLogging) Log.i(LOG_TAG, "Retrieved " + recipes.size() + " recipes...");
                        // With no recipes, only an error is logged: the spinner stays without an
                        // adapter and no nutrients are loaded.
                        if (recipes.size() == 0) {
                            Log.e(LOG_TAG, "ParseQuery: NOTHING RETURNED!");
                        } else {
                            ArrayList<DrinkSize> drinkSizes = new ArrayList<DrinkSize>();
                            for (ParseObject recipe : recipes) {
//                              Skip recipes that have a variation name
                                if (recipe.getString("variationName") == null ||
                                    recipe.getString("variationName").trim().length() == 0) {
                                    ParseObject size = recipe.getParseObject("size");
                                    ParseObject style = recipe.getParseObject("style");
                                    int iOz = size.getInt("ounces");
                                    // For example, a size named "Large" with 16 ounces gives the
                                    // label "Large (16 oz)".
                                    String sSize = size.getString("name") + " (" + iOz + " oz)";
                                    if (bLifecycleLogging) Log.i(LOG_TAG, "Name: " + recipe.getString("name") + " " + recipe.getObjectId() + "Size: " + sSize + " " + style.getString("name"));
                                    DrinkSize ds = new DrinkSize(sSize, iOz, recipe);
                                    drinkSizes.add(ds);
                                } else {
                                    if (bLifecycleLogging) Log.i(LOG_TAG, "SKIPPING: Name: " + recipe.getString("name"));
                                }
                            }

                            // Orders by ounces with the largest first: sizes of 8, 16 and 12 oz
                            // become 16, 12, 8.
                            Collections.sort(drinkSizes, new DrinkSizeComparator());

                            DrinkSizeSpinnerAdapter adapter = new DrinkSizeSpinnerAdapter(drinkSizes);
                            spinnerDrinkSizes.setVisibility(View.VISIBLE);
                            // Once the spinner reports a selection, onItemSelected loads the
                            // nutrients of that size's recipe.
                            spinnerDrinkSizes.setAdapter(adapter);
                        }
                    } else {
                        Log.e(LOG_TAG, "ParseQuery Error: " + e.getMessage());
                    }
                }
            });
        } else {
            Log.w(LOG_TAG, ">>> defaultRecipe.style IS NULL! >>> defaultRecipe: " + defaultRecipe.getObjectId());
            // Skips the spinner and loads the default recipe's nutrients straight into the list.
            doQueryProductRecipeNutrients(defaultRecipe);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replaces poProduct and sets the name and description views, found through the activity
     * rather than this fragment's view. It does not rerun the recipe or nutrient queries.
     */
    public void updateNutritionView(ParseObject poProduct) {
        this.poProduct = poProduct;
        TextView tvTitle = (TextView) getActivity().findViewById(R.id.tvName);
        tvTitle.setText(poProduct.getString("name"));
        TextView tvDescription = (TextView) getActivity().findViewById(R.id.tvDescription);
        tvDescription.setText(poProduct.getString("productDescription"));
    }

	/**
	 * Reads the DrinkSize from getSelectedItem rather than pos. Each selection builds a new
	 * adapter, so the list reloads for that size's recipe.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        Log.i(LOG_TAG, ((DrinkSize) adapterView.getSelectedItem()).sSize + " clicked!");

        doQueryProductRecipeNutrients(((DrinkSize) adapterView.getSelectedItem()).poProductRecipe);
	}

	/**
	 * Leaves the current list as it is when the spinner loses its selection.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

    /**
     * Builds a query factory for the recipe's nutrients and installs a ParseQueryAdapter that runs
     * it. The load listener sets the tvEmpty text to "Loading..." while the query runs, and to
     * "Nutrition data missing" if no rows come back.
     */
    private void doQueryProductRecipeNutrients(final ParseObject poProductRecipe) {
        Log.i(LOG_TAG, "doQueryNutritionFacts() ProductRecipe: " + poProductRecipe.getObjectId());

        ParseQueryAdapter.QueryFactory<ParseObject> factory =
        new ParseQueryAdapter.QueryFactory<ParseObject>() {
            public ParseQuery<ParseObject> create() {
                ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductRecipeNutrients");
                // The factory keeps only the recipe's objectId and compares by pointer, so the
                // rows are matched by id alone.
                ParseObject obj = ParseObject.createWithoutData("ProductRecipe", poProductRecipe.getObjectId());
                query.whereEqualTo("productRecipe", obj);
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                query.whereNotEqualTo("deleted", true);
                // Rows appear in alphabetical order of nutrient name.
                query.orderByAscending("name");
                return query;
            }
        };

        nutritionAdapter = new NutritionAdapter(getActivity(), factory);
        setListAdapter(nutritionAdapter);
        nutritionAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<ParseObject>() {

            @Override
            public void onLoading() {
                TextView tvEmpty;
                tvEmpty = (TextView) getActivity().findViewById(R.id.tvEmpty);
                tvEmpty.setText("Loading...");
            } // end of onLoading

            @Override
            public void onLoaded(List<ParseObject> parseObjects, Exception e) {
//              Handle nutrition data that has not been (yet) added...
                if (parseObjects == null || parseObjects.size() == 0) {
                    TextView tvEmpty;
                    tvEmpty = (TextView) getActivity().findViewById(R.id.tvEmpty);
                    tvEmpty.setText("Nutrition data missing");
                }
            } // end of onLoaded
        });
    }

    /**
     * Turns each ProductRecipeNutrients object into one row showing the nutrient name and the
     * formatted amount with its unit.
     */
    private class NutritionAdapter extends ParseQueryAdapter<ParseObject> {

        private Context context;

        public NutritionAdapter(Context context,
                ParseQueryAdapter.QueryFactory<ParseObject> queryFactory) {
            super(context, queryFactory);
            this.context = context;
        }

        @Override
        public View getItemView(ParseObject po, View v, ViewGroup parent) {
            // A recycled row is reused as is; a new row is inflated only when none is passed in.
            if (v == null) {
                v = View.inflate(context, R.layout.row_nutrition, null);
            }

//          Nutrient name
            TextView tvName = (TextView) v.findViewById(R.id.tvName);
            tvName.setText(po.getString("name"));

            // Sets the precision by size: over 100 gets 0 decimals, over 10 gets 1, anything else
            // gets 2. For example, 250.4 gives "250", 12.34 gives "12.3", 2.50 gives "2.5", and
            // 100.0 uses "%.1f" to give "100.0" and then "100".
            String sFormat = "%.2f";
            double dQuantity = po.getDouble("quantity");
            if (dQuantity > 100.0) {
                sFormat = "%.0f";
            } else if (dQuantity > 10.0) {
                sFormat = "%.1f";
            }

            // Strip trailing zeros and a dangling decimal point
            String sAmt = String.format(sFormat, dQuantity);
            // The loop strips zeros only while a '.' is present, so a whole number such as "250"
            // keeps its zeros.
            while (sAmt.contains(".") && sAmt.endsWith("0")) {
                sAmt = sAmt.substring(0, sAmt.length()-1);
            }
            if (sAmt.endsWith(".")) sAmt = sAmt.substring(0, sAmt.length()-1);

            TextView tvAmount = (TextView) v.findViewById(R.id.tvAmount);
            // trim drops the trailing space when the unit is empty, so "3 " becomes "3".
            tvAmount.setText((sAmt + " " + po.getString("unit")).trim());

            return v;
        }

    }

    /**
     * Spinner entry: the label to show, the ounces used for sorting, and the recipe whose
     * nutrients load when the entry is chosen.
     */
    class DrinkSize {
        String sSize;
        int nOunces;
        ParseObject poProductRecipe;

        public DrinkSize(String sSize, int iOunces, ParseObject recipe){
            this.sSize = sSize;
            nOunces = iOunces;
            poProductRecipe = recipe;
        }
    }

    /**
     * Returns ds2 minus ds1 so the larger drink sorts first. Comparing 16 oz with 12 oz gives 12 -
     * 16 = -4, which puts the 16 oz entry ahead.
     */
    public class DrinkSizeComparator implements Comparator<DrinkSize> {
        public int compare(DrinkSize ds1, DrinkSize ds2) {
            return ds2.nOunces - ds1.nOunces;
        }
    }

    /**
     * Backs the spinner with the sorted DrinkSize list; the list position doubles as the item id.
     */
    private class DrinkSizeSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
        private final List<DrinkSize> drinkSize;

        public DrinkSizeSpinnerAdapter(List<DrinkSize> drinkSize) {
            this.drinkSize = drinkSize;
        }

        @Override
        public int getCount() {
            return drinkSize.size();
        }

        @Override
        public Object getItem(int position) {
            return drinkSize.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if(row == null) {
                row = getActivity().getLayoutInflater().inflate(R.layout.row_spinner, parent, false);
            }

            TextView spinnerText = (TextView) row.findViewById(R.id.spinnerText);
            spinnerText.setText(drinkSize.get(position).sSize);

            // Tags the drop-down row with its ounces as a boxed Integer.
            row.setTag(drinkSize.get(position).nOunces);
            return row;
        }

        /**
         * The closed spinner shows the selected label in the blue_text color. A recycled view is
         * cast straight to TextView, since simple_spinner_item inflates to one.
         */
        @Override
        public View getView(int position, View recycle, ViewGroup parent) {
            TextView text;
            if (recycle != null){
                text = (TextView) recycle;
            } else {
                text = (TextView) getActivity().getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            text.setTextColor(getResources().getColor(R.color.blue_text));
            text.setText(drinkSize.get(position).sSize);

            return text;
        }

    }

    /**
     * Holds a nutrient's name, amount and unit. The constructor starts the amount at zero and the
     * unit empty, and leaves the name null.
     */
    class Nutrient {
        String sName;
        double dAmount;
        String sUnit;

        public Nutrient() {
            super();
            dAmount = 0;
            sUnit = "";
        }
    }

}
