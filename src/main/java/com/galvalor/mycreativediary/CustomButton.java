/*
 * A button that takes its typeface from static Main settings when it is constructed. Buttons with
 * ids testFont1 to testFont5 each show one fixed font, keep their size and ignore Main.fontFace.
 * Every other button is scaled by Main.fontSize and gets the font chosen by Main.fontFace. The
 * "ko" locale picks from one set of five typefaces and every other locale from a second set. The
 * layout editor's preview skips all of this.
 */
package com.galvalor.mycreativediary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

public class CustomButton extends android.support.v7.widget.AppCompatButton {
    public CustomButton(Context context) {
        super(context);
        if (!this.isInEditMode())
            applyFont();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode())
            applyFont();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!this.isInEditMode())
            applyFont();
    }

    private void applyFont() {
        // The five testFont ids map to the same five typefaces, in the same order, as fontFace
        // values 0 to 4 in each locale.
        if (Main.locale.equals("ko")) {
            switch (getId()) {
                case R.id.testFont1:
                    setTypeface(Main.brushScriptFont);
                    break;

                case R.id.testFont2:
                    setTypeface(Main.gothicFont);
                    break;

                case R.id.testFont3:
                    setTypeface(Main.gothicCodingFont);
                    break;

                case R.id.testFont4:
                    setTypeface(Main.myeongjoFont);
                    break;

                case R.id.testFont5:
                    setTypeface(Main.penScriptFont);
                    break;

                default:
                    // Scales the size set from the layout once, at construction: 40 px with
                    // Main.fontSize 1.2 becomes 48 px.
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * Main.fontSize);
                    // A fontFace outside 0 to 4 matches no case and leaves the button's own
                    // typeface.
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
            }
        } else {
            switch (getId()) {
                case R.id.testFont1:
                    setTypeface(Main.caveatFont);
                    break;

                case R.id.testFont2:
                    setTypeface(Main.comfortaaFont);
                    break;

                case R.id.testFont3:
                    setTypeface(Main.lobsterFont);
                    break;

                case R.id.testFont4:
                    setTypeface(Main.pacificoFont);
                    break;

                case R.id.testFont5:
                    setTypeface(Main.pangolinFont);
                    break;

                default:
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * Main.fontSize);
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
}
