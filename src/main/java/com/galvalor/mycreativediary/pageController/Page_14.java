/*
 * Drawing page built around a DrawView kept in static dwPhoto and sized to a square 90 percent of
 * the visible width. Field state is loaded and saved through Utils with the elements map and
 * static page id. The draw view is blocked when saved state exists and unblocked in edit mode.
 * Save and back both render before calling Utils. Unlike Page, neither of them finishes the
 * activity.
 */
package com.galvalor.mycreativediary.pageController;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.galvalor.mycreativediary.CalendarPage;
import com.galvalor.mycreativediary.DrawView;
import com.galvalor.mycreativediary.R;
import com.galvalor.mycreativediary.Utils;
import com.galvalor.mycreativediary.VariableStorage;

import java.util.HashMap;
import java.util.Map;

public class Page_14 extends Activity {

    /**
     * Static so it outlives the instance. onDestroy clears it only while it still points at this
     * activity's own view.
     */
    public static DrawView dwPhoto;
    private Map<String, View> elements = new HashMap<>();
    private Map<View, View> mAlign = new HashMap<>();
    public static int iPageID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_14);

        Utils.permissionRequester(this);

        iPageID = getIntent().getIntExtra("page_id", 0);

        CalendarPage.deepDown(elements, (ViewGroup) findViewById(R.id.screen));

        dwPhoto = findViewById(R.id.draw);
        // The undo button view is handed to the draw view before any state is loaded.
        dwPhoto.pUndo = findViewById(R.id.undo);
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        ViewGroup.LayoutParams params = dwPhoto.getLayoutParams();
        // A visible width of 720 pixels gives 720*90/100 = 648 for both sides.
        params.height = rect.width()*90/100;
        params.width = rect.width()*90/100;
        dwPhoto.setLayoutParams(params);

        mAlign = Utils.loadAllState(elements, iPageID, findViewById(R.id.screen), Page_14.this);
        // Empty loaded state means edit mode, so drawing is allowed. Otherwise the view is blocked
        // until edit unblocks it.
        if (mAlign.size() == 0) {
            findViewById(R.id.btnLine).setVisibility(View.GONE);
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
            dwPhoto.bBlocked = false;
        } else {
            dwPhoto.bBlocked = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[],@NonNull int[] grantResults) {
        switch (requestCode) {
            case VariableStorage.ALLOWED: {
                // Only the first grant result is checked; after a grant, the requester runs again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.permissionRequester(Page_14.this);
                }
            }
        }
    }

    /**
     * Unlike Page, this does not call finish(). Back draws the last stroke into the picture, as
     * save does, then runs testAllState.
     */
    public void onBackPressed(){
        dwPhoto.render();
        Utils.testAllState(elements, iPageID, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer drawing page may have taken the static view already.
        if (dwPhoto == findViewById(R.id.draw)) dwPhoto = null;
    }

    public void edit(View v){
        Utils.editClick(elements, mAlign, Page_14.this);
        // Unblocking here lets drawing resume on a page that opened with saved state.
        dwPhoto.bBlocked = false;
        findViewById(R.id.btnLine).setVisibility(View.GONE);
        findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
    }

    public void save(View v){
        // Rendering runs first so the last stroke is in the picture when saveAllState runs. The
        // activity stays open afterwards.
        dwPhoto.render();
        Utils.saveAllState(elements, iPageID, this);
    }

    public void undo(View v){
        // Undo is passed straight to the draw view.
        dwPhoto.undo();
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
