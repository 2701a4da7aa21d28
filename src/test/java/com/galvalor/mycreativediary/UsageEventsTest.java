/*
 * Checks that usage events reach the analytics tracker. Launching the calendar, opening a page
 * from a calendar cell, choosing the first page type and pressing the sticker button must produce
 * the actions "Start application", "New page1" and "Add sticker", in that order. Each step starts
 * the activity that the previous click asked for. The events are read back from Robolectric's
 * captured "GAv4" log rather than from the tracker itself.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;

public class UsageEventsTest extends DiaryTest {
    /**
     * Takes the event action from a logged hit: for "Would have sent hit: ..., ea=Add sticker,
     * ..." the group is "Add sticker". The \b keeps a key that merely ends in "ea" from matching,
     * and [^,]* stops the action at the next field.
     */
    private static final Pattern ACTION = Pattern.compile("Would have sent hit: .*\\bea=([^,]*)");

    /**
     * The event actions the real tracker has handled, in order: in dry-run mode Google Analytics
     * logs each hit instead of sending it. Hits are handled on the tracker's own thread, so this
     * waits up to 10 s for the given count.
     */
    private static List<String> events(int count) throws InterruptedException {
        List<String> actions = new ArrayList<>();
        // Returns as soon as enough actions are seen; on timeout it returns fewer, and the
        // caller's equality assertion then fails.
        for (int i = 0; i < 100 && actions.size() < count; i++) {
            Thread.sleep(100);
            // Each poll rescans the whole log, so the previous pass's actions are dropped to avoid
            // counting them twice.
            actions.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                Matcher m = ACTION.matcher(item.msg);
                if (m.find()) actions.add(m.group(1));
            }
        }
        return actions;
    }

    @Test
    public void startNewPageAndStickerReachTheTracker() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        assertEquals(Arrays.asList("Start application"), events(1));

        GridView grid = calendar.findViewById(R.id.calendar);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Clicks only the cell whose adapter id is 1.
            if (grid.getAdapter().getItemId(i) == 1) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 1);
            }
        }
        ListView types = start(nextStarted()).get().findViewById(R.id.pageList);
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 1);
        Activity note = start(nextStarted()).get();
        ViewGroup buttons = note.findViewById(R.id.btnLine);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // The sticker button is found by its label, so the test does not depend on its
            // position in the button line.
            if (note.getString(R.string.btn_sticker).contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
            }
        }

        // events(3) rescans the log from the start, so the startup event is expected again, ahead
        // of the two new ones.
        assertEquals(Arrays.asList("Start application", "New page1", "Add sticker"), events(3));
    }
}
