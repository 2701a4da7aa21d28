package com.galvalor.mycreativediary;

import android.os.Bundle;

public class Page_1 extends BasePage {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before BasePage.onCreate so its views already exist.
        setContentView(R.layout.activity_page_1);
        super.onCreate(savedInstanceState);
    }
}
