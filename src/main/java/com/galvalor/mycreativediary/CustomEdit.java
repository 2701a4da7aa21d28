/*
 * A text field that applies Main's text colour, size factor and font choice once, when it is
 * constructed. The "ko" locale picks from one set of five typefaces and other locales from
 * another, indexed by Main.fontFace. In the layout editor's preview the style is left as declared.
 */
package com.galvalor.mycreativediary;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.TypedValue;

public class CustomEdit extends AppCompatEditText {
    public CustomEdit(Context context) {
        super(context);
        if (!this.isInEditMode())
            applyStyle();
    }

    public CustomEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode())
            applyStyle();
    }

    public CustomEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!this.isInEditMode())
            applyStyle();
    }

    private void applyStyle() {
        setTextColor(Main.textColor);
        // Scales the current size by the factor: 30 px with Main.fontSize 1.5 becomes 45 px. It
        // runs once per construction, so the factor is never applied twice.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * Main.fontSize);
        if (Main.locale.equals("ko")) {
            // A fontFace outside 0 to 4 matches no case and keeps the default typeface, while
            // colour and size still apply.
            switch (Main.fontFace) {
                case 0:
                    setTypeface(Main.brushScriptFont);
                    break;

                case 1:
                    setTypeface(Main.gothicFont);
                    break;

                case 2:
                    setTypeface(Main.gothicCodingFont);
                    break;

                case 3:
                    setTypeface(Main.myeongjoFont);
                    break;

                case 4:
                    setTypeface(Main.penScriptFont);
                    break;
            }
        } else {
            switch (Main.fontFace) {
                case 0:
                    setTypeface(Main.caveatFont);
                    break;

                case 1:
                    setTypeface(Main.comfortaaFont);
                    break;

                case 2:
                    setTypeface(Main.lobsterFont);
                    break;

                case 3:
                    setTypeface(Main.pacificoFont);
                    break;

                case 4:
                    setTypeface(Main.pangolinFont);
                    break;
            }
        }
    }
}
