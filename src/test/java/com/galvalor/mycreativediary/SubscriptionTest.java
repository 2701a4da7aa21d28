/*
 * Robolectric tests of the paid features. Without a purchase, the plan buttons start nothing, and
 * the reminder page, the day-colour page and a sticker raise a SubscribeAlert. When a purchase is
 * owned at start or made on the Subscribe screen, the purchase menu item is hidden and bSubscribed
 * stays true across a relaunch. A purchase is simulated by answering the Subscribe screen's
 * activity-for-result with RESPONSE_CODE 0.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.galvalor.mycreativediary.pageController.Page_18;
import com.galvalor.mycreativediary.pageController.Page_25;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class SubscriptionTest extends DiaryTest {

    /** Picks an empty day in the calendar and a page type in its list, as a user adds a page. */
    @Test
    public void unpaidPlansBuyNothingAndLockedFeaturesPrompt() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        Menu menu = menu(calendar);
        assertTrue(menu.findItem(R.id.purchase).isVisible());

        menu.performIdentifierAction(R.id.purchase, 0);
        Activity plans = start(nextStarted()).get();
        assertEquals(Subscribe.class, plans.getClass());
        // Without calendarWithStore, tapping all four plans must start nothing and leave
        // bSubscribed false.
        for (int plan : new int[]{R.id.one_month, R.id.three_month, R.id.six_month, R.id.twelve_month}) {
            plans.findViewById(plan).performClick();
        }
        idleMainLooper();
        assertNull(nextStarted());
        assertFalse(VariableStorage.bSubscribed);

        // Type 18 opens Page_18, which is expected to open with the prompt already showing.
        Activity reminder = newPage(calendar, 1, 18);
        assertEquals(Page_18.class, reminder.getClass());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof SubscribeAlert && prompt.isShowing());
        ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMainLooper();
        assertTrue(reminder.isFinishing());

        Activity dayColor = newPage(calendar, 2, 25);
        assertEquals(Page_25.class, dayColor.getClass());
        prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof SubscribeAlert && prompt.isShowing());

        Activity note = newPage(calendar, 3, 1);
        ViewGroup buttons = (ViewGroup) note.findViewById(R.id.btnLine);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // The sticker button is found by its label within the button line; contentEquals
            // compares the CharSequence text.
            if (note.getString(R.string.btn_sticker).contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
            }
        }
        GridLayout stickers = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridLayout.class);
        // Child 12 of the sticker grid is expected to be a locked sticker: tapping it prompts and
        // adds nothing to the page.
        stickers.getChildAt(12).performClick();
        prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof SubscribeAlert && prompt.isShowing());
        assertEquals(0, ((ViewGroup) note.findViewById(R.id.stickers)).getChildCount());
    }

    @Test
    public void ownedSubscriptionFoundAtStartUnlocks() throws Exception {
        withDiary();
        paidCalendar();

        Activity calendar = launch().get();
        assertFalse(menu(calendar).findItem(R.id.purchase).isVisible());
    }

    @Test
    public void planBoughtOnThePlansScreenIsRememberedAtTheNextStart() throws Exception {
        withDiary();
        Activity calendar = calendarWithStore();
        assertFalse(VariableStorage.bSubscribed);
        menu(calendar).performIdentifierAction(R.id.purchase, 0);
        Activity plans = start(nextStarted()).get();
        plans.findViewById(R.id.three_month).performClick();
        ShadowActivity.IntentForResult buy = shadowOf(plans).getNextStartedActivityForResult();
        // The purchase intent's action is "buy " plus the SKU string, and the three-month plan
        // maps to sku7.
        assertEquals("buy " + app.getString(R.string.sku7), buy.intent.getAction());
        // RESPONSE_CODE 0 with RESULT_OK is taken as a completed purchase.
        shadowOf(plans).receiveResult(buy.intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertTrue(VariableStorage.bSubscribed);
        assertTrue(plans.isFinishing());

        // Clears the static flag so that the relaunch has to find the purchase again.
        VariableStorage.bSubscribed = false;
        calendar = launch().get();
        assertTrue(VariableStorage.bSubscribed);
        assertFalse(menu(calendar).findItem(R.id.purchase).isVisible());
    }
}
