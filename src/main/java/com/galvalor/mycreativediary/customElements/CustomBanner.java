/*
 * A button that uses the shared tf_caveat typeface from VariableStorage, applied in every
 * constructor. The layout editor preview (isInEditMode) skips this and keeps the default typeface.
 */
package com.galvalor.mycreativediary.customElements;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.galvalor.mycreativediary.VariableStorage;

public class CustomBanner extends AppCompatButton {
    public CustomBanner(Context context) {
        super(context);
        if(!isInEditMode()) init();
    }

    public CustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) init();
    }

    public CustomBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) init();
    }

    /**
     * No language or font-index check here, so the typeface stays tf_caveat whatever the user's
     * settings are.
     */
    private void init(){
        setTypeface(VariableStorage.tf_caveat);
    }
}
