/*
 * A diary page that keeps a live total of its numbered sum fields. The page watches each sum
 * field, and every edit adds all of them up again into the total_sum view. Unlike entries on the
 * type 10 page, entries that are not numbers are left as typed.
 */
package com.galvalor.mycreativediary;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.galvalor.mycreativediary.pageController.Page;

public class Page_13 extends Page implements TextWatcher {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before Page.onCreate, which fills elements used below.
        setContentView(R.layout.activity_page_13);
        super.onCreate(savedInstanceState);

        // As on the type 10 page, half the entries in elements are taken to be sum1 to sumN.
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
     * An unparseable entry is skipped and the others still add. For example, 5, "x", 3 gives 8.
     */
    private void updateTotal() {
        double total = 0;
        for (int i = 1; i < elements.size() / 2 + 1; i++) {
            String v = ((TextView) elements.get("sum" + i)).getText().toString();
            // An empty field adds nothing; the total for no input is 0.0.
            if (v.equals(""))
                continue;
            try {
                total += Double.parseDouble(v);
            } catch (NumberFormatException e) {
                total += 0;
            }
        }
        ((TextView) findViewById(R.id.total_sum)).setText(String.valueOf(total));
    }
}
