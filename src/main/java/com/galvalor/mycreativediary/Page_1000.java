/*
 * Shows one row per diary page of type 10 or 13 whose create_date lies between Main.rangeStart and
 * Main.rangeEnd. Each row holds the date and the page's signed sum, and a grand total sits below
 * the rows. Values come from the fields table, read one page at a time. Both sums are shown with
 * two decimals.
 */
package com.galvalor.mycreativediary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

@SuppressLint("InflateParams")
public class Page_1000 extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_1000);
        findViewById(R.id.screen).setBackgroundColor(Main.backColor);

        LinearLayout layout = findViewById(R.id.inner);
        double t_sum = 0;
        // BETWEEN includes both ends of the range. day is create_date reformatted as
        // year.month.day.
        Cursor pages = Main.database.rawQuery("SELECT id, strftime('%Y.%m.%d', create_date) as day, type " +
                "FROM pages WHERE type IN( 10, 13 ) and create_date BETWEEN ? AND ?", new String[]{Main.rangeStart, Main.rangeEnd});
        if (pages.moveToFirst()) {
            do {
                // Starts at zero for each page, so a page with no usable fields still gets a row
                // reading 0.00.
                double c_sum = 0;
                int page_id = pages.getInt(0);
                String day = pages.getString(1);
                Cursor fields = Main.database.rawQuery("SELECT eid, value FROM fields WHERE page_id = ?",
                        new String[]{String.valueOf(page_id)});
                if (fields.moveToFirst()) {
                    do {
                        String key = fields.getString(0);
                        String value = fields.getString(1);
                        // Only fields whose eid starts with "sum" count. Type 10 subtracts and
                        // type 13 adds, so a type 10 page with 20 and 5 shows -25.00. A value
                        // that is no number is skipped.
                        if (key.substring(0, 3).equals("sum") && !value.equals("")) {
                            try {
                                if (pages.getInt(2) == 10)
                                    c_sum -= Double.parseDouble(fields.getString(1));
                                else
                                    c_sum += Double.parseDouble(fields.getString(1));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    while (fields.moveToNext());
                }
                fields.close();
                // The row is inflated without a parent and attached by addView below, which is why
                // the InflateParams lint warning is suppressed.
                TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.total_item, null);
                ((TextView) row.findViewById(R.id.date)).setText(day);
                ((TextView) row.findViewById(R.id.sum)).setText(String.format(Locale.ENGLISH, "%.2f", c_sum));
                // Example: a type 10 page showing -25.00 and a type 13 page showing 40.00 give a
                // total of 15.00.
                t_sum += c_sum;
                layout.addView(row);
            }
            while (pages.moveToNext());
        }
        // pages is closed only after every row is built, while each page's fields cursor is closed
        // inside the loop.
        pages.close();
        ((TextView) findViewById(R.id.total_sum)).setText(String.format(Locale.ENGLISH, "%.2f", t_sum));
    }

    public void share(View view) {
        // Shares the whole screen view, so the rows and the total are included.
        Main.shareScreen(this, findViewById(R.id.screen));
    }

    public void sticker(View view) {
        Main.showStickerPicker(this);
    }
}
