/*
 * Picture page that sets layout activity_page_27 before PagePicture's onCreate runs, and gives
 * click handlers a filterPhoto entry that runs PagePicture's photo filter for this page.
 */
package com.galvalor.mycreativediary;

import android.os.Bundle;
import android.view.View;

import com.galvalor.mycreativediary.pageController.PagePicture;

public class Page_27 extends PagePicture {
	public void filterPhoto (View view) {
		// Passes 27, matching this class's name, to PagePicture.filterPhoto.
		super.filterPhoto (27);
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_page_27);
		super.onCreate(savedInstanceState);		
	}
}
