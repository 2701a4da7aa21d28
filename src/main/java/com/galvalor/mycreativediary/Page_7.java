package com.galvalor.mycreativediary;

import android.os.Bundle;

public class Page_7 extends BasePage {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set first so its views exist during super.onCreate.
		setContentView(R.layout.activity_page_7);
		super.onCreate(savedInstanceState);
	}
}
