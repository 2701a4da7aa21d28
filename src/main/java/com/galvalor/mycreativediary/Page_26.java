/*
 * Picture page that sets layout activity_page_26 before PagePicture's onCreate runs, and gives
 * click handlers a filterPhoto entry that runs PagePicture's photo filter for this page.
 */
package com.galvalor.mycreativediary;

import android.os.Bundle;
import android.view.View;

import com.galvalor.mycreativediary.pageController.PagePicture;

public class Page_26 extends PagePicture {
	public void filterPhoto (View view) {
		// Passes 26, matching this class's name, to PagePicture.filterPhoto.
		super.filterPhoto (26);
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_page_26);		
		super.onCreate(savedInstanceState);
	}
}
