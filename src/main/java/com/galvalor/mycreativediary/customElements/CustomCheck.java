/*
 * A checkbox styled at construction from VariableStorage. It takes its text color from txColor and
 * scales its size by fActualFontMagnifier. Its typeface comes from iActualFont, indexing the five
 * tf_ko typefaces for language code "ko" and seven Latin ones otherwise. An index with no case
 * keeps the theme typeface.
 */
package com.galvalor.mycreativediary.customElements;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.galvalor.mycreativediary.VariableStorage;

public class CustomCheck extends AppCompatCheckBox {
    public CustomCheck(Context context) {
        super(context);
        if(!isInEditMode()) init();
    }

    public CustomCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) init();
    }

    public CustomCheck(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) init();
    }

    private void init(){
        try {
            setTextColor(VariableStorage.txColor);
            // The size is scaled in pixels, so 36 px with a magnifier of 1.25 becomes 45 px.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * VariableStorage.fActualFontMagnifier);
            // Color and size are already applied before this line; if a null languageCode throws
            // here, the fallback turns the text grey but keeps the scaled size.
            if(VariableStorage.languageCode.equals("ko")){
                switch (VariableStorage.iActualFont) {
                    case 0:
                        setTypeface(VariableStorage.tf_ko1);
                        break;

                    case 1:
                        setTypeface(VariableStorage.tf_ko2);
                        break;

                    case 2:
                        setTypeface(VariableStorage.tf_ko3);
                        break;

                    case 3:
                        setTypeface(VariableStorage.tf_ko4);
                        break;

                    case 4:
                        setTypeface(VariableStorage.tf_ko5);
                        break;
                }
            }else{
                switch (VariableStorage.iActualFont) {
                    case 0:
                        setTypeface(VariableStorage.tf_caveat);
                        break;

                    case 1:
                        setTypeface(VariableStorage.tf_comfortaa);
                        break;

                    case 2:
                        setTypeface(VariableStorage.tf_lobster);
                        break;

                    case 3:
                        setTypeface(VariableStorage.tf_pacifico);
                        break;

                    case 4:
                        setTypeface(VariableStorage.tf_pangolin);
                        break;

                    case 5:
                        setTypeface(VariableStorage.tf_bebas);
                        break;

                    case 6:
                        setTypeface(VariableStorage.tf_neucha);
                        break;
                }
            }
        }catch(NullPointerException npe){
            // The fallback sets grey 0xFF606060 and tf_caveat; setting the size to its current
            // pixel value keeps whatever size was in effect when the exception was thrown.
            setTextColor(0xFF606060);
            setTypeface(VariableStorage.tf_caveat);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        }
    }
}
