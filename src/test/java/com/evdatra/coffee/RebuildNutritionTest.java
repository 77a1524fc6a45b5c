/*
 * Checks the nutrition rebuild, an activity opened from MainActivity's menu. It totals each
 * product recipe's nutrients from its ingredients and saves one ProductRecipeNutrients row per
 * recipe and nutrient. Each test loads its own Parse data before starting and polls the progress
 * text the task updates. It then inspects the saved rows, or the Nutrition screen that shows them.
 */
package com.evdatra.coffee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RebuildNutritionTest extends AppTestCase {
	MainActivity activity;

	/** Opens the rebuild from MainActivity's menu. */
	RebuildNutritionTask rebuild() {
		activity = startMain();
		shadowOf(activity).clickMenuItem(R.id.menuRebuild);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Robolectric only records the intent the menu started, so the test builds and sets up the
		// rebuild activity from that intent.
		return Robolectric.buildActivity(RebuildNutritionTask.class, intent).setup().get();
	}

	static String progress(RebuildNutritionTask task) {
		return ((TextView) task.findViewById(R.id.tvProgress)).getText().toString();
	}

	@Test
	public void rebuildSumsEachNutrientAndTheNutritionScreenShowsIt() throws Exception {
		loadData("src/test/resources/rebuild-data.json");
		final RebuildNutritionTask task = rebuild();
		waitFor("the end", () -> progress(task).endsWith("processed!"));
		assertEquals("2 recipes processed!", progress(task));
		// Success turns the progress text 0xFF69ADEA and hides the cancel button; a cancel turns
		// it red instead.
		assertEquals(0xFF69ADEA, ((TextView) task.findViewById(R.id.tvProgress)).getCurrentTextColor());
		assertEquals(View.INVISIBLE, task.findViewById(R.id.btnCancelRebuild).getVisibility());

		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductRecipeNutrients");
		query.include("productRecipe");
		query.orderByAscending("name");
		List<String> rows = new ArrayList<>();
		for (ParseObject row : query.find())
			rows.add(row.getParseObject("productRecipe").getString("name") + ": " + row.getString("name") + " "
					+ row.getDouble("quantity") + " " + row.getString("unit") + " " + row.getBoolean("deleted"));
		rows.sort(null);
		// Calories: 2 x 3 + 1.5 x 150, with no unit since its fact hides it; Sugar: 1.5 x 12 g
		assertEquals(Arrays.asList("A Mocha: Calories 231.0  false", "A Mocha: Sugar 18.0 g false",
				"B Cocoa: Calories 300.0  false", "B Cocoa: Sugar 24.0 g false"), rows);

		openProduct(activity, "Mocha", "Nutrition");
		final ListView list = activity.findViewById(android.R.id.list);
		waitFor("nutrients", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		// The Nutrition screen shows 231.0 with no unit as "231", and 18.0 with unit g as "18 g".
		assertEquals(Arrays.asList("Calories", "231", "Sugar", "18 g"), texts(list));
	}

	@Test
	public void noRecipesSaysSo() throws Exception {
		loadData("src/test/resources/no-data.json");
		final RebuildNutritionTask task = rebuild();
		waitFor("the end", () -> progress(task).startsWith("NO"));
		assertEquals("NO ProductRecipes returned in query!", progress(task));
	}

	@Test
	public void failedNutritionQuerySavesNothingForTheRecipe() throws Exception {
		loadData("src/test/resources/rebuild-data.json");
		// Espresso's facts come from the query cache, while the query for Milk's fails.
		ParseQuery<ParseObject> espresso = ParseQuery.getQuery("IngredientNutritionInfo");
		espresso.whereEqualTo("ingredient", ParseObject.createWithoutData("Ingredient", "espresso"));
		espresso.include("nutritionFact");
		espresso.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
		espresso.whereNotEqualTo("deleted", true);
		espresso.find();
		allowFind("IngredientNutritionInfo", false);
		final RebuildNutritionTask task = rebuild();
		waitFor("the end", () -> progress(task).endsWith("processed!"));
		// The failed Milk query leaves no nutrient rows saved at all, not even for Espresso's
		// cached facts.
		assertEquals(0, ParseQuery.getQuery("ProductRecipeNutrients").count());
	}

	@Test
	public void cancelStopsTheRebuild() throws Exception {
		loadSampleData();
		final RebuildNutritionTask task = rebuild();
		// Cancel is clicked right after setup, before the rebuild can finish.
		task.findViewById(R.id.btnCancelRebuild).performClick();
		waitFor("the cancel", () -> progress(task).equals("Cancelled!"));
		assertEquals(Color.RED, ((TextView) task.findViewById(R.id.tvProgress)).getCurrentTextColor());
		assertEquals(View.INVISIBLE, task.findViewById(R.id.btnCancelRebuild).getVisibility());
	}
}
