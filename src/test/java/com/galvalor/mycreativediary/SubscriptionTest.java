package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.galvalor.mycreativediary.pageController.Page_18;
import com.galvalor.mycreativediary.pageController.Page_25;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class SubscriptionTest extends DiaryTest {

    /** A billing service that owns the one-month subscription; it lives only in the tests. */
    private class Owned extends IInAppBillingService.Stub {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            return new Bundle();
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            if (type.equals("subs")) {
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(app.getString(R.string.sku6))));
            }
            return owned;
        }
    }

    /**
     * Each start leaves a thread that waits for the billing service and then checks the owned
     * subscriptions; waits up to 10 s for those threads to end.
     */
    private static void awaitStartUpChecks() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(CalendarPage.class.getName() + "$")) {
                    t.join(10000);
                    break;
                }
            }
        }
    }

    @After
    public void unbind() throws InterruptedException {
        if (VariableStorage.mService != null) {
            awaitStartUpChecks();
            VariableStorage.mService = null;
            VariableStorage.bSubscribed = false;
        }
    }

    /** The calendar's options menu as the action bar holds it. */
    private static Menu menu(Activity calendar) {
        idleMainLooper();
        return ((Toolbar) calendar.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Picks an empty day in the calendar and a page type in its list, as a user adds a page. */
    private Activity newPage(Activity calendar, int day, int type) throws Exception {
        GridView grid = calendar.findViewById(R.id.calendar);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == day) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, day);
            }
        }
        Activity list = start(nextStarted()).get();
        ListView types = list.findViewById(R.id.pageList);
        types.performItemClick(types.getAdapter().getView(type - 1, null, types), type - 1, type);
        return start(nextStarted()).get();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void unpaidPlansBuyNothingAndLockedFeaturesPrompt() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        Menu menu = menu(calendar);
        assertTrue(menu.findItem(R.id.purchase).isVisible());

        menu.performIdentifierAction(R.id.purchase, 0);
        Activity plans = start(nextStarted()).get();
        assertEquals(Subscribe.class, plans.getClass());
        for (int plan : new int[]{R.id.one_month, R.id.three_month, R.id.six_month, R.id.twelve_month}) {
            plans.findViewById(plan).performClick();
        }
        idleMainLooper();
        assertNull(nextStarted());
        assertFalse(VariableStorage.bSubscribed);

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
            if (note.getString(R.string.btn_sticker).contentEquals(((TextView) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
            }
        }
        GridLayout stickers = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridLayout.class);
        stickers.getChildAt(12).performClick();
        prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof SubscribeAlert && prompt.isShowing());
        assertEquals(0, ((ViewGroup) note.findViewById(R.id.stickers)).getChildCount());
    }

    @Test
    public void ownedSubscriptionFoundAtStartUnlocks() throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new Owned());
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        withDiary();
        launch();
        idleMainLooper();
        awaitStartUpChecks();
        assertTrue(VariableStorage.bSubscribed);

        Activity calendar = launch().get();
        assertFalse(menu(calendar).findItem(R.id.purchase).isVisible());
    }
}
