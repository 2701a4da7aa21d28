/*
 * Shows a scrolling feed of diary pages whose type is below 1000, from one day or from a date
 * range, each under its creation date and built from a layout chosen by the page type. Each layout
 * is inflated, its content is moved out of its ScrollView into a frame, its views are collected by
 * CalendarPage.deepDown, and Utils.loadAllState fills them for that page id.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

public class FeedPage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refreshes the shared font magnifier from preferences, with 1 as the default.
        VariableStorage.fActualFontMagnifier = getSharedPreferences("com.galvalor.mycreativediary", MODE_PRIVATE).getFloat("FontSize", 1);
        setContentView(R.layout.activity_wall);
        LinearLayout llFeedLayout = findViewById(R.id.feed);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The "begin" extra is required and "end" is optional.
        Bundle data = getIntent().getExtras();
        String sBegin = data.getString("begin");
        String sEnd = data.getString("end");
        // If no diary database is open, the feed stays empty.
        if (VariableStorage.dbDiary != null) {
            Cursor cRecords;
            // Without "end", only pages whose create_date matches begin as yyyy-MM-dd text are
            // listed, unordered; with "end", the range is compared on the raw create_date text and
            // sorted by it.
            if (sEnd == null) cRecords = VariableStorage.dbDiary.rawQuery("SELECT id, type, create_date FROM pages WHERE type < 1000 AND strftime('%Y-%m-%d', create_date) = ?", new String[]{sBegin});
                else cRecords = VariableStorage.dbDiary.rawQuery("SELECT id, type, create_date FROM pages WHERE type < 1000 AND create_date BETWEEN ? AND ? ORDER BY create_date", new String[]{sBegin, sEnd});
            if (cRecords.moveToFirst()) {

                do {
                    int pageID = cRecords.getInt(0);
                    int pageLayout = cRecords.getInt(1);
                    TextView tvDate = new TextView(this);
                    tvDate.setText(cRecords.getString(2));
                    tvDate.setGravity(Gravity.CENTER_HORIZONTAL);
                    llFeedLayout.addView(tvDate);
                    FrameLayout flParent = new FrameLayout(this);
                    llFeedLayout.addView(flParent);
                    Resources res = getResources();
                    // The layout name comes from the page type, so type 3 needs a layout named
                    // activity_page_3.
                    String varName = "activity_page_" + pageLayout;
                    //move the page content out of its scroll view into the frame
                    ScrollView scrollView = (ScrollView) inflater.inflate(res.getIdentifier(varName, "layout", "com.galvalor.mycreativediary"), null);
                    View vLayout = scrollView.getChildAt(0);
                    // The content must be detached from the ScrollView before it can be added to
                    // another parent.
                    scrollView.removeView(vLayout);
                    flParent.addView(vLayout);
                    //find children and assign --------------------
                    HashMap<String, View> hmChildren = new HashMap<>();
                    CalendarPage.deepDown(hmChildren, flParent, true);
                    Utils.loadAllState(hmChildren, pageID, flParent, this);
                }
                while (cRecords.moveToNext());
            }
            cRecords.close();
        }
    }


}
