/*
 * Photo page that sets its layout before PagePicture's onCreate runs; its filter button calls
 * filterPhoto with page number 26.
 */
package com.galvalor.mycreativediary.pageController;

import android.os.Bundle;
import android.view.View;

import com.galvalor.mycreativediary.R;

public class Page_26 extends PagePicture {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_page_26);
		super.onCreate(savedInstanceState);
	}

    public void filterPhoto(View view) {
        filterPhoto(26);
    }

}
