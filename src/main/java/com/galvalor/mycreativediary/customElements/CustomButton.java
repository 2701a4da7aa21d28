/*
 * A button that picks its typeface at construction from the global settings in VariableStorage.
 * Buttons whose ids are testFont1 and up each show one fixed typeface as a sample. Any other id
 * takes the user's font index iActualFont and has its text scaled by fActualFontMagnifier.
 * Language code "ko" draws from the five tf_ko typefaces, and any other language from seven Latin
 * ones. A NullPointerException while reading the settings falls back to grey text in tf_caveat.
 */
package com.galvalor.mycreativediary.customElements;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.galvalor.mycreativediary.R;
import com.galvalor.mycreativediary.VariableStorage;

public class CustomButton extends AppCompatButton {
    public CustomButton(Context context) {
        super(context);
        if(!isInEditMode()) init();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) init();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode()) init();
    }

    private void init(){
        try{
            // A null languageCode throws here and lands in the fallback below.
            if(VariableStorage.languageCode.equals("ko")) {
                // getId is read during construction, so only an id set in the layout XML counts; a
                // button made with the one-argument constructor has no id yet and takes the
                // default branch.
                switch (getId()) {
                    case R.id.testFont1:
                        setTypeface(VariableStorage.tf_ko1);
                        break;

                    case R.id.testFont2:
                        setTypeface(VariableStorage.tf_ko2);
                        break;

                    case R.id.testFont3:
                        setTypeface(VariableStorage.tf_ko3);
                        break;

                    case R.id.testFont4:
                        setTypeface(VariableStorage.tf_ko4);
                        break;

                    case R.id.testFont5:
                        setTypeface(VariableStorage.tf_ko5);
                        break;

                    // In the Korean set, testFont6 and testFont7 have no case of their own and so
                    // arrive here like any other id.
                    default:
                        // Only this branch scales the size, so the sample buttons keep their
                        // layout size. For example, 40 px with a magnifier of 1.5 becomes 60 px.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * VariableStorage.fActualFontMagnifier);
                        // An index outside 0 to 4 matches no case, so the size is still scaled but
                        // the theme typeface stays.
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
                        break;
                }
            }else{
                // The Latin set has seven sample ids, testFont1 to testFont7.
                switch (getId()) {
                    case R.id.testFont1:
                        setTypeface(VariableStorage.tf_caveat);
                        break;

                    case R.id.testFont2:
                        setTypeface(VariableStorage.tf_comfortaa);
                        break;

                    case R.id.testFont3:
                        setTypeface(VariableStorage.tf_lobster);
                        break;

                    case R.id.testFont4:
                        setTypeface(VariableStorage.tf_pacifico);
                        break;

                    case R.id.testFont5:
                        setTypeface(VariableStorage.tf_pangolin);
                        break;

                    case R.id.testFont6:
                        setTypeface(VariableStorage.tf_bebas);
                        break;

                    case R.id.testFont7:
                        setTypeface(VariableStorage.tf_neucha);
                        break;

                    default:
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * VariableStorage.fActualFontMagnifier);
                        // Indexes 0 to 6 map in the same order as the sample ids; any other index
                        // keeps the theme typeface.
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
                        break;
                }
            }
        }catch(NullPointerException npe){
            // The fallback sets grey 0xFF606060 and tf_caveat; setting the size to its current
            // pixel value leaves the size as it already is.
            setTextColor(0xFF606060);
            setTypeface(VariableStorage.tf_caveat);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        }
    }
}
