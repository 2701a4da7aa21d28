/*
 * Tests the type-25 page, which mixes a colour from three seek bars and paints its day's calendar
 * cell with it. With a store that owns a subscription, the page opens without a prompt and saving
 * stores the colour. Without one, a subscribe prompt appears, and declining it leaves no page in
 * the database.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.GridView;
import android.widget.SeekBar;

import com.galvalor.mycreativediary.pageController.Page_25;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class DayColourTest extends DiaryTest {
    /**
     * Every test works on day 5 of the shown month.
     */
    private static final int DAY = 5;

    /** The colour of the day's cell in the calendar. */
    private static int cellColour(Activity calendar) {
        // Builds a fresh view for the position whose item id is day 5 and returns the fill colour
        // of its back view; the AssertionError fires only if no cell has that day.
        GridView grid = calendar.findViewById(R.id.calendar);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == DAY) {
                GradientDrawable gd = (GradientDrawable) grid.getAdapter().getView(i, null, grid).findViewById(R.id.back).getBackground();
                return gd.getColor().getDefaultColor();
            }
        }
        throw new AssertionError("no cell for day " + DAY);
    }

    @Test
    public void barsMakeTheColourThatColoursTheDay() throws Exception {
        withDiary();
        Activity calendar = paidCalendar();
        Activity page = newPage(calendar, DAY, 25);
        assertEquals(Page_25.class, page.getClass());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((SeekBar) page.findViewById(R.id.redColorBack)).setProgress(200);
        ((SeekBar) page.findViewById(R.id.greenColorBack)).setProgress(100);
        ((SeekBar) page.findViewById(R.id.blueColorBack)).setProgress(50);
        // 200, 100 and 50 are 0xc8, 0x64 and 0x32; with full alpha the test swatch reads
        // 0xffc86432.
        assertEquals(0xffc86432, ((ColorDrawable) page.findViewById(R.id.testColor).getBackground()).getColor());

        page.findViewById(R.id.saveBtn).performClick();
        assertTrue(page.isFinishing());
        // As a Java int that colour is negative, -3644366, and the row is matched on that decimal
        // text.
        assertEquals(1, DatabaseUtils.queryNumEntries(VariableStorage.dbDiary, "page_colors", "color = ?", new String[]{String.valueOf(0xffc86432)}));
        // A new calendar fills day 5's cell with the saved value.
        assertEquals(0xffc86432, cellColour(launch().get()));
    }

    @Test
    public void unpaidDayColourPagePromptsAndNoThanksDropsThePage() throws Exception {
        withDiary();
        Activity page = newPage(launch().get(), DAY, 25);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt instanceof SubscribeAlert && prompt.isShowing());
        // Declining closes the page, and the page row that the type tap inserted is gone, leaving
        // 0 pages.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMainLooper();
        assertTrue(page.isFinishing());
        assertEquals(0, DatabaseUtils.queryNumEntries(VariableStorage.dbDiary, "pages"));
    }
}
