/*
 * Diary page with an editable form and a background color picker. Three seek bars set the red,
 * green and blue bytes of a shared opaque color, which is shown in a preview view. onCreate
 * collects the named fields and loads saved values through Main, and it opens in edit mode when no
 * links come back. Edit, save, share, sticker and back all delegate to Main with the same
 * namedViews map and pageId.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class Page_25 extends Activity implements SeekBar.OnSeekBarChangeListener { 
	
	/**
	 * Static, so the id from the latest launch is shared by every instance of this page.
	 */
	public static int pageId;
	public static int color;
	private TextView colorPreview;
	/**
	 * Maps field names to views; Main.collectFields fills it, and Main's edit, save and close
	 * calls receive it.
	 */
	private Map<String, View> namedViews = new HashMap<String, View>();
	private Map<View, View> viewLinks = new HashMap<View, View>();
	
	public void edit (View view) {
		// Main shows the field views for the current links, and the save button then takes the
		// place of the button line.
		Main.showFieldViews (namedViews, viewLinks, this);
		findViewById (R.id.btnLine).setVisibility (View.GONE);
		findViewById (R.id.saveBtn).setVisibility (View.VISIBLE);
	}
	
	@Override
	public void onBackPressed(){
		// Main closes the page with the current fields before the activity ends.
		Main.closePage (namedViews, pageId, this);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_25);		
		
		colorPreview = findViewById (R.id.testColor);		
		
		pageId = getIntent().getIntExtra ("page_id", 0);		
		
		// Fills namedViews from the screen layout before loadPageFields receives the same map.
		Main.collectFields (namedViews, (ViewGroup) findViewById(R.id.screen));
		
		SeekBar redColor = findViewById (R.id.redColorBack);
		SeekBar greenColor = findViewById (R.id.greenColorBack);
		SeekBar blueColor = findViewById (R.id.blueColorBack);
		
		redColor.setOnSeekBarChangeListener(this);
		greenColor.setOnSeekBarChangeListener(this);
		blueColor.setOnSeekBarChangeListener(this);
		
		viewLinks = Main.loadPageFields (namedViews, pageId, findViewById(R.id.screen), this);				
		// Packs the bars as 0xAARRGGBB with full alpha: red 255, green 128 and blue 0 give
		// 0xFFFF8000.
		color = 0xFF000000 + redColor.getProgress()*256*256 + greenColor.getProgress()*256 + blueColor.getProgress();
		colorPreview.setBackgroundColor(color);
		
		// No loaded links, so the page opens in edit mode with the save button showing.
		if (viewLinks.size() == 0) {
			findViewById (R.id.btnLine).setVisibility (View.GONE);
			findViewById (R.id.saveBtn).setVisibility (View.VISIBLE);
		}
		
		// Shows SubscribeAlert each time this page is created while Main.subscribed is false.
		if (!Main.subscribed)
			new SubscribeAlert(this).show();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId ()) {
		case R.id.redColorBack:
			// Clears the red byte and adds the new value; this holds only while progress stays
			// within 0 to 255.
			color = (color & 0xFF00FFFF) + 256*256 * progress;
			break;
		case R.id.greenColorBack:
			color = (color & 0xFFFF00FF) + 256 * progress;
			break;
		case R.id.blueColorBack:
			color = (color & 0xFFFFFF00) + progress;
			break;
		}	
		// Refreshes the preview only for the three color bars, so any other seek bar leaves it
		// unchanged.
		switch (seekBar.getId ()) {
			case R.id.redColorBack:
			case R.id.greenColorBack:
			case R.id.blueColorBack:
				colorPreview.setBackgroundColor(color);				
				break;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {		
	}
	
	public void save (View v) {
		Main.savePage (namedViews, pageId, this);
		// When a parent activity hosts this page, saving closes that parent as well.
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
