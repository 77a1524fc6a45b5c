/*
 * A spinner that shows a comma-separated list of chosen names and, when tapped, opens a
 * multi-choice dialog over a list of Parse objects. setItems must run first: it stores the items,
 * builds the selected flags from matching object IDs and sets the starting text. Checkbox clicks
 * update selected in place. Closing the dialog with Done or back goes through onCancel, which
 * rebuilds the text and passes the flags to the listener.
 */
package com.evdatra.coffee;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.parse.ParseObject;

import java.util.List;

public class Widget_MultiSpinner extends Spinner implements
DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

	static String LOG_TAG = "MultiSelectSpinner";

	private String defaultText;
	private MultiSpinnerListener listener;
	boolean[] selected;
	ListView listView;
	List<ParseObject> poItems;
	private String sTitle;
	String sSelected = "";
	ArrayAdapter<String> adapter;

	public Widget_MultiSpinner(Context context) {
		super(context);
	}

	public Widget_MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Widget_MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {

		// which is the item's index in poItems, because performClick builds the dialog items in
		// the same order.
		selected[which] = isChecked;
	}

	public void setItems(String sTitle, List<ParseObject> poItems, 
			List<String> poSelectedObjectIds, String defaultText, MultiSpinnerListener listener) {

		this.sTitle = sTitle;
		this.poItems = poItems;
		this.defaultText = defaultText;
		this.listener = listener;

		String spinnerText = defaultText;
		selected = new boolean[poItems.size()];

		int i, j;
		for (i = 0; i < poItems.size(); i++) {
			selected[i] = false;
		}

		// With no IDs the spinner shows defaultText and sSelected keeps its previous value.
		if (poSelectedObjectIds != null && poSelectedObjectIds.size() > 0) {
			spinnerText = "";
			for (j = 0; j < poSelectedObjectIds.size(); j++) {
				for (i = 0; i < poItems.size(); i++) {
					// Each ID marks only the first item whose object ID matches it, and appends
					// that item's name. For example, IDs for items 2 and 0 give "name2, name0", in
					// ID order.
					if ( poItems.get(i).getObjectId().matches(
							poSelectedObjectIds.get(j) ) ) {
						selected[i] = true;

						spinnerText += spinnerText.equals("") ?
								"" : ", ";
								spinnerText += poItems.get(i).getString("name");
								break;
					}
				}
			}
			sSelected = spinnerText;
		}

		// all text on the spinner
		// comma delimited!
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_spinner_item, new String[] { spinnerText });
		setAdapter(adapter);
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		// refresh text on spinner
		String spinnerText = "";
		// Names follow poItems order here, not the original ID order; when nothing is checked,
		// defaultText is shown.
		for (int i = 0; i < poItems.size(); i++) {
			if (selected[i]) {
				spinnerText += spinnerText.equals("") ?
						"" : ", ";
						spinnerText += poItems.get(i).getString("name");
			}
		}

		if (spinnerText.length() == 0) {
			spinnerText = defaultText;
		}

		sSelected = spinnerText;

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
				android.R.layout.simple_spinner_item, new String[] { spinnerText });
		setAdapter(adapter);
		listener.onItemsSelected(selected);
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
				getContext(), R.style.customAlertDialog
				));
		CharSequence[] items = new CharSequence[ poItems.size() ];

		for (int x=0;x<poItems.size();x++)
		{
			items[x] = poItems.get(x).getString("name");
		}

		builder.setTitle(sTitle);
		// The dialog writes checks straight into selected through onClick, so it opens with, and
		// edits, the current state.
		builder.setMultiChoiceItems(items, selected, this);
		builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Done cancels rather than dismisses, so onCancel runs and reports the result for
				// both Done and back.
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(this);
		AlertDialog dialog = builder.create();
		dialog.show();
		return true;
	}

	public interface MultiSpinnerListener {
		public void onItemsSelected(boolean[] selected);
	}
}
