package com.evdatra.coffee;

import android.content.Context;
import android.view.Gravity;

/**
 * Small helpers shared by the screens.
 */
public class Utils {
	public static final int TOAST_LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
	public static final int TOAST_LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

	/**
	 * Shows a toast; an error shows in the middle of the screen, a confirmation at the bottom.
	 */
	public static void Toast(Context context, String sMessage, int iLength, boolean bError) {
		android.widget.Toast toast = android.widget.Toast.makeText(context, sMessage, iLength);
		if (bError)
			toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
