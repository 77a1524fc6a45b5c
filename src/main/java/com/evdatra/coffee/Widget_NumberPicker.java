/*
 * A compound plus/minus control that keeps an integer in a text view and steps it by one within
 * iMin..iMax, which default to 0 and 10. Every button press notifies the listener set with
 * setCustomEventListener, even when the value is at a limit and did not change.
 */
package com.evdatra.coffee;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Widget_NumberPicker extends LinearLayout implements View.OnClickListener {

	TextView tv, tvCaption;
	Button btnPlus, btnMinus;
	OnCustomEventListener mListener;
	/**
	 * The bounds only stop steps and never clamp. For example, at 12 with iMax 10, plus leaves 12
	 * and minus gives 11.
	 */
	int iMin = 0, iMax = 10;

	public interface OnCustomEventListener {
		public void onEvent();
	}

	public Widget_NumberPicker(Context context, AttributeSet attrs){
		super(context, attrs);
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.widget_number_picker, this);
		tv = (TextView) findViewById(R.id.tvNumber);
		tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
		tvCaption = (TextView) findViewById(R.id.tvCaption);
		tvCaption.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
		btnPlus = (Button) findViewById(R.id.btnPlus);
		btnPlus.setOnClickListener(this);
		btnPlus.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
		btnMinus = (Button) findViewById(R.id.btnMinus);
		btnMinus.setOnClickListener(this);
		btnMinus.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}
	public void setCustomEventListener(OnCustomEventListener eventListener) {
		mListener = eventListener;
	}

	public void setCaption(String sCaption) {
		tvCaption.setText(sCaption);
	}

	public void setMax(int iMax) {
		this.iMax = iMax;
	}
	public void setMin(int iMin) {
		this.iMin = iMin;
	}

	@Override
	public void onClick(View v) {

		if (v == btnPlus) {
			incrementNumber();
		} else if (v == btnMinus) {
			decrementNumber();
		}
		// Called on every press, so a listener must be set before the first click.
		mListener.onEvent();
	}

	private void incrementNumber() {
		// The value is parsed back from the displayed text, so tvNumber in the layout must start
		// out holding an integer.
		int i = Integer.valueOf(tv.getText().toString());
		if ( i < iMax )
			tv.setText("" + (i + 1) );
	}
	private void decrementNumber() {
		int i = Integer.valueOf(tv.getText().toString());
		if ( i > iMin )
			tv.setText("" + (i - 1) );
	}
}
