/*
 * Robolectric tests of the customize and nutrition screens, driven through the Drinks menu against
 * the Parse server. Each test reloads the sample data before starting MainActivity, so objects a
 * test saves on the server (rules, a deleted recipe, nutrient rows) do not carry into the next
 * test. The screens load their data asynchronously, so each step that follows a query waits with
 * waitFor instead of a single idle. allowFind turns a class's queries into failures so the tests
 * can reach the error paths.
 */
package com.evdatra.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.parse.ParseObject;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrinksTest extends AppTestCase {
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// The data is loaded before the activity starts, so the first queries already see it.
		loadSampleData();
		activity = startMain();
	}

	void open(String product, String screen) throws Exception {
		openProduct(activity, product, screen);
	}

	/** The texts a spinner offers. */
	static List<String> choices(Spinner spinner) {
		List<String> out = new ArrayList<>();
		// getDropDownView with a null convertView builds a fresh row for each index. The first
		// TextView text in that row is the option's label.
		for (int i = 0; i < spinner.getCount(); i++)
			out.add(texts(spinner.getAdapter().getDropDownView(i, null, spinner)).get(0));
		return out;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void waitForOptions() throws Exception {
		// Waits on both signs that the options step has loaded: the milk spinner's adapter and a
		// non-empty ingredient summary. Asserting earlier could read a half-filled screen.
		waitFor("drink options", () -> ((Spinner) activity.findViewById(R.id.spinnerMilk)).getAdapter() != null
				&& !text(R.id.tvIngredients).isEmpty());
	}

	@Test
	public void customizeAndSaveADrink() throws Exception {
		open("Latte", "Customize");
		final Spinner variations = activity.findViewById(R.id.spinnerDrinkVariation);
		// The variation list arrives from a query. Waiting for its two entries avoids reading the
		// spinner while it is still empty.
		waitFor("variations", () -> variations.getCount() == 2);
		assertEquals("Customize: Latte", text(R.id.tvName));
		assertEquals(Arrays.asList("Hot", "Iced"), choices(activity.findViewById(R.id.spinnerDrinkType)));
		assertEquals(Arrays.asList("Medium (16 oz)", "Small (12 oz)"), choices(activity.findViewById(R.id.spinnerDrinkSize)));
		// the server sorts the unnamed variation last
		assertEquals(Arrays.asList("Vanilla", "Regular"), choices(variations));

		// Next moves from the type, variation and size step to the options step, which starts its
		// own queries.
		activity.findViewById(R.id.btnNext).performClick();
		waitForOptions();
		assertEquals("Hot, Vanilla, Medium (16 oz)", text(R.id.tvTypeVarSize));
		assertEquals("(2 shots Espresso, Whole Milk, Vanilla)", text(R.id.tvIngredients));
		// inclusive list, whole category, exclusive list, inclusive with an empty list, no rule
		assertEquals(Arrays.asList("None", "Decaf Espresso", "Espresso"), choices(activity.findViewById(R.id.spinnerCoffee)));
		assertEquals(Arrays.asList("None", "Oat Milk", "Whole Milk"), choices(activity.findViewById(R.id.spinnerMilk)));
		assertEquals(2, ((Widget_MultiSpinner) activity.findViewById(R.id.spinnerSyrups)).poItems.size());
		assertEquals("Whipped Cream", ((Widget_MultiSpinner) activity.findViewById(R.id.spinnerTopping)).poItems.get(0).getString("name"));
		assertEquals(View.GONE, activity.findViewById(R.id.llOptionsTea).getVisibility());

		((Spinner) activity.findViewById(R.id.spinnerMilk)).setSelection(1);
		// Index 1 of None, Oat Milk, Whole Milk is Oat Milk. Idling lets the spinner's selection
		// listener run before the next click.
		idle();
		// One press on plus raises the shot count from 2 to 3.
		activity.findViewById(R.id.btnPlus).performClick();
		activity.findViewById(R.id.spinnerSyrups).performClick();
		AlertDialog syrups = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 is Caramel. Together with the Vanilla already chosen, the summary then lists both
		// syrups after the milk.
		shadowOf(syrups).clickOnItem(0);
		syrups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("(3 shots Espresso, Oat Milk, Caramel, Vanilla)", text(R.id.tvIngredients));

		activity.findViewById(R.id.btnNext).performClick();
		// The naming step's hint is My followed by the product name. The second test shows that an
		// empty name is saved under this hint.
		assertEquals("My Latte", ((EditText) activity.findViewById(R.id.etCustomName)).getHint().toString());
		((EditText) activity.findViewById(R.id.etCustomName)).setText("Morning Latte");
		activity.findViewById(R.id.btnNext).performClick();
		assertEquals(activity.getString(R.string.drink_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llPost).getVisibility());
		// Favorites are stored as one JSON array string under JSONFavorites in the Favorites
		// preferences file. Each saved entry carries name, product, variation and ingredients.
		JSONArray saved = new JSONArray(activity.getSharedPreferences("Favorites", 0).getString("JSONFavorites", "[]"));
		assertEquals(1, saved.length());
		assertEquals("Morning Latte", saved.getJSONObject(0).getString("name"));
		assertEquals("Latte", saved.getJSONObject(0).getString("product"));
		assertEquals("Hot, Vanilla, Medium (16 oz)", saved.getJSONObject(0).getString("variation"));
		assertEquals("(3 shots Espresso, Oat Milk, Caramel, Vanilla)", saved.getJSONObject(0).getString("ingredients"));

		activity.findViewById(R.id.btnNext).performClick();
		idle();
		shadowOf(activity).clickMenuItem(R.id.menuFavorites);
		idle();
		ListView favorites = activity.findViewById(android.R.id.list);
		shadowOf(favorites).populateItems();
		assertEquals(Arrays.asList("Morning Latte"), texts(favorites));
	}

	@Test
	public void recreatedScreenStartsOverAndEmptyNameSavesUnderTheHintReplacingTheSameName() throws Exception {
		// Seeds four entries, one with no name and one named MY LATTE. Saving later with an empty
		// name stores My Latte, and the match that ignores case replaces index 2 in place. The
		// count stays 4 and the unnamed entry stays at index 1.
		activity.getSharedPreferences("Favorites", 0).edit().putString("JSONFavorites",
				"[{\"name\":\"Iced\"},{\"product\":\"unnamed\"},{\"name\":\"MY LATTE\",\"product\":\"old\"},{\"name\":\"Tea\"}]").commit();
		open("Latte", "Customize");
		waitFor("variations", () -> ((Spinner) activity.findViewById(R.id.spinnerDrinkVariation)).getCount() == 2);
		activity.findViewById(R.id.btnNext).performClick();
		waitForOptions();
		// a configuration change, such as a rotation
		controller.recreate();
		activity = controller.get();
		assertEquals("Customize: Latte", text(R.id.tvName));
		// After recreation the screen is back at its first step, so the options are chosen again
		// below.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llOptionsTypeVarSize).getVisibility());
		final Spinner variations = activity.findViewById(R.id.spinnerDrinkVariation);
		waitFor("variations", () -> variations.getCount() == 2);
		activity.findViewById(R.id.btnNext).performClick();
		waitForOptions();
		activity.findViewById(R.id.btnNext).performClick();
		// Back from the naming step returns to the options step, not to the first step.
		activity.findViewById(R.id.btnBack).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llOptions).getVisibility());
		activity.findViewById(R.id.btnNext).performClick();
		// The name field is left empty, so this Next saves under the hint.
		activity.findViewById(R.id.btnNext).performClick();
		JSONArray saved = new JSONArray(activity.getSharedPreferences("Favorites", 0).getString("JSONFavorites", "[]"));
		assertEquals(4, saved.length());
		assertEquals("unnamed", saved.getJSONObject(1).getString("product"));
		assertEquals("My Latte", saved.getJSONObject(2).getString("name"));
		assertEquals("Latte", saved.getJSONObject(2).getString("product"));
	}

	@Test
	public void anotherDrinkTypeLeavesOutTheOptionsItLacks() throws Exception {
		// createWithoutData followed by save updates the existing optIced option on the server,
		// leaving ruleMilk as its only rule. The Iced type then offers one variation and only
		// milk.
		ParseObject iced = ParseObject.createWithoutData("CustomOption", "optIced");
		iced.put("rules", Arrays.asList(ParseObject.createWithoutData("CustomRule", "ruleMilk")));
		iced.save();
		open("Latte", "Customize");
		final Spinner variations = activity.findViewById(R.id.spinnerDrinkVariation);
		waitFor("variations", () -> variations.getCount() == 2);
		activity.findViewById(R.id.btnNext).performClick();
		waitForOptions();
		assertEquals("(2 shots Espresso, Whole Milk, Vanilla)", text(R.id.tvIngredients));

		activity.findViewById(R.id.btnBack).performClick();
		((Spinner) activity.findViewById(R.id.spinnerDrinkType)).setSelection(1);
		waitFor("iced variations", () -> variations.getCount() == 1);
		activity.findViewById(R.id.btnNext).performClick();
		waitFor("iced options", () -> text(R.id.tvIngredients).contains("Oat Milk"));
		// The summary holds only the milk, with no espresso or syrup from the Hot recipe.
		assertEquals("(Oat Milk)", text(R.id.tvIngredients));
	}

	@Test
	public void failedComponentOrIngredientQueryShowsTheError() throws Exception {
		open("Latte", "Customize");
		final Spinner variations = activity.findViewById(R.id.spinnerDrinkVariation);
		waitFor("variations", () -> variations.getCount() == 2);
		for (String className : new String[] { "RecipeComponent", "Ingredient" }) {
			// Each class is refused in turn while the other still answers, so each failure path is
			// reached on its own. The toast is reset so that an earlier toast cannot satisfy the
			// wait.
			allowFind(className, false);
			ShadowToast.reset();
			activity.findViewById(R.id.btnNext).performClick();
			waitFor("the error", () -> "Error retrieving Drink Recipe!".equals(ShadowToast.getTextOfLatestToast()));
			// Back returns to the first step so the next round can press Next again. The class is
			// allowed again before the next one is refused.
			activity.findViewById(R.id.btnBack).performClick();
			allowFind(className, true);
		}
	}

	@Test
	public void missingRecipeShowsTheError() throws Exception {
		open("Latte", "Customize");
		final Spinner variations = activity.findViewById(R.id.spinnerDrinkVariation);
		waitFor("variations", () -> variations.getCount() == 2);
		// This is the recipe behind the default Hot, Vanilla, Medium choice. Marking it deleted
		// produces the same error toast as a failed query.
		ParseObject recipe = ParseObject.createWithoutData("ProductRecipe", "latteHotMediumVanilla");
		recipe.put("deleted", true);
		recipe.save();
		activity.findViewById(R.id.btnNext).performClick();
		waitFor("the error", () -> "Error retrieving Drink Recipe!".equals(ShadowToast.getTextOfLatestToast()));

		ParseObject chai = ParseObject.createWithoutData("Product", "chaiTea");
		// createWithoutData holds only the id, so fetch loads the name and description that
		// updateView shows.
		chai.fetch();
		((CustomizeDrinkFrag) activity.getSupportFragmentManager().findFragmentById(R.id.container)).updateView(chai);
		assertEquals("Customize: Chai Tea", text(R.id.tvName));
		assertEquals("Spiced black tea with milk", text(R.id.tvDescription));
	}

	void addNutrient(String recipe, String name, double quantity, String unit) throws Exception {
		// Adds one nutrient row for a recipe on the server. Rows saved here are gone after the
		// next test's data reload.
		ParseObject row = new ParseObject("ProductRecipeNutrients");
		row.put("productRecipe", ParseObject.createWithoutData("ProductRecipe", recipe));
		row.put("name", name);
		row.put("quantity", quantity);
		row.put("unit", unit);
		row.save();
	}

	List<String> nutrients() throws Exception {
		final ListView list = activity.findViewById(android.R.id.list);
		// && binds tighter than ||, so the wait ends when the adapter has rows or when the
		// empty-state text shows. The second case covers products with no nutrition data.
		waitFor("nutrients", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
				|| text(R.id.tvEmpty).equals("Nutrition data missing"));
		shadowOf(list).populateItems();
		return texts(list);
	}

	@Test
	public void nutritionFactsBySize() throws Exception {
		addNutrient("latteHotMedium", "Sugar", 0.5, "g");
		addNutrient("latteHotMedium", "Calories", 250.4, "");
		addNutrient("latteHotMedium", "Fat", 12.34, "g");
		open("Latte", "Nutrition");
		final Spinner sizes = activity.findViewById(R.id.spinnerDrinkSize);
		waitFor("sizes", () -> sizes.getCount() == 2);
		assertEquals(Arrays.asList("Medium (16 oz)", "Small (12 oz)"), choices(sizes));
		// Rows come out sorted by name, although Sugar was added first. 250.4 with no unit shows
		// as 250, 12.34 g as 12.3 g, and 0.5 g stays 0.5 g.
		assertEquals(Arrays.asList("Calories", "250", "Fat", "12.3 g", "Sugar", "0.5 g"), nutrients());

		sizes.setSelection(1);
		idle();
		// The Small recipe has no nutrient rows, so the list is empty and the empty text shows.
		assertEquals(Arrays.asList(), nutrients());
		assertEquals("Nutrition data missing", text(R.id.tvEmpty));

		ParseObject chai = ParseObject.createWithoutData("Product", "chaiTea");
		chai.fetch();
		((NutritionFrag) activity.getSupportFragmentManager().findFragmentById(R.id.container)).updateNutritionView(chai);
		assertEquals("Chai Tea", text(R.id.tvName));
		assertEquals("Spiced black tea with milk", text(R.id.tvDescription));
	}

	@Test
	public void nutritionOfAProductWithoutStyleListsAtOnceAndAfterAFailure() throws Exception {
		addNutrient("chai", "Caffeine", 50, "mg");
		// Refusing the nutrient query makes the first load fail, which shows the same empty state
		// as missing data.
		allowFind("ProductRecipeNutrients", false);
		open("Chai Tea", "Nutrition");
		assertEquals(Arrays.asList(), nutrients());
		assertEquals("Nutrition data missing", text(R.id.tvEmpty));

		// Allowed again and then recreated, the restored screen queries again and lists the row. A
		// product without sizes keeps the size spinner hidden.
		allowFind("ProductRecipeNutrients", true);
		// a configuration change, such as a rotation
		controller.recreate();
		activity = controller.get();
		assertEquals("Chai Tea", text(R.id.tvName));
		assertEquals(Arrays.asList("Caffeine", "50 mg"), nutrients());
		assertEquals(View.GONE, activity.findViewById(R.id.spinnerDrinkSize).getVisibility());
	}
}
