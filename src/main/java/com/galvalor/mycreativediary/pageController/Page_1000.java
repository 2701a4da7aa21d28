/*
 * Totals page for the date range from VariableStorage.sBegin to sEnd. For each page of type 10 or
 * 13 in creation order, it adds the values of that page's fields whose eid starts with "sum" and
 * lists one row with the day and that amount. The grand total goes in total_sum. Type-10 amounts
 * are subtracted and type-13 amounts added.
 */
package com.galvalor.mycreativediary.pageController;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galvalor.mycreativediary.R;
import com.galvalor.mycreativediary.Utils;
import com.galvalor.mycreativediary.VariableStorage;

import java.util.Locale;

@SuppressLint("InflateParams")
public class Page_1000 extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_1000);

        findViewById(R.id.screen).setBackgroundColor(VariableStorage.bgColor);

        LinearLayout llInner = findViewById(R.id.inner);
        // Both bounds are inclusive. The day column is formatted by strftime as year.month.day.
        Cursor cursor = VariableStorage.dbDiary.rawQuery("SELECT id, strftime('%Y.%m.%d', create_date) as day, type FROM pages WHERE type IN( 10, 13 ) AND create_date >= ? AND create_date <= ? ORDER BY create_date", new String[]{VariableStorage.sBegin, VariableStorage.sEnd});
        double dTotal = 0.0;
        double dSum;
        if (cursor.moveToFirst()){
            do {
                int i_id = cursor.getInt(0);
                String sDate = cursor.getString(1);

                Cursor cFields = VariableStorage.dbDiary.rawQuery("SELECT eid, value FROM fields WHERE page_id = ?",new String[]{String.valueOf(i_id)});
                dSum = 0.0;
                if (cFields.moveToFirst()){
                    do {
                        // Matches eids such as sum1 or sum12. substring(0, 3) needs an eid of at
                        // least three characters.
                        if (cFields.getString(0).substring(0, 3).equals("sum")){
                            // Inside a do-while, continue jumps to the moveToNext test, so an
                            // empty value is just skipped.
                            if (cFields.getString(1).isEmpty())continue;
                            try {
                                // For example, a type-10 page with sum1=20 and sum2=5 lists
                                // -25.00, and a type-13 page with sum1=30 lists 30.00, so the
                                // total reads 5.00.
                                if (cursor.getInt(2)==10)
                                    dSum-=Double.parseDouble(cFields.getString(1));
                                else
                                    dSum+=Double.parseDouble(cFields.getString(1));
                            }catch (NumberFormatException e){ e.printStackTrace(); }

                        }
                    } while (cFields.moveToNext());
                }
                cFields.close();
                TableRow tItem = (TableRow) getLayoutInflater().inflate(R.layout.total_item, null);
                ((TextView)tItem.findViewById(R.id.date)).setText(sDate);
                ((TextView)tItem.findViewById(R.id.sum)).setText(String.format(Locale.ENGLISH, "%.2f", dSum));
                // The grand total adds the signed per-page amounts exactly as listed; with no
                // matching pages it shows 0.00.
                dTotal+=dSum;
                llInner.addView(tItem);
            } while (cursor.moveToNext());
        }cursor.close();
        ((TextView)findViewById(R.id.total_sum)).setText(String.format(Locale.ENGLISH,"%.2f", dTotal));

    }


    public void share(View v){
        Utils.shareBitmapFromView(this, findViewById(R.id.screen));
    }


    public void sticker(View v){
        Utils.addSticker(this);
    }


}
