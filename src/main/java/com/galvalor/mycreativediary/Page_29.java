/*
 * Diary page that shows an action picked at random from the actions string array in the action
 * text view. onCreate registers that view in namedViews, loads saved fields through Main, and may
 * open straight in choice mode. Save, share, sticker and color all delegate to Main with the
 * static pageId.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class Page_29 extends Activity {
	
	public static int pageId;
	protected Map<String, View> namedViews = new HashMap<String, View>();
	protected Map<View, View> viewLinks = new HashMap<View, View>();
	
	/**
	 * Accepting the shown action simply saves the page.
	 */
	public void accept (View view) {
		save (view);		
	}
	
	public void color (View view) {
		Main.pickBackgroundColor (this, findViewById (R.id.screen));
	}
	
	public void edit (View view) {
		findViewById (R.id.btnLine).setVisibility (View.GONE);
		findViewById (R.id.btnEdit).setVisibility (View.VISIBLE);
		findViewById (R.id.choice).setVisibility (View.VISIBLE);
	}
	
	public void next (View view) {
		String[] actions = getResources ().getStringArray (R.array.actions);
		// Math.random is below 1, so the index runs from 0 to length minus 1; with 4 actions, 0.99
		// gives 3. The array must not be empty.
		int index = (int) (Math.random () * actions.length);
		
		((CustomText)findViewById (R.id.action)).setText (actions[index]);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_page_29);
		super.onCreate(savedInstanceState);
		
		// Registered before loading so that both loadPageFields and savePage see the action view
		// under the name action.
		namedViews.put ("action", findViewById (R.id.action));
		viewLinks = Main.loadPageFields (namedViews, pageId, findViewById(R.id.screen), this);
		
		// Exactly one loaded link opens choice mode with a fresh random action, and next ignores
		// its view argument, so null is passed.
		if (viewLinks.size () == 1) {
			findViewById (R.id.btnLine).setVisibility (View.GONE);
			findViewById (R.id.btnEdit).setVisibility (View.VISIBLE);
			findViewById (R.id.choice).setVisibility (View.VISIBLE);
			next (null);
		}
	}
	
	public void save (View v) {
		Main.savePage (namedViews, pageId, this);
		if (getParent() != null)
			getParent().finish();
		finish();
	}
		
	public void share (View view) {
		Main.shareScreen (this, findViewById (R.id.screen));
	}
	
	public void sticker (View view) {
		Main.showStickerPicker (this);		
	}
}
