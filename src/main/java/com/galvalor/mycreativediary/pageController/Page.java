/*
 * Base activity for the plain diary pages. A subclass sets its layout before calling onCreate.
 * onCreate then reads the page id, collects views from the screen group into elements through
 * CalendarPage.deepDown, and passes them to Utils.loadAllState. The button handlers hand the same
 * map and the static page id to Utils helpers.
 */
package com.galvalor.mycreativediary.pageController;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.galvalor.mycreativediary.CalendarPage;
import com.galvalor.mycreativediary.R;
import com.galvalor.mycreativediary.Utils;

import java.util.Map;
import java.util.TreeMap;

public class Page extends Activity {

    /**
     * Static, so it is shared by every Page instance. Each onCreate overwrites it with its own
     * intent's page_id, or 0 when the extra is missing.
     */
    public static int iPageID;
    protected Map<String, View> elements = new TreeMap<>();
    protected Map<View, View> mAlign = new TreeMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iPageID = getIntent().getIntExtra("page_id", 0);

        CalendarPage.deepDown(elements, (ViewGroup) findViewById(R.id.screen));

        mAlign = Utils.loadAllState(elements, iPageID, findViewById(R.id.screen), Page.this);
        // An empty result from loadAllState puts the buttons in edit mode at once: btnLine is
        // hidden and btnEdit is shown, the same state edit leaves.
        if (mAlign.size() == 0) {
            findViewById(R.id.btnLine).setVisibility(View.GONE);
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
        }
    }

    public void onBackPressed() {
        Utils.testAllState(elements, iPageID, this);
        finish();
    }

    public void edit(View v) {
        Utils.editClick(elements, mAlign, Page.this);
        findViewById(R.id.btnLine).setVisibility(View.GONE);
        findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
    }

    public void save(View v) {
        Utils.saveAllState(elements, iPageID, this);
        // When the page runs inside a parent activity, the parent is closed as well as the page.
        if (getParent()!=null)
            getParent().finish();
        finish();
    }

    public void share(View v){
        Utils.shareBitmapFromView(this, findViewById(R.id.screen));
    }

    public void color(View v){
        Utils.changeBgColor(this, findViewById(R.id.screen));
    }

    public void sticker(View v){
        Utils.addSticker(this);
    }


}
