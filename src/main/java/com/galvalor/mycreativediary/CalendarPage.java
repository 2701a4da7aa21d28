/*
 * Shows the diary's month calendar as the launch screen and opens the other screens from its menu
 * and buttons. On creation it binds the in-app billing service, loads settings, fonts and locale
 * from shared preferences, connects the database through Utils, and may divert to the password
 * screen. A background thread waits for the billing binding, checks owned subscriptions and stores
 * the result. Each resume rescales the font factor and, once the database is open, queries per-day
 * page counts for the month in dShowDate and hands them to DayAdapter. Swipes and the arrow
 * handlers shift dShowDate by a month, slide the grid out, rebuild it in onAnimationEnd and slide
 * it back in.
 */
package com.galvalor.mycreativediary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.galvalor.mycreativediary.alarm.AlarmService;
import com.galvalor.mycreativediary.pageController.Page_29;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class CalendarPage extends AppCompatActivity implements AdapterView.OnItemClickListener, Animation.AnimationListener, View.OnTouchListener {
    /**
     * Day grid; its touch and item-click listeners are set in initApp, and each showCalendar call
     * gives it a new adapter.
     */
    private GridView cal;
    /**
     * X position of the last ACTION_DOWN, the origin for every drag offset in onTouch.
     */
    private float mDownX;
    public static File mediaStorageDir;
    /**
     * Static, so the month shown survives a recreation of this activity in the same process; the
     * queries here use only its year and month.
     */
    private static Date dShowDate;
    /**
     * Gives the "yyyy-MM" prefix that matches the create_date text stored in pages, used for the
     * range bounds and for the day extra.
     */
    private final static SimpleDateFormat sdfDbFirstDate = new SimpleDateFormat("yyyy-MM");
    /**
     * Set by previous and next so onAnimationEnd knows which side the new month must slide in
     * from.
     */
    private boolean bPrev;
    private Animation anMove;
    /**
     * Horizontal offset at finger lift; previous and next start their slide-out from it so the
     * grid does not jump back before leaving.
     */
    private float mDiff;

    private static GoogleAnalytics sAnalytics;

    /**
     * Publishes the billing binder in VariableStorage.mService; the subscription thread started in
     * initApp polls that field until it is set.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            VariableStorage.mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VariableStorage.mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Same as the three-argument form with buttons left visible.
     */
    public static void deepDown(Map<String, View> l, ViewGroup container) {
        deepDown(l, container, false);
    }

    /**
     * Walks the view tree under container depth first, filling l with input-like views keyed by
     * the resource entry name of their id. Matching is on the exact simple class name, so
     * subclasses with other names, and containers other than the three layouts listed, are neither
     * collected nor descended into. Views without an id are skipped, and a repeated entry name
     * keeps the last view found. With make_invi true, each Button or CustomButton reached is set
     * to GONE.
     */
    public static void deepDown(Map<String, View> l, ViewGroup container, boolean make_invi) {
        View v;

        for (int i = 0; i < container.getChildCount(); i++) {
            v = container.getChildAt(i);
            switch (v.getClass().getSimpleName()) {
                case "Button":
                case "CustomButton":
                    if (make_invi) {
                        v.setVisibility(View.GONE);
                    }
                    break;

                case "SeekBar":
                case "EditText":
                case "CustomEdit":
                case "CheckBox":
                case "CustomCheck":
                case "DrawView":
                case "ImageView":
                    if (v.getId() != View.NO_ID) {
                        l.put(container.getResources().getResourceEntryName(v.getId()), v);
                    }
                    break;

                case "LinearLayout":
                case "RelativeLayout":
                case "TableRow":
                    deepDown(l, (ViewGroup) v, make_invi);
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The purchase entry is shown only while no subscription is recorded.
        menu.findItem(R.id.purchase).setVisible(!VariableStorage.bSubscribed);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The subscription thread may already have unbound this connection; unbinding again throws
        // IllegalArgumentException, which is caught here.
        try {
            if (mServiceConn != null) {
                unbindService(mServiceConn);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tracker is stored in VariableStorage first because initApp and the start event below
        // both go through it.
        sAnalytics = GoogleAnalytics.getInstance(this);
        VariableStorage.sTracker = sAnalytics.newTracker(R.xml.global_tracker);

        // Binds the Play Store billing service by explicit package; once bound, mServiceConn fills
        // VariableStorage.mService.
        Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        i.setPackage("com.android.vending");

        bindService(i, mServiceConn, BIND_AUTO_CREATE);

        // Only the first creation in a process starts at the current month; later ones keep the
        // month last shown.
        if (dShowDate == null) {
            dShowDate = new Date();
        }

        Utils.permissionRequester(this);
        initApp();

        VariableStorage.sTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Start application").build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Re-runs Utils.permissionRequester only when the first result of the ALLOWED request is a
        // grant; denials and other request codes end here.
        if (requestCode == VariableStorage.ALLOWED && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Utils.permissionRequester(this);
        }
    }

    /**
     * Order matters here: the locale is applied to the base resources before languageCode is read
     * and before the layout is inflated, and the database is connected before onResume can call
     * showCalendar.
     */
    private void initApp() {
        final Context context = getApplicationContext();
        final SharedPreferences spPass = getSharedPreferences("com.galvalor.mycreativediary", Activity.MODE_PRIVATE);

        Configuration config = getBaseContext().getResources().getConfiguration();

        // A saved code other than "default" replaces the JVM default locale and the resource
        // configuration; "default" keeps the system locale.
        VariableStorage.appLocale = spPass.getString("locale", "default");
        if (!VariableStorage.appLocale.equals("default")) {
            Locale locale = new Locale(VariableStorage.appLocale);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // Read after any override, so it reflects the chosen language; onResume checks it for "ko"
        // to pick the Korean font set.
        VariableStorage.languageCode = config.locale.getLanguage();

        Utils.dbConnect(context, this);

        startService(new Intent(context, AlarmService.class));

        Utils.initSnames(context);

        // The last stored result takes effect at once, and the thread below refreshes it
        // asynchronously.
        VariableStorage.bSubscribed = spPass.getBoolean(getString(R.string.sid), false);

        // Waits for the billing service to bind, then checks the owned subscriptions
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls every 5 ms until onServiceConnected has stored the binder.
                    while (VariableStorage.mService == null) {
                        Thread.sleep(5);
                    }

                    // Asks billing API version 3 for owned "subs" items with no continuation
                    // token; the owned SKUs come back under INAPP_PURCHASE_ITEM_LIST.
                    Bundle ownedItems = VariableStorage.mService.getPurchases(3, getPackageName(), "subs", null);

                    if (ownedItems != null) {
                        List<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                        // Any one of the nine configured SKUs marks the user subscribed and
                        // releases the binding at once; with no match, bSubscribed keeps the value
                        // read from preferences.
                        if (ownedSkus != null && (ownedSkus.contains(getString(R.string.sku1)) || ownedSkus.contains(getString(R.string.sku2)) || ownedSkus.contains(getString(R.string.sku3)) || ownedSkus.contains(getString(R.string.sku4)) || ownedSkus.contains(getString(R.string.sku5)) || ownedSkus.contains(getString(R.string.sku6)) || ownedSkus.contains(getString(R.string.sku7)) || ownedSkus.contains(getString(R.string.sku8)) || ownedSkus.contains(getString(R.string.sku9)))) {
                            VariableStorage.bSubscribed = true;

                            unbindService(mServiceConn);
                        }
                    }
                } catch (IllegalArgumentException | NullPointerException | RemoteException | InterruptedException ex) {
                    // A failed query or an interrupted wait counts as not subscribed.
                    VariableStorage.bSubscribed = false;
                }

                // Written under the same key read above, so the next start begins from this
                // result.
                spPass.edit().putBoolean(getString(R.string.sid), VariableStorage.bSubscribed).apply();
            }
        }).start();

        // The font index selects among the typefaces loaded below; onResume maps 0–4 to the Korean
        // set and 0–6 to the others.
        VariableStorage.iActualFont = spPass.getInt("FontFace", 0);
        VariableStorage.fActualFontMagnifier = spPass.getFloat("FontSize", 1);
        VariableStorage.bAutoSave = spPass.getBoolean("Autosave", true);

        VariableStorage.bgColor = spPass.getInt("BackColor", Color.WHITE);
        VariableStorage.txColor = spPass.getInt("TextColor", 0xFF606060);
        VariableStorage.colorFree = spPass.getInt("FreeColor", 0xAAFFBBBB);
        VariableStorage.colorWork = spPass.getInt("WorkColor", 0xAABBFFFF);
        VariableStorage.colorToday = spPass.getInt("TodayColor", Color.BLUE);

        // All fonts load inside one try, so a missing asset leaves that typeface and every later
        // one in the list unset; the error is only logged.
        try {
            VariableStorage.tf_caveat = Typeface.createFromAsset(context.getAssets(), "caveat.ttf");
            VariableStorage.tf_comfortaa = Typeface.createFromAsset(context.getAssets(), "comfortaa.ttf");
            VariableStorage.tf_lobster = Typeface.createFromAsset(context.getAssets(), "lobster.ttf");
            VariableStorage.tf_pacifico = Typeface.createFromAsset(context.getAssets(), "pacifico.ttf");
            VariableStorage.tf_pangolin = Typeface.createFromAsset(context.getAssets(), "pangolin.ttf");
            VariableStorage.tf_bebas = Typeface.createFromAsset(context.getAssets(), "bebas.ttf");
            VariableStorage.tf_neucha = Typeface.createFromAsset(context.getAssets(), "neucha.ttf");

            VariableStorage.tf_ko1 = Typeface.createFromAsset(context.getAssets(), "ko/BrushScript.ttf");
            VariableStorage.tf_ko2 = Typeface.createFromAsset(context.getAssets(), "ko/Gothic.ttf");
            VariableStorage.tf_ko3 = Typeface.createFromAsset(context.getAssets(), "ko/GothicCoding.ttf");
            VariableStorage.tf_ko4 = Typeface.createFromAsset(context.getAssets(), "ko/Myeongjo.ttf");
            VariableStorage.tf_ko5 = Typeface.createFromAsset(context.getAssets(), "ko/PenScript.ttf");
        } catch (Exception e) {
            Log.e("CD", "Could not get typeface: " + e.getMessage());
        }

        // The password screen opens when a password is stored and either no extras were passed or
        // "first" is absent or true; a launch with "first" set to false skips it. This instance
        // then finishes.
        if ((getIntent().getExtras() == null || getIntent().getExtras().getBoolean("first", true)) && !spPass.getString("pass", "").equals("")) {
            final Intent i = new Intent(context, Password.class);

            startActivity(i);
            finish();
        }

        setContentView(R.layout.activity_calendar);

        findViewById(R.id.screen).setBackgroundColor(VariableStorage.bgColor);

        // The grid gets raw touches for swiping as well as item clicks for opening a day.
        cal = findViewById(R.id.calendar);
        cal.setOnTouchListener(this);
        cal.setOnItemClickListener(this);

        // The help panel stays visible on each start until hide() stores FirstStart as false.
        if (spPass.getBoolean("FirstStart", true)) {
            findViewById(R.id.howto).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Off-screen paint used only to measure text width in the chosen font at 24sp.
        Paint pTemp = new Paint();

        pTemp.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics()));

        // An index with no matching case leaves the paint's default typeface.
        if (VariableStorage.languageCode.equals("ko")) {
            switch (VariableStorage.iActualFont) {
                case 0:
                    pTemp.setTypeface(VariableStorage.tf_ko1);
                    break;

                case 1:
                    pTemp.setTypeface(VariableStorage.tf_ko2);
                    break;

                case 2:
                    pTemp.setTypeface(VariableStorage.tf_ko3);
                    break;

                case 3:
                    pTemp.setTypeface(VariableStorage.tf_ko4);
                    break;

                case 4:
                    pTemp.setTypeface(VariableStorage.tf_ko5);
                    break;
            }
        } else {
            switch (VariableStorage.iActualFont) {
                case 0:
                    pTemp.setTypeface(VariableStorage.tf_caveat);
                    break;

                case 1:
                    pTemp.setTypeface(VariableStorage.tf_comfortaa);
                    break;

                case 2:
                    pTemp.setTypeface(VariableStorage.tf_lobster);
                    break;

                case 3:
                    pTemp.setTypeface(VariableStorage.tf_pacifico);
                    break;

                case 4:
                    pTemp.setTypeface(VariableStorage.tf_pangolin);
                    break;

                case 5:
                    pTemp.setTypeface(VariableStorage.tf_bebas);
                    break;

                case 6:
                    pTemp.setTypeface(VariableStorage.tf_neucha);
                    break;
            }
        }

        pTemp.setColor(Color.BLACK);
        pTemp.setStyle(Paint.Style.FILL);

        // The font factor is screen width divided by the width of this fixed sample at 24sp; for
        // example, a 1080 px screen and 900 px of text give 1.2. This value replaces the FontSize
        // value loaded in initApp.
        float tflen = pTemp.measureText("LLLL31313030292928282727262625RRRR");

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        VariableStorage.fActualFontMagnifier = point.x / tflen;

        // Stops any ringtone still playing when the calendar comes back to the foreground.
        if (VariableStorage.ringTone != null && VariableStorage.ringTone.isPlaying()) {
            VariableStorage.ringTone.stop();
        }

        // dbDiary stays null until Utils.dbConnect succeeds, so without a database the grid is
        // left unfilled.
        if (VariableStorage.dbDiary != null) {
            showCalendar();
        }
    }

    /**
     * Sets the title, computes the month's bounds into VariableStorage, counts pages per day, and
     * installs a new DayAdapter over the results.
     */
    private void showCalendar() {
        Locale locale = new Locale("ru");
        DateFormatSymbols symbols = new DateFormatSymbols(locale);

        // Month names come from string resources, so the title follows the app language rather
        // than the locale passed to DateFormatSymbols.
        symbols.setMonths(new String[]{getString(R.string.jan), getString(R.string.feb), getString(R.string.mar), getString(R.string.apr), getString(R.string.may), getString(R.string.jun), getString(R.string.jul), getString(R.string.aug), getString(R.string.sep), getString(R.string.oct), getString(R.string.nov), getString(R.string.dec)});

        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", symbols);
        TextView t = findViewById(R.id.date_title);
        t.setText(sdf.format(dShowDate));

        Calendar c = Calendar.getInstance();

        c.setTime(dShowDate);
        // Moving to the last day of the month yields both dLastDay and the day count for the upper
        // bound.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));

        VariableStorage.dLastDay = c.getTime();

        // A 30-day month gives "30"; every month has at least 28 days, so the width never pads
        // with a space.
        final String sDateMax = String.format(Locale.ENGLISH, "%2d", c.getActualMaximum(Calendar.DAY_OF_MONTH));

        // The lower bound uses day "00", which as text sorts before any real day, and the upper
        // bound ends at 23:59:59 on the last day; BETWEEN compares these as strings.
        VariableStorage.sBegin = sdfDbFirstDate.format(dShowDate) + "-00 00:00:00";
        VariableStorage.sEnd = sdfDbFirstDate.format(dShowDate) + "-" + sDateMax + " 23:59:59";

        // Groups the month's pages by day of month, counting them and taking the largest color
        // joined from page_colors; days without pages produce no row.
        Cursor csCurs = VariableStorage.dbDiary.rawQuery("SELECT strftime('%d', p.create_date) as day, count(*) as cnt, max(c.color) as color FROM pages p LEFT JOIN page_colors c ON c.page_id = p.id WHERE create_date BETWEEN ? AND ? GROUP BY strftime('%d', create_date)", new String[]{VariableStorage.sBegin, VariableStorage.sEnd});

        // Indexed by day minus one; days with no row stay null.
        String[] sCounts = new String[31];
        String[] sColors = new String[31];
        int iDay;

        if (csCurs.moveToFirst()) {
            do {
                // Day "05" lands at index 4, and a null day is treated as day 1.
                iDay = Integer.parseInt(csCurs.getString(0) == null ? "1" : csCurs.getString(0)) - 1;

                sCounts[iDay] = String.valueOf(csCurs.getInt(1));
                sColors[iDay] = String.valueOf(csCurs.getInt(2));
            } while (csCurs.moveToNext());
        }
        csCurs.close();

        // Each call builds fresh arrays and a new adapter, replacing the previous month's.
        DayAdapter da = new DayAdapter(this, sCounts, sColors, dShowDate);

        cal.setAdapter(da);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calendar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        super.onCreatePanelMenu(featureId, menu);

        // Relies on the autosave entry being the eighth item of menu_calendar; its check mark
        // mirrors the stored setting.
        menu.getItem(7).setChecked(VariableStorage.bAutoSave);

        return true;
    }

    /**
     * Steps dShowDate back one month before animating, so onAnimationEnd draws the new month. The
     * grid slides right over 200 ms, from its current drag offset to just past its own width.
     */
    public void previous(View v) {
        Calendar c = Calendar.getInstance();

        c.setTime(dShowDate);
        c.add(Calendar.MONTH, -1);

        dShowDate = c.getTime();
        bPrev = true;

        anMove = new TranslateAnimation(mDiff, cal.getWidth() + 20, 0, 0);
        anMove.setStartOffset(0);
        anMove.setDuration(200);
        anMove.setFillAfter(true);
        anMove.setAnimationListener(this);

        cal.startAnimation(anMove);
    }

    /**
     * Mirror of previous: advances one month and slides the grid out to the left.
     */
    public void next(View v) {
        Calendar c = Calendar.getInstance();

        c.setTime(dShowDate);
        c.add(Calendar.MONTH, +1);

        dShowDate = c.getTime();
        bPrev = false;

        anMove = new TranslateAnimation(mDiff, (cal.getWidth() + 20) * -1, 0, 0);
        anMove.setStartOffset(0);
        anMove.setDuration(200);
        anMove.setFillAfter(true);
        anMove.setAnimationListener(this);

        cal.startAnimation(anMove);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        ListPage.bBack = true;

        final Intent i = new Intent(getApplicationContext(), ListPage.class);

        // The day extra is "yyyy-MM-dd", built from the shown month and the adapter's item id as
        // the day; for example, id 7 gives "-07".
        i.putExtra("day", sdfDbFirstDate.format(dShowDate) + "-" + String.format(Locale.ENGLISH, "%02d", id));

        VariableStorage.ads = this;
        startActivity(i);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Runs only after a slide-out started by previous or next, the only animations given this
     * listener. It rebuilds the grid for the new month and slides it in over 400 ms from the side
     * opposite its exit.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        showCalendar();

        if (bPrev) {
            anMove = new TranslateAnimation(-cal.getWidth(), 0, 0, 0);
            anMove.setStartOffset(0);
            anMove.setDuration(400);
            anMove.setFillAfter(true);
        } else {
            anMove = new TranslateAnimation(cal.getWidth(), 0, 0, 0);
            anMove.setStartOffset(0);
            anMove.setDuration(400);
            anMove.setFillAfter(true);
        }

        cal.startAnimation(anMove);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Drags the grid with the finger and turns a lift past one eighth of the grid width into a
     * month change; on an 800 px grid, a leftward move of more than 100 px calls next. Smaller
     * moves snap back over 100 ms and return false, as ACTION_DOWN does, so the grid's own
     * handling still sees the touch and item clicks keep working. Moves and month changes return
     * true.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                VariableStorage.bInScroll = true;
                mDownX = motionEvent.getX();
                return false;

            case MotionEvent.ACTION_MOVE:
                // A zero-length animation with fill-after holds the grid at the current finger
                // offset.
                anMove = new TranslateAnimation(motionEvent.getX() - mDownX, motionEvent.getX() - mDownX, 0, 0);

                anMove.setStartOffset(0);
                anMove.setDuration(0);
                anMove.setFillAfter(true);

                cal.startAnimation(anMove);

                break;

            case MotionEvent.ACTION_UP:
                mDiff = motionEvent.getX() - mDownX;

                if (mDownX - motionEvent.getX() > view.getWidth() / 8) {
                    next(view);
                } else if (motionEvent.getX() - mDownX > view.getWidth() / 8) {
                    previous(view);
                } else {
                    anMove = new TranslateAnimation(motionEvent.getX() - mDownX, 0, 0, 0);
                    anMove.setStartOffset(0);
                    anMove.setDuration(100);
                    anMove.setFillAfter(true);

                    cal.startAnimation(anMove);

                    // bInScroll is set on each press and cleared here when the lift is not a
                    // swipe.
                    VariableStorage.bInScroll = false;
                    view.performClick();

                    return false;
                }
        }

        return true;
    }

    public void showIdeas(MenuItem v) {
        final Intent i = new Intent(getApplicationContext(), IdeaPage.class);

        startActivity(i);
    }

    public void showTypes(MenuItem v) {
        final Intent i = new Intent(getApplicationContext(), TypesPage.class);

        startActivity(i);
    }

    public void fontSet(MenuItem v) {
        final Intent i = new Intent(getApplicationContext(), FontScreen.class);

        startActivity(i);
    }

    public void colorSet(MenuItem v) {
        final Intent i = new Intent(getApplicationContext(), BackColor.class);

        startActivity(i);
    }

    public void buySubscribe(MenuItem v) {
        final Intent i = new Intent(getApplicationContext(), Subscribe.class);

        startActivity(i);
    }

    public void password(MenuItem v) {
        final Intent i = new Intent(getApplicationContext(), Password.class);

        i.putExtra("set", true);

        startActivity(i);
    }

    public void backup(MenuItem v) {
        final Intent i = new Intent(getApplicationContext(), Backup.class);

        startActivity(i);
    }

    public void autoSave(MenuItem v) {
        // Toggles from the item's current check state and saves the result under "Autosave", the
        // key initApp reads.
        final SharedPreferences spPass = getSharedPreferences("com.galvalor.mycreativediary", Activity.MODE_PRIVATE);

        VariableStorage.bAutoSave = !v.isChecked();

        v.setChecked(VariableStorage.bAutoSave);

        spPass.edit().putBoolean("Autosave", VariableStorage.bAutoSave).apply();
    }

    public void showFeed(MenuItem v) {
        final Intent i = new Intent(getApplicationContext(), FeedPage.class);

        // Passes the bounds of the month last shown by showCalendar.
        i.putExtra("begin", VariableStorage.sBegin);
        i.putExtra("end", VariableStorage.sEnd);

        startActivity(i);
    }

    public void langSet(MenuItem v) {
        final Intent i = new Intent(getApplicationContext(), Locales.class);

        startActivity(i);
    }

    public void template(MenuItem v) {
        final Intent i = new Intent(getApplicationContext(), TemplateEdit.class);

        startActivity(i);
    }

    public void hide(View v) {
        SharedPreferences spPass = getSharedPreferences("com.galvalor.mycreativediary", Activity.MODE_PRIVATE);

        // Once FirstStart is stored as false, initApp no longer shows the help panel.
        spPass.edit().putBoolean("FirstStart", false).apply();

        v.setVisibility(View.GONE);
    }

    public void sale(View v) {
        final Intent i = new Intent(getApplicationContext(), Subscribe.class);

        startActivity(i);
    }

    /**
     * Inserts a page row of type 29 dated today at 01:00:00 and opens Page_29 with the value that
     * insert returned as page_id.
     */
    public void whatToDo(View v) {
        final ContentValues cv = new ContentValues();

        cv.put("create_date", new SimpleDateFormat("yyyy-MM-dd 01:00:00").format(new Date()));
        cv.put("type", 29);

        final Intent i = new Intent(getApplicationContext(), Page_29.class);

        i.putExtra("page_id", (int) VariableStorage.dbDiary.insert("pages", null, cv));
        startActivity(i);
    }
}
