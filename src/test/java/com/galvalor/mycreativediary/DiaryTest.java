package com.galvalor.mycreativediary;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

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
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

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
    public void restoreLocale() {
        Locale.setDefault(locale);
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
}
