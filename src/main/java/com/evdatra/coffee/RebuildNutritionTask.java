/*
 * Recomputes nutrient totals for each non-deleted ProductRecipe and saves them as new
 * ProductRecipeNutrients rows, while showing progress and offering a cancel button. onCreate
 * starts an AsyncTask whose doInBackground makes blocking Parse calls on the worker thread. For
 * each recipe it fetches the components with their ingredients and each ingredient's
 * IngredientNutritionInfo rows, then sums servings times per-serving quantity per nutrient name.
 * Progress, the final result and cancellation reach the TextView only through the main-thread
 * callbacks onProgressUpdate, onPostExecute and onCancelled.
 */
package com.evdatra.coffee;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RebuildNutritionTask extends Activity{
    static String LOG_TAG = "Main";
    Activity activity = this;
    protected TextView tvProgress;
    protected Button btnCancel;

    /**
     * Created and started in onCreate; CancelButtonListener cancels this same instance.
     */
    AsyncTaskRetrieveNutrition asyncTaskNutrition = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide tvProgress and btnCancelRebuild before the listener is set and
        // the task starts.
        setContentView(R.layout.rebuild_nutrition_task);

        this.tvProgress = (TextView) findViewById(R.id.tvProgress);
        this.btnCancel = (Button) findViewById(R.id.btnCancelRebuild);
        this.btnCancel.setOnClickListener(new CancelButtonListener());
        asyncTaskNutrition = new AsyncTaskRetrieveNutrition();
        asyncTaskNutrition.execute();
    }

    protected class CancelButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View outlet) {
            Log.w(LOG_TAG, "Cancelling asyncTask...");
            // cancel(true) interrupts the worker thread, and doInBackground stops before the next
            // recipe. onPostExecute is then skipped and onCancelled runs instead.
            asyncTaskNutrition.cancel(true);
        }
    }

