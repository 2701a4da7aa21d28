/*
 * Picture page on activity_page_12. Its filter button handler passes 12 to PagePicture.filterPhoto
 * as the page extra.
 */
package com.galvalor.mycreativediary.pageController;

import android.os.Bundle;
import android.view.View;

import com.galvalor.mycreativediary.R;

public class Page_12 extends PagePicture {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_page_12);
        super.onCreate(savedInstanceState);
    }

    public void filterPhoto(View v){
        super.filterPhoto(12);
    }

}
