/*
 * Lets the user pick five colours held in static fields of VariableStorage, and persists them.
 * Each colour is shown as the background of its own swatch view, and the background and text
 * colours are also previewed on a sample text view. Tapping a swatch opens a colour picker that
 * starts from that swatch's colour; confirming it updates the swatch, its static field and, where
 * relevant, the preview. save writes all five fields to private shared preferences and closes the
 * screen.
 */
package com.galvalor.mycreativediary;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import yuku.ambilwarna.AmbilWarnaDialog;

public class BackColor extends AppCompatActivity {
	private TextView tvTestText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color);
		tvTestText = findViewById(R.id.testText);

		// If a swatch view is missing from the layout, the resulting NullPointerException closes
		// the activity instead of crashing it.
		try{
			findViewById(R.id.colorBack).setBackgroundColor(VariableStorage.bgColor);
			findViewById(R.id.colorFont).setBackgroundColor(VariableStorage.txColor);
			findViewById(R.id.colorWork).setBackgroundColor(VariableStorage.colorWork);
			findViewById(R.id.colorFree).setBackgroundColor(VariableStorage.colorFree);
			findViewById(R.id.colorToday).setBackgroundColor(VariableStorage.colorToday);
		}catch (NullPointerException e){
			e.printStackTrace();
			finish();
		}

		tvTestText.setBackgroundColor(VariableStorage.bgColor);
		tvTestText.setTextColor(VariableStorage.txColor);
    }

	/**
	 * Each colour goes under its own key, and apply queues the write rather than blocking the UI
	 * thread.
	 */
	public void save(View v){ getSharedPreferences("com.galvalor.mycreativediary", MODE_PRIVATE).edit()
			.putInt("BackColor", VariableStorage.bgColor)
			.putInt("TextColor", VariableStorage.txColor)
			.putInt("FreeColor", VariableStorage.colorFree)
			.putInt("WorkColor", VariableStorage.colorWork)
			.putInt("TodayColor", VariableStorage.colorToday)
			.apply();
		finish();
	}

	public void changeColor(final View view){
		// The cast holds because onCreate gave every swatch a plain colour background through
		// setBackgroundColor.
		final int init = ((ColorDrawable) view.getBackground()).getColor();

		new AmbilWarnaDialog(this, init, new AmbilWarnaDialog.OnAmbilWarnaListener(){
			public void onCancel(AmbilWarnaDialog dialog){ }
			public void onOk(AmbilWarnaDialog dialog, int color){
				view.setBackgroundColor(color);
				// The swatch's id picks which static field gets the colour; only the background
				// and font swatches also refresh the preview text.
				switch (view.getId()){
					case R.id.colorBack:
						VariableStorage.bgColor = color;
						tvTestText.setBackgroundColor(color);
						break;
					case R.id.colorFont:
						VariableStorage.txColor = color;
						tvTestText.setTextColor(color);
						break;
					case R.id.colorWork:
						VariableStorage.colorWork = color;
						break;
					case R.id.colorFree:
						VariableStorage.colorFree = color;
						break;
					case R.id.colorToday:
						VariableStorage.colorToday = color;
						break;
				}
			}
		}).show();
	}
}
