/*
 * Page screen that sets its own layout first, so Page's onCreate then works on that layout.
 */
package com.galvalor.mycreativediary.pageController;

import android.os.Bundle;

import com.galvalor.mycreativediary.R;

public class Page_30 extends Page {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_page_30);
		super.onCreate(savedInstanceState);
	}

}
