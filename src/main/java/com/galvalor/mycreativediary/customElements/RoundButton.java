/*
 * A button that always uses tf_pangolin, whatever the language or font index. Its text is scaled
 * by fActualFontMagnifier at construction, and the layout editor preview skips both steps.
 */
package com.galvalor.mycreativediary.customElements;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.galvalor.mycreativediary.VariableStorage;

public class RoundButton extends AppCompatButton {
    public RoundButton(Context context) {
        super(context);
        if(!isInEditMode()) init();
    }

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) init();
    }

    public RoundButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) init();
    }

    private void init(){
        setTypeface(VariableStorage.tf_pangolin);
        // For example, a 30 px text size with a magnifier of 1.5 becomes 45 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * VariableStorage.fActualFontMagnifier);
    }
}
