package com.galvalor.mycreativediary;

import android.os.Bundle;
import android.view.View;

import com.galvalor.mycreativediary.pageController.PagePicture;

public class Page_12 extends PagePicture {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before PagePicture.onCreate so its views already exist.
        setContentView(R.layout.activity_page_12);
        super.onCreate(savedInstanceState);
    }

    public void filterPhoto(View view) {
        // Passes 12, the number in this class name, to the shared filter.
        super.filterPhoto(12);
    }
}
