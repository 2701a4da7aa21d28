/*
 * Diary page that sets activity_page_23 before Page.onCreate, which needs that layout's screen
 * view.
 */
package com.galvalor.mycreativediary.pageController;

import android.os.Bundle;

import com.galvalor.mycreativediary.R;

public class Page_23 extends Page {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_page_23);
		super.onCreate(savedInstanceState);
	}

}
