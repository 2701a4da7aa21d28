package com.galvalor.mycreativediary;

import android.os.Bundle;

import com.galvalor.mycreativediary.pageController.Page;

public class Page_11 extends Page {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before Page.onCreate so its views already exist.
        setContentView(R.layout.activity_page_11);
        super.onCreate(savedInstanceState);
    }
}
