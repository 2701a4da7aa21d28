/*
 * Page that offers a random action string from R.array.actions in the action text view. Only that
 * view is registered in elements, so it alone is restored and saved through Utils under iPageID.
 * When the restored text is empty, the choice controls appear, a first action is drawn at once,
 * and btnEdit replaces btnLine. Otherwise the saved action is shown with btnLine.
 */
package com.galvalor.mycreativediary.pageController;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.galvalor.mycreativediary.R;
import com.galvalor.mycreativediary.Utils;
import com.galvalor.mycreativediary.customElements.CustomText;

import java.util.HashMap;
import java.util.Map;

public class Page_29 extends Activity {
	protected Map<String, View> elements = new HashMap<String, View>();
	protected Map<View, View> mAlign = new HashMap<View, View>();
	public static int iPageID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_page_29);
		super.onCreate(savedInstanceState);
		iPageID = getIntent().getIntExtra("page_id", 0);

		elements.put("action", findViewById(R.id.action));
		mAlign = Utils.loadAllState(elements, iPageID, findViewById(R.id.screen), this);
		if ( ((CustomText)findViewById(R.id.action)).getText().toString().isEmpty() ){
			findViewById(R.id.choice).setVisibility(View.VISIBLE);
			next(null);
			findViewById(R.id.btnLine).setVisibility(View.GONE);
			findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btnLine).setVisibility(View.VISIBLE);
			findViewById(R.id.btnEdit).setVisibility(View.GONE);
		}
	}

	public void next(View view) {
		String[] list = getResources().getStringArray(R.array.actions);
		// Math.random() is always below 1, so the index runs from 0 to length - 1. With 5 entries,
		// 0.99 gives 4. An empty array would throw.
		int index = (int)(Math.random() * list.length);
		((CustomText)findViewById(R.id.action)).setText(list[index]);
	}

	/**
	 * Accepting the shown action simply saves it and closes the page.
	 */
	public void accept(View v) {
		save(v);
	}
	
	public void edit(View v) {
		findViewById(R.id.btnLine).setVisibility(View.GONE);
		findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
		findViewById(R.id.choice).setVisibility(View.VISIBLE);
	}

	public void save(View v) {
		Utils.saveAllState(elements, iPageID, this);

		if ( getParent() != null ) {
			getParent().finish();
		}

		finish();
	}
	
	public void share(View v) {
		Utils.shareBitmapFromView(this, findViewById(R.id.screen));
	}
	
	public void color(View v) {
		Utils.changeBgColor(this, findViewById(R.id.screen));
	}
	
	public void sticker(View v) {
		Utils.addSticker(this);
	}
}
