package com.galvalor.mycreativediary;

import android.os.Bundle;

import com.galvalor.mycreativediary.pageController.Page;

public class Page_20 extends Page {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before Page.onCreate so its views already exist.
        setContentView(R.layout.activity_page_20);
        super.onCreate(savedInstanceState);
    }
}
