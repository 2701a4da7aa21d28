/*
 * Checks the calendar's what-to-do button. It must open Page_29, which shows one action from the
 * actions string array and can swap it for another. On accept, the page finishes and stores the
 * shown action in the diary database as a page of type 29 dated today.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvalor.mycreativediary.pageController.Page_29;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class WhatToDoTest extends DiaryTest {

    @Test
    public void calendarButtonOffersActionsAndAcceptSavesOne() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        calendar.findViewById(R.id.whatToDo).performClick();
        Intent intent = nextStarted();
        // The button must target Page_29 itself, not just any activity.
        assertEquals(Page_29.class.getName(), intent.getComponent().getClassName());
        Activity page = start(intent).get();

        List<String> actions = Arrays.asList(app.getResources().getStringArray(R.array.actions));
        TextView action = page.findViewById(R.id.action);
        String first = action.getText().toString();
        assertTrue(actions.contains(first));
        ViewGroup choice = page.findViewById(R.id.choice);
        assertEquals(View.VISIBLE, choice.getVisibility());
        // A click may show the same action again, so the first choice button is pressed up to 100
        // times until the text changes.
        for (int i = 0; i < 100 && action.getText().toString().equals(first); i++) {
            choice.getChildAt(0).performClick();
        }
        String next = action.getText().toString();
        assertNotEquals(first, next);
        assertTrue(actions.contains(next));

        // The second choice button accepts, which must both close the page and save it.
        choice.getChildAt(1).performClick();
        assertTrue(page.isFinishing());
        // Joins each page to its field with eid 'action'; exactly one row shows that the accept
        // saved a single page.
        Cursor saved = VariableStorage.dbDiary.rawQuery("SELECT p.type, p.create_date, f.value FROM pages p JOIN fields f ON f.page_id = p.id WHERE f.eid = 'action'", null);
        assertEquals(1, saved.getCount());
        saved.moveToFirst();
        // The stored page type must match Page_29.
        assertEquals(29, saved.getInt(0));
        // Only the date prefix is compared, so any time part stored after it does not matter.
        assertTrue(saved.getString(1).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        assertEquals(next, saved.getString(2));
        saved.close();
    }
}
