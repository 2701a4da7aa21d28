/*
 * Robolectric tests for the drawing page, Page_14: they open it for a stored page id, feed
 * synthetic finger strokes to its DrawView, and check the JPEG saved as id + ".jpg" in
 * CalendarPage.mediaStorageDir by reading its pixels back. One test draws two strokes, undoes the
 * second, saves and reopens the page; the other relies on Back alone to save a single stroke.
 * open, stroke and inked are the helpers both tests share.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.galvalor.mycreativediary.pageController.Page_14;

import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class DrawingTest extends DiaryTest {

    /** Opens the drawing page as ListPage does. */
    private Activity open(int id) throws Exception {
        // Set before start so the static already holds 14 when the activity is created.
        VariableStorage.iActualPage = 14;
        Activity page = start(new Intent(app, Page_14.class).putExtra("page_id", id)).get();
        // Drains the main looper so posted work, such as layout, has run before the page is
        // returned.
        idleMainLooper();
        return page;
    }

    /** A finger stroke from left to right along the line y. */
    private static void stroke(View draw, float y) {
        // All four events share down time 0 and step by 10 ms, while x runs 20, 60, 100, so x 60
        // lies in the middle of the stroke.
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, y, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, y, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** Whether the pixel is drawn: the pen is grey on the white page. */
    private static boolean inked(Bitmap b, int x, int y) {
        // White's red channel is 255, so a threshold of 200 leaves room for JPEG blur around the
        // white background.
        return Color.red(b.getPixel(x, y)) < 200;
    }

    @Test
    public void strokesUndoSaveAndShowAgain() throws Exception {
        withDiary();
        launch();
        int id = page(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 14);
        Activity page = open(id);
        DrawView draw = page.findViewById(R.id.draw);
        // Both strokes must fit inside the view: x reaches 100 and the second stroke runs at y
        // 110, both below 120.
        assertTrue(draw.getWidth() > 120 && draw.getHeight() > 120);

        stroke(draw, 50);
        stroke(draw, 110);
        assertEquals(View.VISIBLE, page.findViewById(R.id.undo).getVisibility());
        page.findViewById(R.id.undo).performClick();
        // After one undo the button hides although one stroke remains, so only the last stroke can
        // be undone.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.undo).getVisibility());

        page.findViewById(R.id.btnEdit).performClick();
        // The saved file must keep the stroke at y 50 and lose the undone stroke at y 110.
        try (FileInputStream file = new FileInputStream(new File(CalendarPage.mediaStorageDir, id + ".jpg"))) {
            Bitmap saved = BitmapFactory.decodeStream(file);
            assertTrue(inked(saved, 60, 50));
            assertFalse(inked(saved, 60, 110));
        }

        Activity again = open(id);
        DrawView shown = again.findViewById(R.id.draw);
        assertTrue(inked(((BitmapDrawable) shown.getDrawable()).getBitmap(), 60, 50));
        // The reopened view shows the stored bitmap and comes up with bBlocked set.
        assertTrue(shown.bBlocked);
    }

    @Test
    public void backAutoSavesAOneStrokeDrawingWithItsStroke() throws Exception {
        withDiary();
        launch();
        int id = page(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 14);
        Activity page = open(id);
        stroke(page.findViewById(R.id.draw), 50);
        // No save button is pressed: Back alone has to write the one-stroke drawing.
        page.onBackPressed();

        try (FileInputStream file = new FileInputStream(new File(CalendarPage.mediaStorageDir, id + ".jpg"))) {
            assertTrue(inked(BitmapFactory.decodeStream(file), 60, 50));
        }
    }
}
