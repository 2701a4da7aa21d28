/*
 * Exercises the month calendar grid, whose cells read day number, slash, page count. The arrows
 * and horizontal swipes move one month either way, and a recycled cell view is refilled for its
 * new day. A short touch on a day opens that day's list, and a first start with no database goes
 * through the restore offer. Pages are seeded in the current month, and the shown title is
 * compared with English month-and-year text built from the same Calendar arithmetic.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class CalendarTest extends DiaryTest {

    /**
     * Fixed English locale so the full month name and four-digit year match whatever the machine's
     * default locale is.
     */
    private static String month(Date date) {
        return new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(date);
    }

    @Test
    public void monthGridShowsPageCountsAndChangesMonth() throws Exception {
        withDiary();
        String ym = new SimpleDateFormat("yyyy-MM").format(new Date());
        // Day 3 gets two pages and day 20 one; day 4 has none, so its cell ends with an empty
        // count after the slash.
        page(ym + "-03", 1, "text", "a");
        page(ym + "-03", 2, "text", "b");
        page(ym + "-20", 5, "text", "c");
        Activity calendar = launch().get();

        assertEquals(month(new Date()), ((TextView) calendar.findViewById(R.id.date_title)).getText().toString());
        assertEquals("3/2", cell(calendar, 3));
        assertEquals("20/1", cell(calendar, 20));
        assertEquals("4/", cell(calendar, 4));

        Calendar c = Calendar.getInstance();
        // Expected month after one forward step, computed with Calendar so December rolls into
        // January of the next year.
        c.add(Calendar.MONTH, 1);
        calendar.findViewById(R.id.nextMonth).performClick();
        // Advances the looper clock by a second so any delayed work posted by the click has run
        // before the title is read.
        idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(month(c.getTime()), ((TextView) calendar.findViewById(R.id.date_title)).getText().toString());
        assertEquals("3/", cell(calendar, 3));

        // Stepping back shows the original month and its counts again.
        calendar.findViewById(R.id.previousMonth).performClick();
        idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("3/2", cell(calendar, 3));
    }

    @Test
    public void aRecycledCellShowsItsOwnDay() throws Exception {
        withDiary();
        page(new SimpleDateFormat("yyyy-MM").format(new Date()) + "-03", 1, "text", "a");
        GridView grid = launch().get().findViewById(R.id.calendar);
        // Adapter item ids are day numbers, so the loop stops at day 3's position whatever cells
        // come before it.
        int third = 0;
        while (grid.getAdapter().getItemId(third) != 3) third++;
        // Day 3's view, whose count reads 1, is passed back as the convert view for day 4; the
        // count must be reset to empty rather than left at 1.
        View fourth = grid.getAdapter().getView(third + 1, grid.getAdapter().getView(third, null, grid), grid);
        assertEquals("4", ((TextView) fourth.findViewById(R.id.date)).getText().toString());
        assertEquals("", ((TextView) fourth.findViewById(R.id.count)).getText().toString());
    }

    @Test
    public void firstStartOffersRestoreAndNoStartsAnEmptyDiary() throws Exception {
        // With no database the calendar finishes at once and starts the backup screen with its
        // restore offer.
        Activity calendar = launch().get();
        assertTrue(calendar.isFinishing());
        Activity backup = start(nextStarted()).get();
        assertEquals(Backup.class, backup.getClass());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the restore creates an empty diary.db and opens the calendar.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMainLooper();

        Activity empty = start(nextStarted()).get();
        assertEquals(CalendarPage.class, empty.getClass());
        assertTrue(app.getDatabasePath("diary.db").exists());
        assertEquals("3/", cell(empty, 3));
    }

    /** A finger moves across the grid from one part of its width to another, through its touch listener. */
    private static void swipe(View grid, float from, float to) {
        // All three events share one down time; the move lands halfway between the two points and
        // the up comes 100 ms after the down, at half the grid's height.
        long t = SystemClock.uptimeMillis();
        float y = grid.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from * grid.getWidth(), y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2 * grid.getWidth(), y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to * grid.getWidth(), y, 0));
        // A second of looper time lets the month change finish before the caller reads the title.
        idleMainLooper(1000, TimeUnit.MILLISECONDS);
    }

    @Test
    public void swipeChangesMonthAndTheHowToStaysHidden() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        // The how-to overlay shows on a launch with a new diary, and a tap hides it.
        View howto = calendar.findViewById(R.id.howto);
        assertEquals(View.VISIBLE, howto.getVisibility());
        howto.performClick();
        assertEquals(View.GONE, howto.getVisibility());

        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        GridView grid = calendar.findViewById(R.id.calendar);
        // Moving right to left across 80% of the width goes forward a month; left to right goes
        // back.
        swipe(grid, 0.9f, 0.1f);
        assertEquals(month(c.getTime()), ((TextView) calendar.findViewById(R.id.date_title)).getText().toString());
        swipe(grid, 0.1f, 0.9f);
        assertEquals(month(new Date()), ((TextView) calendar.findViewById(R.id.date_title)).getText().toString());

        // a short move is a tap on the day under the finger
        swipe(grid, 0.9f, 0.1f);
        View day = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getAdapter().getItemId(i) == 10) day = grid.getChildAt(i);
        }
        long t = SystemClock.uptimeMillis();
        // Down and up land 3 px apart inside day 10's cell after the forward swipe, so the day
        // extra carries next month's yyyy-MM and the title stays on that month.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, day.getLeft() + 5, day.getTop() + 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, day.getLeft() + 8, day.getTop() + 5, 0));
        idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent opened = nextStarted();
        assertEquals(ListPage.class.getName(), opened.getComponent().getClassName());
        assertEquals(new SimpleDateFormat("yyyy-MM").format(c.getTime()) + "-10", opened.getStringExtra("day"));
        assertEquals(month(c.getTime()), ((TextView) calendar.findViewById(R.id.date_title)).getText().toString());

        // A new calendar instance keeps the how-to hidden, so dismissing it lasts beyond the
        // activity.
        Activity again = launch().get();
        assertEquals(View.GONE, again.findViewById(R.id.howto).getVisibility());
    }
}
