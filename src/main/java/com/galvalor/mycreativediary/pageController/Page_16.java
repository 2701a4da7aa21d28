/*
 * Diary page that sets activity_page_16 before Page.onCreate, which looks up that layout's screen
 * view.
 */
package com.galvalor.mycreativediary.pageController;

import android.os.Bundle;

import com.galvalor.mycreativediary.R;

public class Page_16 extends Page {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_page_16);
        super.onCreate(savedInstanceState);
    }

}
