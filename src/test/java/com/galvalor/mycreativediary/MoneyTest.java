/*
 * Robolectric tests for the money pages: an expenses page (Page_10) and an income page (Page_13)
 * keep a live total with two decimals as their sum fields change, and a totals page (Page_1000)
 * dated on the month's last day lists that month's pages. The tests reach pages by tapping rows in
 * a day's list and read views by id. They count totals pages straight from the pages table to
 * check that filling money pages never adds a second one for the month.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.mycreativediary.pageController.Page_10;
import com.galvalor.mycreativediary.pageController.Page_1000;
import com.galvalor.mycreativediary.pageController.Page_13;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class MoneyTest extends DiaryTest {

    /** Taps the list's row at the position and follows the page it opens. */
    private Activity tap(Activity list, int position) throws Exception {
        ListView rows = list.findViewById(R.id.pageList);
        // A null view is passed; the click is resolved by position and the adapter's id for it,
        // and the intent this starts is then launched.
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        return start(nextStarted()).get();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void type(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static Calendar lastDay() {
        Calendar c = Calendar.getInstance();
        // getActualMaximum gives the length of the current month, for example 28 in a non-leap
        // February, so the result is its last day.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c;
    }

    private static long totalsPages() {
        // Counts type 1000 pages dated on this month's last day, formatted as yyyy-MM-dd to match
        // create_date.
        return DatabaseUtils.queryNumEntries(VariableStorage.dbDiary, "pages", "type = 1000 AND create_date = ?",
                new String[]{new SimpleDateFormat("yyyy-MM-dd").format(lastDay().getTime())});
    }

    @Test
    public void sumsTotalLiveAndTheMonthGetsOneTotalsPage() throws Exception {
        withDiary();
        Activity calendar = launch().get();

        // Position 9, the tenth row of the first day's list, opens Page_10.
        Activity expenses = tap(day(calendar, 1), 9);
        assertEquals(Page_10.class, expenses.getClass());
        type(expenses, R.id.sum1, "12.5");
        // The total updates as soon as text is set and always shows two decimals: 12.5 appears as
        // 12.50.
        assertEquals("12.50", text(expenses, R.id.total_sum));
        // A lone "." counts as nothing, so the total becomes 12.5 + 0 + 7 = 19.50 instead of
        // failing.
        type(expenses, R.id.sum2, ".");
        type(expenses, R.id.sum3, "7");
        assertEquals("19.50", text(expenses, R.id.total_sum));
        // Opening and filling an expenses page has produced exactly one totals page for the month.
        assertEquals(1, totalsPages());

        Activity income = tap(day(calendar, 2), 12);
        assertEquals(Page_13.class, income.getClass());
        type(income, R.id.sum4, "1.1");
        type(income, R.id.sum5, "2.2");
        assertEquals("3.30", text(income, R.id.total_sum));
        // An income page on another day of the same month reuses that totals page instead of
        // adding one.
        assertEquals(1, totalsPages());
    }

    @Test
    public void totalsPageListsTheMonthsExpensesAndIncome() throws Exception {
        withDiary();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
        String ym = month.format(c.getTime());
        // Expenses of 5 and 3 on the 1st, income of 10.5 on the 2nd, whose time part and empty
        // sum2 must not break it, and the totals page on the last day.
        page(ym + "-01", 10, "item1", "bread", "sum1", "5", "sum2", "3");
        page(ym + "-02 01:00:00", 13, "sum1", "10.5", "sum2", "");
        page(new SimpleDateFormat("yyyy-MM-dd").format(lastDay().getTime()), 1000);
        // The previous month's income of 100 and, after moving forward two months, the next
        // month's expense of 100 lie outside this month and must not be listed.
        c.add(Calendar.MONTH, -1);
        page(month.format(c.getTime()) + "-28", 13, "sum1", "100");
        c.add(Calendar.MONTH, 2);
        page(month.format(c.getTime()) + "-01", 10, "sum1", "100");

        Activity calendar = launch().get();
        Activity totals = tap(day(calendar, lastDay().get(Calendar.DAY_OF_MONTH)), 1);
        assertEquals(Page_1000.class, totals.getClass());
        LinearLayout rows = totals.findViewById(R.id.inner);
        // Only this month's two pages appear, the expenses of the 1st first.
        assertEquals(2, rows.getChildCount());
        String dots = new SimpleDateFormat("yyyy.MM").format(Calendar.getInstance().getTime());
        // Dates are shown with dots, as yyyy.MM.dd.
        assertEquals(dots + ".01", ((TextView) rows.getChildAt(0).findViewById(R.id.date)).getText().toString());
        // Expenses are listed as negative: 5 + 3 gives -8.00.
        assertEquals("-8.00", ((TextView) rows.getChildAt(0).findViewById(R.id.sum)).getText().toString());
        assertEquals("10.50", ((TextView) rows.getChildAt(1).findViewById(R.id.sum)).getText().toString());
        // The total is income minus expenses: 10.50 - 8.00 = 2.50.
        assertEquals("2.50", text(totals, R.id.total_sum));
    }
}
