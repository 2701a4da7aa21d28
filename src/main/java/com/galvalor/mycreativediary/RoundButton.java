/*
 * Button that, whichever constructor creates it, applies Main.pangolinFont and multiplies its text
 * size by Main.fontSize, except in layout editor previews.
 */
package com.galvalor.mycreativediary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

public class RoundButton extends android.support.v7.widget.AppCompatButton
{
	public RoundButton(Context context) {
		super(context);
		// Layout editor previews skip applyStyle, so Main's static values are read only when the
		// app runs.
		if (!isInEditMode())
			applyStyle();
	}
	
	public RoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			applyStyle();
	}	
	
	public RoundButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			applyStyle();
	}
	
	private void applyStyle() {    
        setTypeface (Main.pangolinFont);
        // Scales the inflated size once, so 20px with Main.fontSize 1.5 becomes 30px.
        setTextSize (TypedValue.COMPLEX_UNIT_PX, getTextSize() * Main.fontSize);
	}
}
