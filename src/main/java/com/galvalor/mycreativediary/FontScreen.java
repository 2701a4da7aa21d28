/*
 * Lets the user pick a font face and size with a live preview. The seek bar sets the magnifier as
 * progress / 200 (200 is 1.0), scales the preview from absSize, and stores the value under
 * "FontSize" when a drag ends. Picking a face through setFont resets the size to 1, sets
 * VariableStorage.iActualFont and stores it under "FontFace". Faces 6 and 7 are shown only for the
 * ru and uk languages.
 */
package com.galvalor.mycreativediary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontScreen extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    private TextView tvTest;
    /**
     * Preview text size in pixels at a magnifier of 1, used as the base for every size change.
     */
    private float absSize;
    private SeekBar sbSize;
    private SharedPreferences spPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font);
        spPass = getSharedPreferences("com.galvalor.mycreativediary", MODE_PRIVATE);
        tvTest = findViewById(R.id.testText);
        sbSize = findViewById(R.id.fontSize);
        sbSize.setOnSeekBarChangeListener(this);
        float fMag = spPass.getFloat("FontSize", 1f);
        // Divides the laid-out preview size by the stored magnifier; 30 px with a magnifier of 1.5
        // gives 20 px.
        absSize = tvTest.getTextSize() / fMag;
        // Progress is 200 times the magnifier, so 1.5 becomes 300.
        sbSize.setProgress((int) (200 * fMag));

        if (VariableStorage.languageCode.equals("ru") || VariableStorage.languageCode.equals("uk")) {
            findViewById(R.id.testFont6).setVisibility(View.VISIBLE);
            findViewById(R.id.testFont7).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.testFont6).setVisibility(View.GONE);
            findViewById(R.id.testFont7).setVisibility(View.GONE);
        }
    }

    /**
     * Click handler for the face samples; the clicked view's id picks the face.
     */
    public void setFont(View view) {
        // Choosing a face resets the magnifier to 1, both in memory and in preferences.
        sbSize.setProgress(200);
        VariableStorage.fActualFontMagnifier = 1f;
        spPass.edit().putFloat("FontSize", 1f).apply();
        // Faces 6 and 7 end up hidden unless the language is ru or uk.
        int visibility = View.GONE;

        switch (VariableStorage.languageCode) {
            // For Korean, samples 1 to 5 map to the Korean typefaces with indices 0 to 4.
            case "ko":
                switch (view.getId()) {
                    case R.id.testFont1:
                        tvTest.setTypeface(VariableStorage.tf_ko1);
                        VariableStorage.iActualFont = 0;
                        break;
                    case R.id.testFont2:
                        tvTest.setTypeface(VariableStorage.tf_ko2);
                        VariableStorage.iActualFont = 1;
                        break;
                    case R.id.testFont3:
                        tvTest.setTypeface(VariableStorage.tf_ko3);
                        VariableStorage.iActualFont = 2;
                        break;
                    case R.id.testFont4:
                        tvTest.setTypeface(VariableStorage.tf_ko4);
                        VariableStorage.iActualFont = 3;
                        break;
                    case R.id.testFont5:
                        tvTest.setTypeface(VariableStorage.tf_ko5);
                        VariableStorage.iActualFont = 4;
                        break;
                }
                break;
            // There is no break here, so ru and uk fall through to the default switch: samples 1
            // to 5 still get the Latin faces, and samples 6 and 7 match nothing there.
            case "ru":
            case "uk":
                switch (view.getId()) {
                    case R.id.testFont6:
                        tvTest.setTypeface(VariableStorage.tf_bebas);
                        VariableStorage.iActualFont = 5;
                        break;
                    case R.id.testFont7:
                        tvTest.setTypeface(VariableStorage.tf_neucha);
                        VariableStorage.iActualFont = 6;
                        break;
                }
                visibility = View.VISIBLE;
            default:
                // Indices 0 to 4 are shared with the Korean set, so what an index means depends on
                // the language.
                switch (view.getId()) {
                    case R.id.testFont1:
                        tvTest.setTypeface(VariableStorage.tf_caveat);
                        VariableStorage.iActualFont = 0;
                        break;
                    case R.id.testFont2:
                        tvTest.setTypeface(VariableStorage.tf_comfortaa);
                        VariableStorage.iActualFont = 1;
                        break;
                    case R.id.testFont3:
                        tvTest.setTypeface(VariableStorage.tf_lobster);
                        VariableStorage.iActualFont = 2;
                        break;
                    case R.id.testFont4:
                        tvTest.setTypeface(VariableStorage.tf_pacifico);
                        VariableStorage.iActualFont = 3;
                        break;
                    case R.id.testFont5:

                        tvTest.setTypeface(VariableStorage.tf_pangolin);
                        VariableStorage.iActualFont = 4;
                        break;
                }
                break;
        }
        // If the clicked id matched no case, the previous iActualFont is stored unchanged.
        spPass.edit().putInt("FontFace", VariableStorage.iActualFont).apply();
        findViewById(R.id.testFont6).setVisibility(visibility);
        findViewById(R.id.testFont7).setVisibility(visibility);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, progress 300 gives a magnifier of 1.5.
        VariableStorage.fActualFontMagnifier = progress/200f;
        tvTest.setTextSize(TypedValue.COMPLEX_UNIT_PX, VariableStorage.fActualFontMagnifier * absSize);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The size is written to preferences only when a drag ends; during the drag only the
        // in-memory value changes.
        spPass.edit().putFloat("FontSize", seekBar.getProgress()/200f).apply();
    }
}
