/*
 * Drives the day list, the new-page type list, the month feed and the pages-by-type lists from the
 * calendar. It checks the rows they show against pages seeded straight into the database, and the
 * rows left after deletes. The helpers read rows through the adapter, tap with performItemClick,
 * delete through the long-click listener and its confirm dialog, and count rows with raw SQL on
 * the app's open database.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.mycreativediary.pageController.Page_1;
import com.galvalor.mycreativediary.pageController.Page_2;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Jobs 2 (day list), 14 (feed) and 15 (pages by type), reached from the calendar. */
public class DayListTest extends DiaryTest {
    /**
     * Current month as yyyy-MM; seeded dates append -dd to it.
     */
    private final String ym = new SimpleDateFormat("yyyy-MM").format(new Date());

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // A list with no adapter yields an empty row list instead of failing; each row view must
        // be a TextView.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    private static int background(ListView list, int position) {
        // Reads the row's ColorDrawable colour, so a row with any other kind of background fails
        // the cast.
        return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.pageList);
    }

    private static void tap(ListView list, int position) {
        // Builds a fresh row view for the click and passes the adapter's own id for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** A long press on the row, then "yes" in the confirm. */
    private static void delete(ListView list, int position) {
        AdapterView.OnItemLongClickListener press = list.getOnItemLongClickListener();
        // The listener is called directly with a null view; idling after the yes lets the delete
        // and the list refresh run.
        press.onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    private static int count(String sql, String... args) {
        // Reads the first column of the first result row, such as a count(*).
        Cursor c = VariableStorage.dbDiary.rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** The texts a reader sees: visible labels, no editors and no buttons. */
    private static void shown(View v, List<String> texts) {
        // Hidden views skip their whole subtree; Button is checked alongside EditText before the
        // TextView test, since a Button is also a TextView.
        if (v.getVisibility() != View.VISIBLE) return;
        assertFalse(v instanceof EditText || v instanceof Button);
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            shown(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    @Test
    public void dayListCreatesOpensAndDeletesPages() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        // A day with no pages opens straight onto the page types, in sNames order.
        ListView types = list(day(calendar, 5));
        assertEquals(Arrays.asList(VariableStorage.sNames), rows(types));

        // Row 1 is type 2: tapping it inserts a type-2 page dated the 5th and opens Page_2 with
        // its new id.
        tap(types, 1);
        Intent opened = nextStarted();
        assertEquals(Page_2.class.getName(), opened.getComponent().getClassName());
        int id = opened.getIntExtra("page_id", 0);
        assertEquals(1, count("SELECT count(*) FROM pages WHERE id = ? AND type = 2 AND create_date = ?", String.valueOf(id), ym + "-05"));
        assertEquals(2, VariableStorage.iActualPage);

        // Pages inserted as types 2, 1 and 5 appear in that order, not sorted by type, between the
        // Whole day row and the Add new page row.
        int note = page(ym + "-05", 1, "text", "hello");
        page(ym + "-05", 5, "text", "thanks");
        ListView pages = list(day(calendar, 5));
        assertEquals(Arrays.asList("Whole day", "Thoughts", "Note hello", "Gratitude", "Add new page"), rows(pages));

        tap(pages, 2);
        opened = nextStarted();
        assertEquals(Page_1.class.getName(), opened.getComponent().getClassName());
        assertEquals(note, opened.getIntExtra("page_id", 0));

        // Deleting the note removes its page row and its fields, and the same list refreshes.
        delete(pages, 2);
        assertEquals(0, count("SELECT count(*) FROM pages WHERE id = ?", String.valueOf(note)));
        assertEquals(0, count("SELECT count(*) FROM fields WHERE page_id = ?", String.valueOf(note)));
        assertEquals(Arrays.asList("Whole day", "Thoughts", "Gratitude", "Add new page"), rows(pages));
    }

    @Test
    public void addNewListsTheTypesAndMonthTotalsAreNamed() throws Exception {
        withDiary();
        // Type 1000 is listed as Month totals.
        page(ym + "-07", 1000);
        Activity calendar = launch().get();
        Activity day = day(calendar, 7);
        assertEquals(Arrays.asList("Whole day", "Month totals", "Add new page"), rows(list(day)));

        // Row 2 is Add new page: the day list closes and the type list opens.
        tap(list(day), 2);
        assertTrue(day.isFinishing());
        ListView types = list(start(nextStarted()).get());
        assertEquals(VariableStorage.sNames.length, rows(types).size());
        // In this unsubscribed test, rows 17 and 24 use the off colour, while row 16's background
        // is fully transparent, its alpha byte being 0.
        assertEquals(app.getColor(R.color.off), background(types, 17));
        assertEquals(app.getColor(R.color.off), background(types, 24));
        assertEquals(0, background(types, 16) >>> 24);
        // Choosing the first type adds a second page on the 7th and opens Page_1.
        tap(types, 0);
        assertEquals(Page_1.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(2, count("SELECT count(*) FROM pages WHERE create_date = ?", ym + "-07"));
    }

    @Test
    public void feedShowsTheMonthAndWholeDayShowsOneDay() throws Exception {
        withDiary();
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // Beta on the 12th is inserted before alpha on the 3rd, gamma falls in next month, and the
        // 3rd also gets a type-1000 page with no fields.
        page(ym + "-12", 2, "text", "beta");
        page(ym + "-03", 1, "text", "alpha");
        page(ym + "-03", 1000);
        page(new SimpleDateFormat("yyyy-MM").format(next.getTime()) + "-01", 1, "text", "gamma");
        Activity calendar = launch().get();

        ViewGroup feed = menu(calendar, R.string.menu_feed).findViewById(R.id.feed);
        // Four children, with the 3rd's heading at index 0 and the 12th's at index 2, so days run
        // in ascending order although the 12th was inserted first.
        assertEquals(4, feed.getChildCount());
        List<String> texts = new ArrayList<>();
        shown(feed, texts);
        assertEquals(ym + "-03", texts.get(0));
        assertTrue(texts.contains("alpha"));
        assertEquals(ym + "-12", ((TextView) feed.getChildAt(2)).getText().toString());
        assertTrue(texts.contains("beta"));
        assertFalse(texts.contains("gamma"));

        // Row 0 of a day list is Whole day; it opens a feed of that day alone, one heading and one
        // more child.
        tap(list(day(calendar, 12)), 0);
        feed = start(nextStarted()).get().findViewById(R.id.feed);
        texts.clear();
        shown(feed, texts);
        assertEquals(2, feed.getChildCount());
        assertEquals(ym + "-12", texts.get(0));
        assertTrue(texts.contains("beta"));
    }

    @Test
    public void pagesByTypeOpenAndDelete() throws Exception {
        withDiary();
        int idea = page(ym + "-02", 1, "text", "idea one");
        int bare = page(ym + "-04", 1);
        page(ym + "-04", 2, "text", "other type");
        Activity calendar = launch().get();

        ListView types = list(menu(calendar, R.string.menu_types));
        assertEquals(Arrays.asList(VariableStorage.sNames), rows(types));
        tap(types, 0);
        Activity ideas = start(nextStarted()).get();
        // Rows are numbered from 1, and a page without fields is labelled by its date with dots,
        // yyyy.MM.04.
        assertEquals(Arrays.asList("1. idea one", "2. " + ym.replace('-', '.') + ".04"), rows(list(ideas)));

        // Deleting row 1 removes the page without fields from the database.
        delete(list(ideas), 1);
        assertEquals(0, count("SELECT count(*) FROM pages WHERE id = ?", String.valueOf(bare)));

        // The ideas menu lists the type-1 pages too, now only the first.
        ideas = menu(calendar, R.string.menu_ideas);
        assertEquals(Arrays.asList("1. idea one"), rows(list(ideas)));
        tap(list(ideas), 0);
        Intent opened = nextStarted();
        assertEquals(Page_1.class.getName(), opened.getComponent().getClassName());
        assertEquals(idea, opened.getIntExtra("page_id", 0));

        // Row 2 is type 3, which has no pages, so its list is left with no adapter at all.
        tap(types, 2);
        assertNull(list(start(nextStarted()).get()).getAdapter());
    }
}
