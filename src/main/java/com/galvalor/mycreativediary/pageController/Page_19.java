/*
 * Picture page on activity_page_19. Its filter button handler forwards 19 as the page number to
 * PagePicture.filterPhoto.
 */
package com.galvalor.mycreativediary.pageController;

import android.os.Bundle;
import android.view.View;

import com.galvalor.mycreativediary.R;

public class Page_19 extends PagePicture {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_page_19);
		super.onCreate(savedInstanceState);
	}

	public void filterPhoto(View v){ super.filterPhoto(19); }

}
