/*
 * Page activity that lets the user pick a background colour with three seek bars, one each for
 * red, green and blue, and previews the colour on a text view. onCreate gathers the screen's views
 * into elements and restores their state through Utils.loadAllState. It then builds dayColor from
 * the bars' positions, and each later bar move rewrites only that channel's byte. The edit, save
 * and back handlers pass the same elements map and iPageID to Utils, so save stores whatever the
 * views hold at that moment.
 */
package com.galvalor.mycreativediary.pageController;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvalor.mycreativediary.CalendarPage;
import com.galvalor.mycreativediary.R;
import com.galvalor.mycreativediary.SubscribeAlert;
import com.galvalor.mycreativediary.Utils;
import com.galvalor.mycreativediary.VariableStorage;

import java.util.HashMap;
import java.util.Map;

public class Page_25 extends Activity implements SeekBar.OnSeekBarChangeListener {
	private TextView tvTestColor;
	public static int dayColor;
	private Map<String, View> elements = new HashMap<String, View>();
	public static int iPageID;
	private Map<View, View> mAlign = new HashMap<View, View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_25);
		tvTestColor = findViewById(R.id.testColor);

		iPageID = getIntent().getIntExtra("page_id", 0);

		CalendarPage.deepDown(elements, (ViewGroup) findViewById(R.id.screen));
		SeekBar seekRed = findViewById(R.id.redColorBack);
		SeekBar seekGreen = findViewById(R.id.greenColorBack);
		SeekBar seekBlue = findViewById(R.id.blueColorBack);
		seekRed.setOnSeekBarChangeListener(this);
		seekGreen.setOnSeekBarChangeListener(this);
		seekBlue.setOnSeekBarChangeListener(this);

		mAlign = Utils.loadAllState(elements, iPageID, findViewById(R.id.screen), this);
		// This runs after loadAllState, so it uses the bar positions at that point. For example,
		// red 200, green 100 and blue 50 give 0xFF000000 + 0xC80000 + 0x6400 + 0x32 = 0xFFC86432,
		// which is opaque.
		dayColor = 0xff000000 + (0x10000 * seekRed.getProgress()) + (0x100 * seekGreen.getProgress()) + (seekBlue.getProgress()); 
		tvTestColor.setBackgroundColor(dayColor);
		// An empty alignment map opens the page in editing mode, with the save button in place of
		// the btnLine row.
		if ( mAlign.size() == 0 ){
			findViewById(R.id.btnLine).setVisibility(View.GONE);
			findViewById(R.id.saveBtn).setVisibility(View.VISIBLE);
		}

		if (!VariableStorage.bSubscribed) {
			SubscribeAlert alrt = new SubscribeAlert(this);
			alrt.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back runs testAllState on the current views rather than saveAllState, then closes.
		Utils.testAllState(elements, iPageID, this);
		finish();
	}
	
	public void edit(View v) {
		Utils.editClick(elements, mAlign, this);
		findViewById(R.id.btnLine).setVisibility(View.GONE);
		findViewById(R.id.saveBtn).setVisibility(View.VISIBLE);
	}

	public void save(View v) {
		Utils.saveAllState(elements, iPageID, this);

		// When this page is hosted inside a parent activity, that parent is closed too, so both
		// leave after saving.
		if ( getParent() != null ) {
			getParent().finish();
		}

		finish();
	}

	public void share(View view) {
		Utils.shareBitmapFromView(this, findViewById(R.id.screen));
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// replace only the channel byte belonging to the moved bar
		switch (seekBar.getId()) {
		case R.id.redColorBack:
			// The mask clears the old red byte before the new value is added. For example,
			// 0xFFC86432 with progress 16 becomes 0xFF006432 + 0x100000 = 0xFF106432.
			dayColor = (dayColor & ~0xff0000) + (progress * 0x10000);
			break;
		case R.id.greenColorBack:
			dayColor = (dayColor & ~0xff00) + (progress * 0x100);
			break;
		case R.id.blueColorBack:
			dayColor = (dayColor & ~0xff) + (progress);
			break;
		}
		switch (seekBar.getId()) {
		case R.id.redColorBack:
		case R.id.greenColorBack:
		case R.id.blueColorBack:
			tvTestColor.setBackgroundColor(dayColor);
			break;
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	public void sticker(View view) {
		Utils.addSticker(this);
	}
}
