package com.galvalor.mycreativediary;

import android.os.Bundle;

public class Page_20 extends BasePage {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before BasePage.onCreate so its views already exist.
        setContentView(R.layout.activity_page_20);
        super.onCreate(savedInstanceState);
    }
}
