package com.evdatra.coffee;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog, shown while a screen loads its data.
 */
public class DBCProgressDialog extends ProgressDialog {
	public DBCProgressDialog(Context context) {
		super(context);
	}
}
