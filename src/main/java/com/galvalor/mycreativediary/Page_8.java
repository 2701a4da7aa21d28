/*
 * Shows the diary page layout activity_page_8, setting it before the Page base class's onCreate
 * runs.
 */
package com.galvalor.mycreativediary;

import android.os.Bundle;

import com.galvalor.mycreativediary.pageController.Page;

public class Page_8 extends Page {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_page_8);
		super.onCreate(savedInstanceState);
    }
}