//  Recomputes the nutrients of every ProductRecipe and saves them to ProductRecipeNutrients
    private class AsyncTaskRetrieveNutrition extends AsyncTask<Void, String, String> {

        /**
         * Shows the counter and the recipe name from publishProgress, such as "3 " followed by the
         * third recipe's name.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            tvProgress.setText(progress[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.w(LOG_TAG, "Retrieval of nutrition data cancelled!");
            tvProgress.setText("Cancelled!");
            tvProgress.setTextColor(Color.RED);
            btnCancel.setVisibility(View.INVISIBLE);
        }

        /**
         * Calls super.onCancelled() rather than this.onCancelled(), so the cancel UI change runs
         * once whichever overload the framework calls.
         */
        @Override
        protected void onCancelled(String result) {
            super.onCancelled();
            Log.w(LOG_TAG, "Retrieval of nutrition data cancelled!");
            tvProgress.setText("Cancelled!");
            tvProgress.setTextColor(Color.RED);
            btnCancel.setVisibility(View.INVISIBLE);
        }

        @Override
        protected String doInBackground(Void... args) {

            List<ParseObject> productRecipes = null;
            ParseQuery<ParseObject> queryProductRecipe = ParseQuery.getQuery("ProductRecipe");
            // Only the first 1000 recipes in name order are fetched and processed.
            queryProductRecipe.setLimit(1000);
            queryProductRecipe.orderByAscending("name");
            // NETWORK_ONLY reads the recipe list fresh; the later per-recipe queries may come from
            // the cache.
            queryProductRecipe.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            queryProductRecipe.whereNotEqualTo("deleted", true);
            try {
                productRecipes = queryProductRecipe.find();
                if (productRecipes.size() == 0) {
                    Log.e(LOG_TAG, "ParseQuery: NOTHING RETURNED!");
                    return "NO ProductRecipes returned in query!";
                } else {
                    Log.i(LOG_TAG, productRecipes.size() + " recipes found...");
                }
            } catch (ParseException e) {
                Log.e(LOG_TAG, "ParseQuery Error: " + e.getMessage());
                // On a query error, the message becomes the result string that onPostExecute
                // shows.
                return "ParseQuery Error: " + e.getMessage();
            }

            int iRecipeNumber = 0;
            // The label lets the ingredient-level catch skip straight to the next recipe.
            recipes:
            for (ParseObject poProductRecipe : productRecipes) {
                // Cancellation is checked once per recipe, so a recipe already in progress runs on
                // through its saves.
                if (isCancelled()) break;
                String sName = poProductRecipe.getString("name");
                Log.w(LOG_TAG, "Recipe: " + sName + " " + poProductRecipe.getObjectId());

                // Pre-increment numbers the first recipe 1.
                publishProgress((++iRecipeNumber) + " " + sName);

                // Totals start empty for each recipe, so nutrients never carry over between
                // recipes.
                ArrayList<Nutrient> nutrients = new ArrayList<Nutrient>();
                List<ParseObject> recipeComponents = null;
                ParseQuery<ParseObject> queryRecipeComponent = ParseQuery.getQuery("RecipeComponent");
                ParseObject obj = ParseObject.createWithoutData("ProductRecipe", poProductRecipe.getObjectId());
                queryRecipeComponent.whereEqualTo("recipe", obj);
                queryRecipeComponent.include("ingredient");
                queryRecipeComponent.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                queryRecipeComponent.whereNotEqualTo("deleted", true);
                try {
                    recipeComponents = queryRecipeComponent.find();
                    if (recipeComponents.size() == 0) {
                        Log.e(LOG_TAG, "ParseQuery: No recipe components RETURNED!");
                    } else {
                        Log.i(LOG_TAG, "Found " + recipeComponents.size() + " components.");
                    }
                } catch (ParseException e) {
                    Log.e(LOG_TAG, "ParseQuery Error: " + e.getMessage());
                    // A failed component query skips the recipe, and nothing is saved for it.
                    continue;
                }

                // A recipe with no components ends with no nutrients, so no rows are saved for it.
                for (ParseObject recipeComponent : recipeComponents) {
                    ParseObject ingredient = recipeComponent.getParseObject("ingredient");
                    Log.i(LOG_TAG, "Quantity: " + recipeComponent.getNumber("quantity") + " Ingredient: " + ingredient.getString("name") + "  " + ingredient.getNumber("servingSize") + " " + ingredient.getString("unit") + " " + recipeComponent.getObjectId());

                    ParseQuery<ParseObject> queryIngredientNutritionInfo = ParseQuery.getQuery("IngredientNutritionInfo");
                    queryIngredientNutritionInfo.whereEqualTo("ingredient", ParseObject.createWithoutData("Ingredient", ingredient.getObjectId()));
                    queryIngredientNutritionInfo.include("nutritionFact");
                    queryIngredientNutritionInfo.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                    queryIngredientNutritionInfo.whereNotEqualTo("deleted", true);

                    double dServingsQuantity = recipeComponent.getDouble("quantity");
                    List<ParseObject> ingredientNutritionInfos;
                    try {
                        ingredientNutritionInfos = queryIngredientNutritionInfo.find();
                        for (ParseObject ingredientNutritionInfo : ingredientNutritionInfos) {
                            double dQuantityPerServing = ingredientNutritionInfo.getDouble("quantity");
                            ParseObject poNutritionFact = ingredientNutritionInfo.getParseObject("nutritionFact");
                            String sNutrientName = poNutritionFact.getString("name");
                            Log.w(LOG_TAG, dServingsQuantity + " servings @ " + dQuantityPerServing + " " + poNutritionFact.getString("unit") + " " + sNutrientName);
//                          Save this nutrition data...
                            boolean bFound = false;
                            // Adds to the existing total when the name matches. For example, 2
                            // servings at 5 g plus 1 serving at 10 g of the same nutrient give 20
                            // g. Entries are added only when no match is found, so each name
                            // appears once.
                            for (Nutrient nutrient : nutrients) {
                                if (nutrient.sName.equals(sNutrientName)) {
                                    nutrient.dAmount += (dServingsQuantity * dQuantityPerServing);
                                    bFound = true;
                                }
                            }
                            if (!bFound) {
                                Nutrient nutrient = new Nutrient();
                                nutrient.sName = sNutrientName;
                                nutrient.dAmount += (dServingsQuantity * dQuantityPerServing);
                                // The unit comes from the first fact seen for that name. When
                                // showUnit is false, the unit is stored as an empty string.
                                nutrient.sUnit = poNutritionFact.getBoolean("showUnit") ? poNutritionFact.getString("unit") : "";
                                nutrients.add(nutrient);
                            }
                        }
                    } catch (ParseException e1) {
                        Log.e(LOG_TAG, "Parse error: " + e1.getLocalizedMessage());
                        // Totals without this ingredient would be wrong, so nothing is saved for
                        // the recipe.
                        continue recipes;
                    }
                }

                // Sorting makes the rows save in nutrient-name order.
                Collections.sort(nutrients, new SortByNutrientName());
                for (Nutrient nut : nutrients) {
//                  Save to 'ProductRecipeNutrients' table
                    Log.i(LOG_TAG, nut.sName + "  " + nut.dAmount + " " + nut.sUnit);
                    ParseObject po = new ParseObject("ProductRecipeNutrients");
                    // deleted is stored as false, so the rows pass the deleted filter in
                    // NutritionFrag's nutrient query.
                    po.put("deleted", false);
                    po.put("name", nut.sName);
                    po.put("quantity", nut.dAmount);
                    po.put("unit", nut.sUnit);
                    po.put("productRecipe", ParseObject.createWithoutData("ProductRecipe", poProductRecipe.getObjectId()));
                    try {
                        // A failed save is logged and the loop continues, so a recipe can end with
                        // only some of its nutrient rows saved.
                        po.save();
                    } catch (ParseException e) {
                        Log.e(LOG_TAG, "Exception saving object: " + e.getLocalizedMessage());
                    }
                }

            }

            // Counts every recipe found, including those skipped after a failed query.
            return productRecipes.size() + " recipes processed!";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs only when the task was not cancelled. It shows the result string in a fixed blue
         * and hides the cancel button.
         */
        @Override
        protected void onPostExecute(String result) {
            tvProgress.setText(result);
            tvProgress.setTextColor(0xFF69ADEA);
            btnCancel.setVisibility(View.INVISIBLE);
            super.onPostExecute(result);
        }

        /**
         * String.compareTo is case-sensitive, so "Sugar" sorts before "calcium" because uppercase
         * letters have lower code points.
         */
        public class SortByNutrientName implements Comparator<Nutrient> {
            public int compare(Nutrient p1, Nutrient p2) {
                return p1.sName.compareTo(p2.sName);
            }
        }
    }

    /**
     * Accumulator for one nutrient's total. dAmount starts at 0, so the first += stores exactly
     * the first product.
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
