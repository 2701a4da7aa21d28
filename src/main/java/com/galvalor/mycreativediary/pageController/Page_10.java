/*
 * Page with numbered amount fields whose total is shown in total_sum. The activity registers
 * itself as TextWatcher on each field, so every edit recomputes the total.
 */
package com.galvalor.mycreativediary.pageController;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.galvalor.mycreativediary.R;

import java.util.Locale;

public class Page_10 extends Page implements TextWatcher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_page_10);
        super.onCreate(savedInstanceState);

        // The bound elements.size()/2 expects half the collected views to be fields named sum1,
        // sum2 and so on; with 10 entries, i runs from 1 to 5.
        for (int i=1; i<elements.size()/2+1; i++){
            ((TextView)elements.get("sum"+i)).addTextChangedListener(this);
        }
        updateSum();
    }

    private void updateSum(){
        double dSum = 0.0;
        for (int i=1; i<elements.size()/2+1; i++){
            String sSum = ((TextView)elements.get("sum"+i)).getText().toString();
            if (!sSum.equals("")) {
                // Empty or unparsable text adds nothing, so "12,5" counts as 0. Locale.ENGLISH
                // gives a dot separator: fields 3 and 4.5 show 7.50.
                try { dSum += Double.parseDouble(sSum); } catch (NumberFormatException e) { dSum +=0.0;}
            }
        }
        ((TextView)findViewById(R.id.total_sum)).setText(String.format(Locale.ENGLISH, "%.2f", dSum));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        updateSum();
    }
}
