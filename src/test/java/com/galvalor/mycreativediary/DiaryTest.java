package com.galvalor.mycreativediary;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * Shared setup: the app's static state (VariableStorage and the calendar's shown month) is reset
 * before each test, since Robolectric keeps the app's classes loaded between tests; analytics runs
 * in dry-run mode, and the storage and camera permissions are granted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DiaryTest {
    protected Application app;
    private Locale locale;

    @Before
    public void resetDiary() throws Exception {
        app = RuntimeEnvironment.getApplication();
        locale = Locale.getDefault();
        if (VariableStorage.dbDiary != null) VariableStorage.dbDiary.close();
        VariableStorage.dbDiary = null;
        VariableStorage.bReset = false;
        VariableStorage.bSubscribed = false;
        VariableStorage.mService = null;
        VariableStorage.sNames = null;
        VariableStorage.bInScroll = false;
        ListPage.bBack = true;
        Field shown = CalendarPage.class.getDeclaredField("dShowDate");
        shown.setAccessible(true);
        shown.set(null, null);
        GoogleAnalytics.getInstance(app).setDryRun(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void restoreLocale() throws InterruptedException {
        Locale.setDefault(locale);
        if (VariableStorage.mService != null) {
            awaitStartUpChecks();
            VariableStorage.mService = null;
            VariableStorage.bSubscribed = false;
        }
    }

    /**
     * Each start leaves a thread that waits for the billing service and then checks the owned
     * subscriptions; waits up to 10 s for those threads to end.
     */
    protected static void awaitStartUpChecks() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().startsWith(CalendarPage.class.getName() + "$")) {
                    t.join(10000);
                    break;
                }
            }
        }
    }

    /**
     * The calendar, started with a billing service that owns the given subscriptions and sells
     * any plan: a service that lives only in the tests, handed in through Robolectric's service
     * binding.
     */
    protected Activity calendarWithStore(final String... owned) throws Exception {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub() {
                    @Override
                    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                        Bundle buy = new Bundle();
                        buy.putInt("RESPONSE_CODE", 0);
                        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
                        return buy;
                    }

                    @Override
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                        Bundle purchases = new Bundle();
                        purchases.putInt("RESPONSE_CODE", 0);
                        purchases.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList(owned)));
                        return purchases;
                    }
                });
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Activity calendar = launch().get();
        idleMainLooper();
        awaitStartUpChecks();
        return calendar;
    }

    /** The calendar, with a test-only store that owns the one-month subscription. */
    protected Activity paidCalendar() throws Exception {
        Activity calendar = calendarWithStore(app.getString(R.string.sku6));
        assertTrue(VariableStorage.bSubscribed);
        return calendar;
    }

    /** The launcher's start: the activity that the manifest's launcher intent names. */
    protected ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts an activity from an intent that the app handed to startActivity. */
    protected ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** A diary database as the app makes it, empty. */
    protected void withDiary() {
        VariableStorage.bReset = true;
        Utils.dbConnect(app, null);
        VariableStorage.bReset = false;
    }

    /** Stores a page of the type on the date (yyyy-MM-dd) with field pairs eid, value. */
    protected int page(String date, int type, String... fields) {
        ContentValues cv = new ContentValues();
        cv.put("create_date", date);
        cv.put("type", type);
        int id = (int) VariableStorage.dbDiary.insert("pages", null, cv);
        for (int i = 0; i < fields.length; i += 2) {
            cv.clear();
            cv.put("page_id", id);
            cv.put("eid", fields[i]);
            cv.put("value", fields[i + 1]);
            VariableStorage.dbDiary.insert("fields", null, cv);
        }
        return id;
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The calendar's options menu, as the action bar holds it. */
    protected static MenuBuilder menu(Activity calendar) {
        idleMainLooper();
        return (MenuBuilder) ((Toolbar) calendar.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** The calendar menu's item with the title. */
    protected static MenuItem item(Activity calendar, int title) {
        MenuBuilder menu = menu(calendar);
        for (int i = 0; i < menu.size(); i++) {
            if (calendar.getString(title).contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        return null;
    }

    /** Taps the calendar menu's item with the title (its android:onClick runs) and starts what it opens. */
    protected Activity menu(Activity calendar, int title) throws Exception {
        menu(calendar).performItemAction(item(calendar, title), 0);
        return start(nextStarted()).get();
    }

    /** Taps the calendar's cell of the day and starts the day's list that it opens. */
    protected Activity day(Activity calendar, int day) throws Exception {
        GridView grid = calendar.findViewById(R.id.calendar);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == day) grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, day);
        }
        return start(nextStarted()).get();
    }

    /** From the calendar, as a user adds a page: a tap on the day's cell, then on the type in its list. */
    protected Activity newPage(Activity calendar, int day, int type) throws Exception {
        ListView types = day(calendar, day).findViewById(R.id.pageList);
        types.performItemClick(types.getAdapter().getView(type - 1, null, types), type - 1, type);
        return start(nextStarted()).get();
    }

    /** The calendar cell of a day of the shown month: "number/page count". */
    protected static String cell(Activity calendar, int day) {
        GridView grid = calendar.findViewById(R.id.calendar);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItemId(i) == day) {
                View v = grid.getAdapter().getView(i, null, grid);
                return ((TextView) v.findViewById(R.id.date)).getText() + "/" + ((TextView) v.findViewById(R.id.count)).getText();
            }
        }
        return null;
    }

    /** The first view of the type in the tree. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
