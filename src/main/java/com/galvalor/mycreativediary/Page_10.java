/*
 * A diary page that keeps a live total of its numbered sum fields. The page watches each sum
 * field, and every edit adds all of them up again into the total_sum view. An entry that is not a
 * number is reset to "0" in its field.
 */
package com.galvalor.mycreativediary;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.galvalor.mycreativediary.pageController.Page;

public class Page_10 extends Page implements TextWatcher {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before Page.onCreate, which fills elements used below.
        setContentView(R.layout.activity_page_10);
        super.onCreate(savedInstanceState);

        // Treats half of elements as sum1..sumN. For example, 8 fields watch sum1 to sum4.
        for (int i = 1; i < elements.size() / 2 + 1; i++)
            ((TextView) elements.get("sum" + i)).addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit sums every field again, not just the one that changed.
        updateTotal();
    }

    /**
     * String.valueOf prints a double, so a total of 8 shows as "8.0".
     */
    private void updateTotal() {
        double total = 0;
        for (int i = 1; i < elements.size() / 2 + 1; i++) {
            String v = ((TextView) elements.get("sum" + i)).getText().toString();
            if (!v.equals("")) {
                // An entry that is not a number is replaced with "0". That setText fires
                // afterTextChanged again, so updateTotal runs once more inside this loop before
                // the loop goes on. For example, 5, "x", 3 turns "x" into "0" and shows 8.0.
                try {
                    total += Double.parseDouble(v);
                } catch (NumberFormatException e) {
                    ((TextView) elements.get("sum" + i)).setText("0");
                }
            }
        }

        ((TextView) findViewById(R.id.total_sum)).setText(String.valueOf(total));
    }
}
