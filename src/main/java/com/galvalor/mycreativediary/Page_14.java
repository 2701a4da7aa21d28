/*
 * A drawing page. A square DrawView sits next to fields that Main loads for the page id taken from
 * the launching intent. Saving, closing, sharing, stickers and background colour all go through
 * Main. Drawing starts blocked when loadPageFields returns entries and unblocked when it returns
 * none. The edit action unblocks it and swaps the visible buttons.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class Page_14 extends Activity {
    /**
     * Page id from the launching intent, or 0 when the extra is missing.
     */
    public static int pageId;
    /**
     * Held statically and assigned on each onCreate.
     */
    public static DrawView drawView;

    /**
     * Map returned by Main.loadPageFields and passed back to Main.showFieldViews by the edit
     * action.
     */
    private Map<View, View> lineViews = new HashMap<>();
    /**
     * Filled by Main.collectFields from the screen's views and passed to the Main load, save and
     * close calls.
     */
    private Map<String, View> fieldViews = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_14);

        Main.requestStoragePermissions(this);

        pageId = getIntent().getIntExtra("page_id", 0);

        Main.collectFields(fieldViews, (ViewGroup) findViewById(R.id.screen));

        drawView = findViewById(R.id.draw);
        drawView.pUndo = findViewById(R.id.undo);
        // Sizes the drawing to a square at 90% of the visible window width: 1080 px gives 972 ×
        // 972.
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        ViewGroup.LayoutParams lp = drawView.getLayoutParams();
        lp.height = r.width() * 90 / 100;
        lp.width = r.width() * 90 / 100;
        drawView.setLayoutParams(lp);

        lineViews = Main.loadPageFields(fieldViews, pageId, findViewById(R.id.screen), this);
        // With no entries, the edit button shows at once and drawing is open. Otherwise drawing
        // stays blocked until edit is pressed.
        if (lineViews.size() == 0) {
            findViewById(R.id.btnLine).setVisibility(View.GONE);
            findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
            drawView.bBlocked = false;
        } else
            drawView.bBlocked = true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; Main.closePage receives the fields, the page id and
        // this activity.
        Main.closePage(fieldViews, pageId, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission request is sent again once its first permission has been granted.
        if (requestCode == VariableStorage.ALLOWED && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            Main.requestStoragePermissions(this);
    }

    public void share(View view) {
        Main.shareScreen(this, findViewById(R.id.screen));
    }

    public void sticker(View view) {
        Main.showStickerPicker(this);
    }

    public void color(View view) {
        Main.pickBackgroundColor(this, findViewById(R.id.screen));
    }

    public void undo(View view) {
        drawView.undo();
    }

    public void edit(View view) {
        Main.showFieldViews(fieldViews, lineViews, this);
        // Unblocks drawing and shows the same button state that onCreate sets when no line views
        // are returned.
        drawView.bBlocked = false;
        findViewById(R.id.btnLine).setVisibility(View.GONE);
        findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
    }

    public void save(View view) {
        // The drawing is rendered before Main.savePage runs.
        drawView.render();
        Main.savePage(fieldViews, pageId, this);
    }
}
