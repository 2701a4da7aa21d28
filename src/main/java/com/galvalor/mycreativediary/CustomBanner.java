/*
 * A button whose typeface is set to Main.caveatFont when it is constructed, whatever the locale or
 * font settings. In the layout editor's preview, where isInEditMode is true, the font is left as
 * declared.
 */
package com.galvalor.mycreativediary;

import android.content.Context;
import android.util.AttributeSet;

public class CustomBanner extends android.support.v7.widget.AppCompatButton {
    public CustomBanner(Context context) {
        super(context);
        if (!this.isInEditMode())
            applyFont();
    }

    public CustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!this.isInEditMode())
            applyFont();
    }

    public CustomBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!this.isInEditMode())
            applyFont();
    }

    private void applyFont() {
        setTypeface(Main.caveatFont);
    }
}
