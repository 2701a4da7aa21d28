/*
 * Runs the diary's month calendar screen and holds the static helpers that every diary page screen
 * shares. At start it loads settings into static fields, opens or creates the SQLite schema,
 * checks the subscription on a background thread, and fills a grid with each day's page count and
 * colour. A swipe moves the grid, and the slide animation's end callback reloads the data. For a
 * page, collectFields first gathers the input views keyed by resource entry name. loadPageFields
 * then fills them from the fields, stickers and page_bg tables and shows read-only twins,
 * showFieldViews switches back to editing, and savePage or closePage writes the data or deletes
 * the page. Photo pages pass bitmaps through static fields of Page_12, Page_14, Page_19, Page_24,
 * Page_26 and Page_27, chosen by currentPage, so callers must set currentPage before loading or
 * saving.
 */
package com.galvalor.mycreativediary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is its own touch, animation and item-click listener, so swipes on the calendar
 * grid, the two-stage month slide and taps on a day cell are all handled by methods of this class.
 */
@SuppressLint("SimpleDateFormat")
public class Main extends android.support.v7.app.AppCompatActivity implements
        android.view.View.OnTouchListener,
        Animation.AnimationListener,
        AdapterView.OnItemClickListener {

    /**
     * Request code for every permission request made by requestStoragePermissions;
     * onRequestPermissionsResult matches only this code to continue the chain of requests.
     */
    private static final int REQUEST_MEDIA = 120;
    /**
     * Настройки приложения
     */
    public static String locale;
    /**
     * Loaded from the "Autosave" preference (true when absent), flipped by the autoSave menu
     * handler, and read by closePage to decide whether a non-empty page is saved on close.
     */
    public static boolean autoSaveEnabled;
    /**
     * Read from the "FontFace" preference, 1 when no value is stored.
     */
    public static int fontFace;
    /**
     * Read from the "FontSize" preference as a float, 1 when no value is stored.
     */
    public static float fontSize;
    /**
     * Global background colour, white by default. savePage and closePage compare a page's own
     * background against it to tell whether the user picked a custom colour for that page.
     */
    public static int backColor;
    /**
     * Read from "TextColor", an opaque grey by default.
     */
    public static int textColor;
    /**
     * Calendar colours read from preferences; the defaults for this field and the next carry 0xaa
     * alpha, so they are partly transparent.
     */
    public static int freeColor;
    public static int workColor;
    /**
     * Read from "TodayColor", blue by default.
     */
    public static int todayColor;
    /**
     * Шрифты
     */
    public static Typeface caveatFont,
            comfortaaFont,
            lobsterFont,
            pacificoFont,
            pangolinFont,
            brushScriptFont,
            gothicFont,
            gothicCodingFont,
            myeongjoFont,
            penScriptFont;

    /**
     * Формат даты
     */
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
    /**
     * Текущий месяц
     */
    private static Date currentMonth = null;
    /**
     * Последний день месяца для отображения
     */
    public static Date lastDayOfMonth;

    /**
     * Объект базы данных
     */
    public static SQLiteDatabase database;
    /**
     * Ссылка на файл базы данных
     */
    public static File databaseFile;
    /**
     * Каталог для хранения фотографий
     */
    public static File photoDir;
    /**
     * Флаг пропуска окна резервного копирования при отсутствии БД
     */
    public static boolean backupDeclined;

    /**
     * Признак наличия подписки пользователя
     */
    public static volatile boolean subscribed;
    /**
     * Сервис подключения к Google Play для покупок
     */
    public static com.android.vending.billing.IInAppBillingService billingService;

    /**
     * Номер шаблона открытого листа
     */
    public static int currentPage;
    /**
     * Проигрываемая мелодия, останавливается при возврате к календарю
     */
    public static Ringtone ringtone;

    /**
     * Календарная сетка
     */
    private GridView calendarGrid;

    /**
     * Анимация смены месяца свайпом
     */
    private Animation slideAnimation;
    /**
     * Фаг наличия прикосновения к экрану
     */
    public static boolean touching;
    /**
     * Координата касания Х
     */
    private float touchStartX;
    /**
     * Смещение во время свайпа
     */
    private float slideOffset;
    /**
     * Флаг движения к предыдущему месяцу
     */
    private boolean movingBack;

    /**
     * Описание интервала дат, подлежащих отображению
     */
    public static String rangeStart, rangeEnd;
    /**
     * Подключение сервиса для оплаты
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        // Called once the bindService request from onCreate succeeds.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the billing interface; the thread started in initialize
            // polls this field and cannot query purchases until it is non-null.
            billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
        }

        // Called when the billing process goes away.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so later code cannot call a disconnected service; the polling loop in
            // initialize keeps waiting while this is null.
            billingService = null;
        }
    };

    /**
     * Загрузка полей для редактирования из БД
     *
     * @param fields    Полный список полей на листе
     * @param page      Номер листа
     * @param pageView  Объект листа для загрузки данных
     * @param parent    Основное окно
     * @return  Полный список связанных представлений
     */
    public static Map<View, View> loadPageFields(Map<String, View> fields, int page, View pageView, Activity parent) {
        // Opens the shared database on first use. The parent is passed only as a Context and the
        // activity argument is null, so openDatabase cannot finish the calling page from here.
        if (database == null) {
            openDatabase(parent, null);
        }
        // Each sticker row holds the drawable name and the pixel margins it had when savePage ran.
        Cursor pageStickers = database.rawQuery("SELECT name, x, y FROM stickers WHERE page_id = ?",
                new String[]{String.valueOf(page)});
        // With no page view, nothing is drawn from the sticker and background rows; the field
        // loading below still runs.
        if (pageView != null) {
            RelativeLayout stickersLayout = pageView.findViewById(R.id.stickers);
            Rect window = new Rect();
            parent.getWindow().getDecorView().getWindowVisibleDisplayFrame(window);
            // Sticker edge is a fifth of the visible width less five pixels, the same formula as
            // showStickerPicker, so restored stickers match newly placed ones; a 1080-pixel-wide
            // window gives (1080 - 5) / 5 = 215 pixels.
            int size = (window.width() - 5) / 5;
            // Stickers are added only when the page layout has a stickers container and at least
            // one row exists.
            if (stickersLayout != null && pageStickers.moveToFirst()) {
                do {
                    ImageView stIconVIew = new ImageView(parent);
                    // The stored name is resolved to a drawable resource id at run time, so only
                    // names of drawables in this package display correctly.
                    stIconVIew.setImageDrawable(parent.getResources().getDrawable(parent.getResources()
                            .getIdentifier(pageStickers.getString(0), "drawable", parent.getPackageName())));
                    // The tag marks this child as a sticker: savePage stores only tagged children,
                    // and showFieldViews makes only tagged children draggable.
                    stIconVIew.setTag(pageStickers.getString(0));
                    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    iconParams.width = size;
                    iconParams.height = size;
                    // Position is restored as left and top margins, the same two values savePage
                    // reads back.
                    iconParams.leftMargin = pageStickers.getInt(1);
                    iconParams.topMargin = pageStickers.getInt(2);
                    iconParams.bottomMargin = 0;
                    iconParams.rightMargin = 0;
                    stIconVIew.setLayoutParams(iconParams);
                    // Appended as the last child so later stickers draw over earlier ones, keeping
                    // the stored stacking order.
                    stickersLayout.addView(stIconVIew, stickersLayout.getChildCount());
                } while (pageStickers.moveToNext());
            }
        }
        pageStickers.close();
        // Only rows with type 1 hold a page's own background colour.
        Cursor pageBg = database.rawQuery("SELECT color FROM page_bg WHERE page_id = ? AND type = 1",
                new String[]{String.valueOf(page)});
        if (pageView != null) {
            if (pageBg.moveToFirst()) {
                pageView.setBackgroundColor(pageBg.getInt(0));
            } else {
                // With no stored row the page uses the global background, which is why savePage
                // deletes the row when the colour equals backColor.
                pageView.setBackgroundColor(backColor);
            }
        }
        pageBg.close();


        // Maps each field view to its read-only twin; non-text fields map to null. The map stays
        // empty when the page has no stored field rows.
        Map<View, View> linkedViews = new HashMap<>(fields.size());
        Cursor pageData = database.rawQuery("SELECT eid, value FROM fields WHERE page_id = ?",
                new String[]{String.valueOf(page)});
        // Views are switched to read-only mode only when the page already has stored data, so a
        // new page opens directly in edit mode.
        if (pageData.moveToFirst()) {
            for (View view : fields.values()) {
                // Dispatch is on the exact simple class name, so a subclass with any other name is
                // left untouched and gets no entry in the map.
                switch (view.getClass().getSimpleName()) {
                    case "TextView":
                    case "CustomText":
                        linkedViews.put(view, null);
                        break;
                    case "EditText":
                    case "CustomEdit": {
                        // Each editor is hidden and a CustomText is inserted at the editor's index
                        // with the same layout params. The twin takes the editor's place on
                        // screen, and showFieldViews later reverses the swap.
                        view.setVisibility(View.GONE);
                        ViewGroup owner = (ViewGroup) view.getParent();
                        CustomText pair = new CustomText(view.getContext());
                        pair.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getContext().getResources().getDimensionPixelSize(R.dimen.medium_text));
                        owner.addView(pair, owner.indexOfChild(view), view.getLayoutParams());
                        linkedViews.put(view, pair);
                        break;
                    }
                    // Sliders are hidden completely in read mode rather than replaced.
                    case "SeekBar":
                        linkedViews.put(view, null);
                        view.setVisibility(View.GONE);
                        break;
                    case "CheckBox":
                    case "CustomCheck":
                    // Check boxes and drawing views are made non-clickable so they only display
                    // their state, then fall through to be added with a null twin like plain
                    // images.
                    case "DrawView":
                        view.setClickable(false);
                    case "ImageView":
                        linkedViews.put(view, null);
                        break;
                }
            }
            // Each stored row is matched to a view by its eid. An eid with no matching view makes
            // fields.get return null, and the resulting exception is caught below, so only that
            // row is skipped.
            do {
                try {
                    switch (fields.get(pageData.getString(0)).getClass().getSimpleName()) {
                        case "TextView":
                        case "CustomText":
                            ((TextView) fields.get(pageData.getString(0))).setText(pageData.getString(1));
                            break;
                        case "EditText":
                        case "CustomEdit":
                            ((EditText) fields.get(pageData.getString(0))).setText(pageData.getString(1));
                            ((CustomText) linkedViews.get(fields.get(pageData.getString(0)))).setText(pageData.getString(1));
                            break;
                        case "SeekBar":
                            // A stored value that is not an integer sets the slider to 0 instead
                            // of aborting the row.
                            try {
                                ((SeekBar) fields.get(pageData.getString(0))).setProgress(Integer.parseInt(pageData.getString(1)));
                            } catch (NumberFormatException nfe) {
                                ((SeekBar) fields.get(pageData.getString(0))).setProgress(0);
                            }
                            break;
                        case "CheckBox":
                        case "CustomCheck":
                            ((CheckBox) fields.get(pageData.getString(0))).setChecked((pageData.getString(1).equals("1")));
                            break;
                        case "DrawView":
                            try {
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                // The stored value is a file base name, the page id written by
                                // savePage, so page 42 reads photoDir/42.jpg.
                                Bitmap source = BitmapFactory.decodeFile(photoDir + "/" + pageData.getString(1) + ".jpg", opt);
                                // A file that is missing or cannot be decoded yields null, and the
                                // view is then left without an image.
                                if (source != null) {
                                    // When the drawing screen exists, it gets a mutable copy to
                                    // draw on, and its change flag is cleared so savePage does not
                                    // rewrite an unchanged file.
                                    if (Page_14.drawView != null) {
                                        Page_14.drawView.bmDraw = source.copy(Bitmap.Config.ARGB_8888, true);
                                        Page_14.drawView.bChanged = false;
                                        ((DrawView) fields.get(pageData.getString(0))).setImageBitmap(Page_14.drawView.bmDraw);
                                    } else {
                                        ((DrawView) fields.get(pageData.getString(0))).setImageBitmap(source);
                                    }
                                }
                            } catch (OutOfMemoryError oome) {
                                // Running out of memory while decoding is logged and the drawing
                                // is simply not shown.
                                oome.printStackTrace();
                            }
                            break;
                        case "ImageView":
                            try {
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                // A missing file gives a null bitmap here. createBitmap below then
                                // throws NullPointerException, which the catch handles, leaving
                                // that page's static bitmaps untouched.
                                Bitmap source = BitmapFactory.decodeFile(photoDir + "/" + pageData.getString(1) + ".jpg", opt);
                                ((ImageView) fields.get(pageData.getString(0))).setImageBitmap(source);
                                // currentPage picks which photo page keeps a working copy and an
                                // untouched original. bChanged is cleared so savePage writes the
                                // JPEG again only after an edit.
                                switch (currentPage) {
                                    case 12:
                                        Page_12.bmPhoto = Bitmap.createBitmap(source);
                                        Page_12.bmPhotoOriginal = Bitmap.createBitmap(source);
                                        Page_12.bChanged = false;
                                        break;
                                    case 19:
                                        Page_19.bmPhoto = Bitmap.createBitmap(source);
                                        Page_19.bmPhotoOriginal = Bitmap.createBitmap(source);
                                        Page_19.bChanged = false;
                                        break;
                                    case 24:
                                        Page_24.bmPhoto = Bitmap.createBitmap(source);
                                        Page_24.bmPhotoOriginal = Bitmap.createBitmap(source);
                                        Page_24.bChanged = false;
                                        break;
                                    case 26:
                                        Page_26.bmPhoto = Bitmap.createBitmap(source);
                                        Page_26.bmPhotoOriginal = Bitmap.createBitmap(source);
                                        Page_26.bChanged = false;
                                        break;
                                    case 27:
                                        Page_27.bmPhoto = Bitmap.createBitmap(source);
                                        Page_27.bmPhotoOriginal = Bitmap.createBitmap(source);
                                        Page_27.bChanged = false;
                                        break;
                                }
                            } catch (OutOfMemoryError | NullPointerException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            } while (pageData.moveToNext());
        }
        // Cursors are closed after each query, and the returned map is what the caller later hands
        // to showFieldViews.
        pageData.close();
        return linkedViews;
    }

    /**
     * Shows a dialog with a four-column, scrollable grid of all sticker drawables. Tapping a free
     * sticker moves that same ImageView onto the page's stickers layout, centres it on screen and
     * makes it draggable.
     */
    public static void showStickerPicker(final Activity activity) {
        final RelativeLayout sticks = activity.findViewById(R.id.stickers);
        final ScrollView sv = activity.findViewById(R.id.screen);
        final Rect window = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(window);
        // X and Y are the grid column and row of the next icon; size uses the same formula as
        // loadPageFields.
        int pos = 0, X = 0, Y = 0, size = (window.width() - 5) / 5;
        GridLayout allIconsLayout = new GridLayout(activity);
        allIconsLayout.setColumnCount(4);
        allIconsLayout.setRowCount(8);
        ScrollView sv2 = new ScrollView(activity);
        sv2.addView(allIconsLayout);
        // The dialog is built before the icons so each icon's click handler can capture it and
        // close it.
        final android.support.v7.app.AlertDialog b = new android.support.v7.app.AlertDialog.Builder(activity)
                .setView(sv2)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .create();
        // Exactly 32 stickers are offered, named by "s%02d" on pos + 1: pos 0 loads s01 and pos 31
        // loads s32.
        while (pos < 32) {
            final ImageView stIconVIews = new ImageView(activity);
            stIconVIews.setImageDrawable(activity.getResources().getDrawable(activity.getResources()
                            .getIdentifier(String.format(Locale.ENGLISH, "s%02d", pos + 1),
                                    "drawable",
                                    activity.getPackageName())
            ));
            // Without a subscription, only the first twelve (s01 to s12) are usable. From pos 12
            // on, the tag "0" marks the icon as locked and it gets the off colour as background.
            if (!subscribed && pos >= 12) {
                stIconVIews.setTag("0");
                stIconVIews.setBackgroundColor(activity.getResources().getColor(R.color.off));
            } else
                stIconVIews.setTag(String.format(Locale.ENGLISH, "s%02d", pos + 1));
            GridLayout.LayoutParams iconParams = new GridLayout.LayoutParams();
            iconParams.width = size;
            iconParams.height = size;
            iconParams.rightMargin = 6;
            iconParams.leftMargin = 6;
            iconParams.topMargin = 12;
            iconParams.bottomMargin = 12;
            // Column and row come from the counters: pos 5 is column 1, row 1.
            iconParams.columnSpec = GridLayout.spec(X);
            iconParams.rowSpec = GridLayout.spec(Y);
            stIconVIews.setLayoutParams(iconParams);
            stIconVIews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A locked icon closes the picker and opens the subscription prompt instead of
                    // placing a sticker.
                    if (v.getTag().equals("0")) {
                        b.cancel();
                        ((GridLayout) v.getParent()).removeView(v);
                        SubscribeAlert sd = new SubscribeAlert(activity, false);
                        sd.show();
                    } else {
                        b.cancel();
                        ((GridLayout) v.getParent()).removeView(v);
                        // The click handler is dropped so later touches on the placed sticker go
                        // only to the drag listener.
                        v.setOnClickListener(null);
                        sticks.addView(v, sticks.getChildCount());
                        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // Centres the sticker in the visible area, at the current scroll offset:
                        // with a 1080 x 1920 window, a 215-pixel icon and scrollY 300, left is 540
                        // - 107 = 433 and top is 300 + 960 - 107 = 1153.
                        iconParams.leftMargin = window.width() / 2 - v.getWidth() / 2;
                        iconParams.topMargin = sv.getScrollY() + (window.height() / 2) - (v.getHeight() / 2);
                        v.setLayoutParams(iconParams);
                        // Hooks the drag listeners onto the sticker just placed; the position is
                        // stored only when savePage runs.
                        setupStickerDrag(activity, stIconVIews);
                    }
                }
            });
            allIconsLayout.addView(stIconVIews);
            X++;
            // Wraps to the next row after four icons, matching the column count set on the grid.
            if (X > 3) {
                X = 0;
                Y++;
            }
            pos++;
        }
        allIconsLayout.setVerticalScrollBarEnabled(true);
        allIconsLayout.computeScroll();
        // Shown only after all 32 icons are in place.
        b.show();
    }

    /**
     * Флаг начала перетаскивания объекта
     */
    private static boolean dragging;
    /**
     * Смещение объекта во время перетаскивания
     */
    private static int dragOffsetX, dragOffsetY;

    /**
     * Настройка перетаскивания объекта на экране
     *
     * @param activity Основное окно
     * @param sticker  Вьюер для перемещения
     */
    public static void setupStickerDrag(final Activity activity, final ImageView sticker) {
        // A one-element array lets both anonymous listeners share and reassign the dragged view,
        // since captured locals must be final.
        final View[] dragItem = new View[1];
        ScrollView sv = activity.findViewById(R.id.screen);
        // Replaces the scroll view's touch listener on each call. While a drag is active this
        // listener receives the moves, so the sticker keeps following a finger that slides off it,
        // and the events are consumed so the page does not scroll.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used so the margin arithmetic does not depend on
                // which view receives the event.
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();
                if (dragging) {
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) dragItem[0].getLayoutParams();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_UP:
                            // Letting go with a negative left margin, that is past the left edge,
                            // removes the sticker from the layout; savePage then no longer stores
                            // it.
                            if (lParams.leftMargin < 0) {
                                ((RelativeLayout) dragItem[0].getParent()).removeView(dragItem[0]);
                                dragItem[0] = null;
                            }
                            dragging = false;
                            dragItem[0] = null;
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // New margin is finger position minus the offset taken at touch-down,
                            // so the grabbed point stays under the finger: margin 100 with
                            // touch-down at X 160 gives offset 60, and a move to X 300 gives
                            // margin 240.
                            lParams.leftMargin = X - dragOffsetX;
                            lParams.topMargin = Y - dragOffsetY;
                            lParams.rightMargin = 0;
                            lParams.bottomMargin = 0;
                            dragItem[0].setLayoutParams(lParams);
                            break;
                    }
                    return true;
                }
                // When no drag is active the event is not consumed and the scroll view scrolls
                // normally.
                return false;
            }
        });
        sticker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();
                RelativeLayout.LayoutParams lParams = null;
                if (dragItem[0] != null)
                    lParams = (RelativeLayout.LayoutParams) dragItem[0].getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch-down starts a drag: it records the view and the gap between the
                        // finger and its current top-left margins, and sets the shared dragging
                        // flag for the scroll view listener.
                        dragItem[0] = v;
                        lParams = (RelativeLayout.LayoutParams) dragItem[0].getLayoutParams();
                        dragOffsetX = X - lParams.leftMargin;
                        dragOffsetY = Y - lParams.topMargin;
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Same removal rule as the scroll view listener: released past the left
                        // edge means delete.
                        if (lParams != null && lParams.leftMargin < 0) {
                            ((RelativeLayout) dragItem[0].getParent()).removeView(dragItem[0]);
                            dragItem[0] = null;
                            dragging = false;
                            return true;
                        }
                        dragging = false;
                        dragItem[0] = null;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Move events before any touch-down on this sticker have no layout params
                        // and are ignored.
                        if (lParams != null) {
                            lParams.leftMargin = X - dragOffsetX;
                            lParams.topMargin = Y - dragOffsetY;
                            lParams.rightMargin = 0;
                            lParams.bottomMargin = 0;
                            dragItem[0].setLayoutParams(lParams);
                        }
                        break;
                }
                ((RelativeLayout) sticker.getParent()).invalidate();
                // Every event on a sticker is consumed so it never reaches the scroll view as a
                // scroll gesture.
                return true;
            }

        });
    }

    /**
     * Перечень заголовков листов дневника
     */
    public static String[] pageTitles;

    /**
     * Загрузка локализованных заголовков листов
     *
     * @param ctx Контекст загрузки ресурсов
     */
    public static void loadPageTitles(Context ctx) {
        // Index i holds the title of page i + 1, 29 titles in all, taken from the resources of the
        // given context.
        pageTitles = new String[]{
                ctx.getString(R.string.title_activity_page_1),
                ctx.getString(R.string.title_activity_page_2),
                ctx.getString(R.string.title_activity_page_3),
                ctx.getString(R.string.title_activity_page_4),
                ctx.getString(R.string.title_activity_page_5),
                ctx.getString(R.string.title_activity_page_6),
                ctx.getString(R.string.title_activity_page_7),
                ctx.getString(R.string.title_activity_page_8),
                ctx.getString(R.string.title_activity_page_9),
                ctx.getString(R.string.title_activity_page_10),
                ctx.getString(R.string.title_activity_page_11),
                ctx.getString(R.string.title_activity_page_12),
                ctx.getString(R.string.title_activity_page_13),
                ctx.getString(R.string.title_activity_page_14),
                ctx.getString(R.string.title_activity_page_15),
                ctx.getString(R.string.title_activity_page_16),
                ctx.getString(R.string.title_activity_page_17),
                ctx.getString(R.string.title_activity_page_18),
                ctx.getString(R.string.title_activity_page_19),
                ctx.getString(R.string.title_activity_page_20),
                ctx.getString(R.string.title_activity_page_21),
                ctx.getString(R.string.title_activity_page_22),
                ctx.getString(R.string.title_activity_page_23),
                ctx.getString(R.string.title_activity_page_24),
                ctx.getString(R.string.title_activity_page_25),
                ctx.getString(R.string.title_activity_page_26),
                ctx.getString(R.string.title_activity_page_27),
                ctx.getString(R.string.title_activity_page_28),
                ctx.getString(R.string.title_activity_page_29)
        };
    }

    /**
     * Синхронизированное открытие базы данных
     *
     * @param ctx Контекст загрузки ресурсов
     * @param activity Основное окно
     */
    public static synchronized void openDatabase(Context ctx, Activity activity) {
        // Synchronized because the database and file fields are shared statics that several
        // screens may try to open.
        databaseFile = ctx.getDatabasePath(VariableStorage.DB_FILE_NAME);
        // A missing database file starts the Backup screen unless the user has declined it. The
        // new-task flag is needed because the context may be the application context. The method
        // then returns without opening anything.
        if (!databaseFile.exists() && !backupDeclined) {
            Intent backup = new Intent(ctx, Backup.class);
            backup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(backup);
            if (activity != null)
                activity.finish();
            return;
        }
        try {
            // Every statement below uses IF NOT EXISTS, so calling this at each start keeps the
            // existing tables and data.
            database = ctx.openOrCreateDatabase(VariableStorage.DB_FILE_NAME, Context.MODE_PRIVATE, null);
            // One row per diary entry; create_date is what refreshCalendar filters and groups by,
            // and type is the page template.
            database.execSQL("CREATE TABLE IF NOT EXISTS pages( id INTEGER PRIMARY KEY AUTOINCREMENT, create_date DATE, type INTEGER )");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_page_type ON pages( type )");
            // Field values keyed by page id and eid, the view's resource entry name as used by
            // collectFieldsHiding.
            database.execSQL("CREATE TABLE IF NOT EXISTS fields( id INTEGER PRIMARY KEY AUTOINCREMENT, page_id INTEGER, eid VARCHAR, value VARCHAR )");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_field_page ON fields( page_id )");
            // Holds the colour written from Page_25.color during savePage; refreshCalendar takes
            // the largest colour per day.
            database.execSQL("CREATE TABLE IF NOT EXISTS page_colors( id INTEGER PRIMARY KEY AUTOINCREMENT, page_id INTEGER, color INTEGER )");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_color_page ON fields( page_id )");
            database.execSQL("CREATE TABLE IF NOT EXISTS templates( id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR )");
            database.execSQL("CREATE TABLE IF NOT EXISTS elements( id INTEGER PRIMARY KEY AUTOINCREMENT, template INTEGER, type INTEGER, name VARCHAR, value VARCHAR)");
            // Has no key; savePage keeps a single row per page and type by trying an update before
            // inserting.
            database.execSQL("CREATE TABLE IF NOT EXISTS page_bg( page_id INTEGER, type INTEGER, color INTEGER )");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_bg_page ON fields( page_id )");
            // Sticker rows are deleted and written again as a whole on each save.
            database.execSQL("CREATE TABLE IF NOT EXISTS stickers( page_id INTEGER, name VARCHAR, x INTEGER, y INTEGER)");
            database.execSQL("CREATE INDEX IF NOT EXISTS idx_stickers_page ON fields( page_id )");
        } catch (SQLiteCantOpenDatabaseException sqle) {
            Log.d("CD", "Old db delete is " + databaseFile.delete());
            Toast toast = Toast.makeText(ctx, R.string.db_broken, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            Intent backup = new Intent(ctx, Backup.class);
            backup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(backup);
            if (activity != null)
                activity.finish();
        }
    }

    /**
     * Подготовка и отправка изображения текущей страницы
     *
     * @param ctx    Контекст загрузки ресурсов
     * @param screen Вид на страницу
     */
    public static void shareScreen(Context ctx, View screen) {
        // The button row is hidden so it does not appear in the shared picture.
        screen.findViewById(R.id.btnLine).setVisibility(View.INVISIBLE);
        ScrollView sv = (ScrollView) screen;
        // The scroll view's single child is drawn at its full measured size, so content scrolled
        // out of view is also captured.
        RelativeLayout target = (RelativeLayout) sv.getChildAt(0);
        // The global background is set on the content so the image has the same colour as the
        // page.
        target.setBackgroundColor(backColor);
        Bitmap src = Bitmap.createBitmap(target.getMeasuredWidth(), target.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas dst = new Canvas(src);
        // Laid out at the origin so drawing onto the canvas starts at its top-left corner.
        target.layout(0, 0, target.getMeasuredWidth(), target.getMeasuredHeight());
        target.draw(dst);
        // Screenshots go in a hidden .Diary/screen folder on external storage; creating it is the
        // one failure that throws.
        File screenDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Diary", "screen");
        if (!screenDir.exists()) {
            if (!screenDir.mkdirs()) {
                throw new RuntimeException("No media storage found");
            }
        }
        // Random name from image10000 to image99999: Math.random() * 90000 + 10000 lies in [10000,
        // 100000) and the cast drops the fraction.
        String photoName = String.format(Locale.ENGLISH, "image%d.png", (int) (Math.random() * 90000.0 + 10000.0));
        try {
            if (!screenDir.mkdirs()) {
                FileOutputStream fos = new FileOutputStream(String.format("%s/%s", screenDir, photoName));
                src.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        final File savedImagePath = new File(screenDir, photoName);
        // A content URI from the support FileProvider; the authority string must equal the one
        // declared for the provider, or getUriForFile throws.
        Uri photoURI = android.support.v4.content.FileProvider.getUriForFile(ctx, ctx.getApplicationContext().getPackageName() + ".my.package.name.provider", savedImagePath);
        if (photoURI != null) {
            Intent pickAppIntent = new Intent();
            pickAppIntent.setAction(Intent.ACTION_SEND);
            // The read grant lets the receiving app open the file through the content URI.
            pickAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pickAppIntent.setDataAndType(photoURI, "image/*");
            pickAppIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            // The chooser lets the user pick the target app each time.
            ctx.startActivity(Intent.createChooser(pickAppIntent, ctx.getString(R.string.choose_app)));
        }
        ((Activity) ctx).finish();
    }

    /**
     * Сохранение текущей страницы в БД
     *
     * @param fields Полный список полей на листе
     * @param page   Номер листа
     * @param parent Основное окно
     */
    public static void savePage(Map<String, View> fields, int page, Activity parent) {
        // One ContentValues object serves every table and is cleared before each new use so keys
        // from one insert do not leak into the next.
        ContentValues values = new ContentValues();
        Boolean colorSaved = false;
        String pageId = String.valueOf(page);
        // All stickers of the page are dropped and rewritten from the current children, so removed
        // stickers vanish and moved ones keep their latest margins.
        database.delete("stickers", "page_id = ?", new String[]{pageId});
        RelativeLayout l = parent.findViewById(R.id.stickers);
        for (int i = 0; i < l.getChildCount(); i++) {
            View sticker = l.getChildAt(i);
            // Only tagged children are stickers; other children of the layout are not stored.
            if (sticker.getTag() != null) {
                values.put("page_id", pageId);
                values.put("name", (String) sticker.getTag());
                RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) sticker.getLayoutParams();
                values.put("x", iconParams.leftMargin);
                values.put("y", iconParams.topMargin);
                database.insert("stickers", null, values);
            }
        }
        values.clear();
        // The scroll view's background must be a ColorDrawable. A colour different from backColor
        // is updated or inserted as the type 1 row, and an equal colour deletes that row so the
        // page follows later global changes.
        int bgColor = ((ColorDrawable) parent.findViewById(R.id.screen).getBackground()).getColor();
        if (bgColor != backColor) {
            values.put("color", bgColor);
            // Update-then-insert: update returns the number of rows changed, and 0 means the page
            // has no row yet.
            if (database.update("page_bg", values, "page_id = ? AND type = 1", new String[]{pageId}) == 0) {
                values.put("page_id", pageId);
                values.put("type", 1);
                database.insert("page_bg", null, values);
            }
        } else {
            database.delete("page_bg", "page_id = ? AND type = 1", new String[]{pageId});
        }
        // Each field produces one string value; an empty value deletes the row at the end of the
        // loop.
        for (String entry : fields.keySet()) {
            String value = "";
            switch (fields.get(entry).getClass().getSimpleName()) {
                // A slider stores its progress. The first slider on a page also upserts
                // Page_25.color into page_colors; the colorSaved flag keeps this to once per save.
                case "SeekBar":
                    value = String.valueOf(((SeekBar) fields.get(entry)).getProgress());
                    if (!colorSaved) {
                        values.clear();
                        values.put("color", Page_25.color);
                        if (database.update("page_colors", values, "page_id = ?", new String[]{pageId}) == 0) {
                            values.put("page_id", pageId);
                            database.insert("page_colors", null, values);
                        }
                        colorSaved = true;
                    }
                    values.clear();
                    break;
                case "EditText":
                case "CustomEdit":
                    values.clear();
                    value = ((EditText) fields.get(entry)).getText().toString();
                    break;
                case "TextView":
                case "CustomText":
                    values.clear();
                    value = ((TextView) fields.get(entry)).getText().toString();
                    break;
                case "CheckBox":
                case "CustomCheck":
                    values.clear();
                    // Unchecked becomes the empty string, so its row is deleted rather than
                    // stored.
                    value = ((CheckBox) fields.get(entry)).isChecked() ? "1" : "";
                    break;
                // Image fields take the bitmap from the static holder of the page type in
                // currentPage and store its page id as the value, which loadPageFields turns back
                // into photoDir/<id>.jpg.
                case "ImageView":
                case "DrawView":
                    values.clear();
                    switch (currentPage) {
                        case 12:
                            try {
                                if (Page_12.bmPhoto != null) {
                                    // The JPEG is rewritten only after an edit; an unchanged photo
                                    // keeps its file and only the field row is refreshed.
                                    if (Page_12.bChanged) {
                                        FileOutputStream fos = new FileOutputStream(photoDir + "/" + pageId + ".jpg");
                                        Page_12.bmPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    value = pageId;
                                } else {
                                    // With no photo the empty value deletes the field row.
                                    value = "";
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On a write error the field is skipped completely, so its
                                // existing database row is left as it was.
                                continue;
                            }
                            break;
                        case 14:
                            try {
                                // Drawing page: its bitmap lives on Page_14.drawView and uses that
                                // view's own change flag.
                                if (Page_14.drawView.bmDraw != null) {
                                    if (Page_14.drawView.bChanged) {
                                        FileOutputStream fos = new FileOutputStream(photoDir + "/" + pageId + ".jpg");
                                        Page_14.drawView.bmDraw.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    value = pageId;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                            break;
                        case 19:
                            try {
                                if (Page_19.bmPhoto != null) {
                                    if (Page_19.bChanged) {
                                        FileOutputStream fos = new FileOutputStream(photoDir + "/" + pageId + ".jpg");
                                        Page_19.bmPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    value = pageId;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                            break;
                        case 24:
                            try {
                                if (Page_24.bmPhoto != null) {
                                    if (Page_24.bChanged) {
                                        FileOutputStream fos = new FileOutputStream(photoDir + "/" + pageId + ".jpg");
                                        Page_24.bmPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    value = pageId;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                            break;
                        case 26:
                            try {
                                if (Page_26.bmPhoto != null) {
                                    if (Page_26.bChanged) {
                                        FileOutputStream fos = new FileOutputStream(photoDir + "/" + pageId + ".jpg");
                                        Page_26.bmPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    value = pageId;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                            break;
                        case 27:
                            try {
                                if (Page_27.bmPhoto != null) {
                                    if (Page_27.bChanged) {
                                        FileOutputStream fos = new FileOutputStream(photoDir + "/" + pageId + ".jpg");
                                        Page_27.bmPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    value = pageId;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                            break;
                    }
                    break;
            }
            // Non-empty values are updated or inserted by page id and eid; empty ones delete the
            // row, so blank text and unchecked boxes leave nothing stored.
            if (!value.isEmpty()) {
                values.put("value", value);
                if (database.update("fields", values, "page_id = ? AND eid = ?", new String[]{pageId, entry}) == 0) {
                    values.put("page_id", pageId);
                    values.put("eid", entry);
                    database.insert("fields", null, values);
                }
            } else {
                database.delete("fields", "page_id = ? AND eid = ?", new String[]{pageId, entry});
            }
        }
        ListPage.bBack = false;
        // Saving ends the page screen.
        parent.finish();
    }

    /**
     * wrapper-метод сбора полей вводи для текущей страницы
     *
     * @param fields Полный список полей на листе
     * @param group  Основная группа виджетов
     * @see Main#collectFieldsHiding(Map, ViewGroup, boolean)
     */
    public static void collectFields(Map<String, View> fields, ViewGroup group) {
        // Same walk as collectFieldsHiding with buttons left visible.
        collectFieldsHiding(fields, group, false);
    }

    /**
     * Сбор полей вводи для текущей страницы
     *
     * @param fields Полный список полей на листе
     * @param group  Основная группа виджетов
     * @param hide   Скрывать ли кнопки
     * @see Main#collectFields(Map, ViewGroup)
     */
    public static void collectFieldsHiding(Map<String, View> fields, ViewGroup group, boolean hide) {
        // Walks the view tree depth-first and dispatches on the exact simple class name;
        // containers other than TableRow, RelativeLayout and LinearLayout are not searched.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            switch (v.getClass().getSimpleName()) {
                case "Button":
                case "CustomButton":
                    if (hide) {
                        // With hide set, buttons are removed from the layout rather than just made
                        // invisible.
                        v.setVisibility(View.GONE);
                    }
                    break;
                case "EditText":
                case "CustomEdit":
                case "SeekBar":
                case "CheckBox":
                case "CustomCheck":
                case "ImageView":
                case "DrawView":
                    // Views without an id are skipped because the key is the resource entry name,
                    // which becomes the eid in the fields table; two views with the same entry
                    // name keep only the last one found.
                    if (v.getId() != View.NO_ID)
                        fields.put(group.getResources().getResourceEntryName(v.getId()), v);
                    break;
                case "TableRow":
                case "RelativeLayout":
                case "LinearLayout":
                    // Nested layouts are searched with the same hide flag.
                    collectFieldsHiding(fields, (ViewGroup) v, hide);
                    break;
            }
        }
    }

    /**
     * Отображение полей ввода и включение перетаскивания наклеек
     *
     * @param fields      Полный список полей на листе
     * @param linkedViews Полный список связанных представлений
     * @param parent      Основное окно
     */
    public static void showFieldViews(Map<String, View> fields, Map<View, View> linkedViews, Activity parent) {
        // Reverses the read-only mode set by loadPageFields: editors reappear and their text twins
        // are hidden, sliders reappear and check boxes and drawings become clickable again.
        for (View v : fields.values()) {
            switch (v.getClass().getSimpleName()) {
                case "EditText":
                case "CustomEdit":
                    v.setVisibility(View.VISIBLE);
                    // The twin exists only if loadPageFields found stored rows; a page that never
                    // had data has no entry here.
                    if (linkedViews.containsKey(v)) {
                        linkedViews.get(v).setVisibility(View.GONE);
                    }
                    break;
                case "SeekBar":
                    v.setVisibility(View.VISIBLE);
                    break;
                case "CheckBox":
                case "CustomCheck":
                case "DrawView":
                    v.setClickable(true);
                    break;
            }
        }
        // Every tagged sticker gets drag listeners, so stickers can be moved only in edit mode.
        RelativeLayout sl = parent.findViewById(R.id.stickers);
        for (int i = 0; i < sl.getChildCount(); i++) {
            View sticker = sl.getChildAt(i);
            if (sticker.getTag() != null)
                setupStickerDrag(parent, (ImageView) sticker);
        }
    }

    /**
     * Изменение цвета фона представления
     *
     * @param ctx           Контекст загрузки ресурсов
     * @param toBeColorized Объект смены текущего цвета фона
     */
    public static void pickBackgroundColor(Context ctx, final View toBeColorized) {
        // The view's background must be a ColorDrawable; its colour is the picker's starting
        // colour.
        int oldColor = ((ColorDrawable) toBeColorized.getBackground()).getColor();
        yuku.ambilwarna.AmbilWarnaDialog aw = new yuku.ambilwarna.AmbilWarnaDialog(ctx, oldColor, new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog ambilWarnaDialog) {
            }

            @Override
            public void onOk(yuku.ambilwarna.AmbilWarnaDialog ambilWarnaDialog, int color) {
                // Only OK applies the colour; cancel leaves the background as it was. The colour
                // is persisted later by savePage comparing it with backColor.
                toBeColorized.setBackgroundColor(color);
            }
        });
        aw.show();
    }

    /**
     * Закрытие текущей страницы дневника
     *
     * @param fields Полный список полей на листе
     * @param page   Номер листа
     * @param parent Основное окно
     */
    public static void closePage(Map<String, View> fields, int page, Activity parent) {
        // A page counts as empty only if its background is the global colour and no field holds
        // content; the first filled field found ends the search.
        boolean empty = true;
        if (((ColorDrawable) parent.findViewById(R.id.screen).getBackground()).getColor() != backColor)
            empty = false;
        if (empty) {
            for (String entry : fields.keySet()) {
                String value = "";
                switch (fields.get(entry).getClass().getSimpleName()) {
                    case "SeekBar":
                        // Any slider moved above 0 counts as content.
                        if (((SeekBar) fields.get(entry)).getProgress() > 0)
                            empty = false;
                        break;
                    case "EditText":
                    case "CustomEdit":
                        value = ((EditText) fields.get(entry)).getText().toString();
                        if (!value.equals(""))
                            empty = false;
                        break;
                    case "TextView":
                    case "CustomText":
                        // Plain text views never count as content.
                        break;
                    case "CheckBox":
                    case "CustomCheck":
                        value = ((CheckBox) fields.get(entry)).isChecked() ? "1" : "";
                        if (!value.equals(""))
                            empty = false;
                        break;
                    case "ImageView":
                    case "DrawView":
                        // Image content is judged from the static holder of the page type in
                        // currentPage; the drawing page uses its own empty flag.
                        if (currentPage == 12 && Page_12.bmPhoto != null)
                            empty = false;
                        else if (currentPage == 14 && !Page_14.drawView.bIsEmpty)
                            empty = false;
                        else if (currentPage == 19 && Page_19.bmPhoto != null)
                            empty = false;
                        else if (currentPage == 24 && Page_24.bmPhoto != null)
                            empty = false;
                        else if (currentPage == 26 && Page_26.bmPhoto != null)
                            empty = false;
                        else if (currentPage == 27 && Page_27.bmPhoto != null)
                            empty = false;
                        break;
                }
                // Достаточно первого заполненного поля
                if (!empty)
                    break;
            }
        }
        // An empty page loses its pages row, so it no longer counts in the calendar.
        if (empty)
            database.delete("pages", "id = ?", new String[]{String.valueOf(page)});
        else if (autoSaveEnabled) {
            // With autosave on, a page with content is saved, and the screen that launched it is
            // closed as well.
            savePage(fields, page, parent);
            ListPage.bBack = false;
            if (parent.getParent() != null)
                parent.getParent().finish();
            parent.finish();
        }
        // Every path ends here, leaving ListPage.bBack true and finishing the page; when autosave
        // is off, a page with content closes without being saved.
        ListPage.bBack = true;
        parent.finish();
    }

    /**
     * Выполнение запроса разрешений на доступ к внешнему хранилищу и камере
     *
     * @param activity Основное окно
     * @return true, если все разрешения уже выданы
     */
    public static boolean requestStoragePermissions(Activity activity) {
        // Runtime permissions exist only from API 23. Below that the manifest grants apply and the
        // folder is created at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permissions are asked one at a time: write storage, then read storage, then camera.
            // Each request returns false, and onRequestPermissionsResult calls back in after a
            // grant to ask for the next.
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_MEDIA);
                return false;
            } else if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_MEDIA);
                return false;
            } else if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_MEDIA);
                return false;
            }
        }
        // Reached only when all three are granted or the platform has no runtime permissions; only
        // then is photoDir set.
        createPhotoDir();
        return true;
    }

    /**
     * Создание {@code photoDir}
     */
    private static void createPhotoDir() {
        // Photos live in the hidden .Diary/photos folder of external storage, the folder
        // loadPageFields and savePage build JPEG paths from.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Diary";
        photoDir = new File(root + "/photos");
        if (!photoDir.exists())
            Log.d("CD", "Media dir created " + photoDir.mkdirs());
    }

    /**
     * Базовая инициализация текущей задачи
     */
    private void initialize() {
        final Context appContext = getApplicationContext();
        // The same preference file is used by autoSave and hide.
        final SharedPreferences prefs = getSharedPreferences("com.galvalor.mycreativediary", Context.MODE_PRIVATE);
        locale = prefs.getString("locale", "default");
        // A stored locale code other than "default" replaces the process default and the base
        // resources configuration, so the title strings loaded below follow it.
        if (!locale.equals("default")) {
            Locale myLocale = new Locale(locale);
            Locale.setDefault(myLocale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            config.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        // Passing this activity lets openDatabase finish it when it has to switch to the Backup
        // screen.
        openDatabase(appContext, this);
        startService(new Intent(appContext, AlarmService.class));
        loadPageTitles(appContext);
        // Проверка наличия подписки
        subscribed = prefs.getBoolean(getString(R.string.sid), true);
        // Background check of owned subscriptions. It waits for the billing binding, asks for
        // "subs" items, and marks the user subscribed and unbinds if any of the nine SKUs is
        // owned. A billing error sets subscribed to false, and the outcome is cached.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls every 5 ms until onServiceConnected sets the field.
                    while (billingService == null) {
                        Thread.sleep(5);
                    }
                    Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "subs", null);
                    if (ownedItems != null) {
                        List<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        if (ownedSkus != null) {
                            // When none of the nine SKUs is owned, subscribed keeps its cached
                            // value.
                            if (ownedSkus.contains(getString(R.string.sku1)) || ownedSkus.contains(getString(R.string.sku2))
                                    || ownedSkus.contains(getString(R.string.sku3))
                                    || ownedSkus.contains(getString(R.string.sku4))
                                    || ownedSkus.contains(getString(R.string.sku5))
                                    || ownedSkus.contains(getString(R.string.sku6))
                                    || ownedSkus.contains(getString(R.string.sku7))
                                    || ownedSkus.contains(getString(R.string.sku8))
                                    || ownedSkus.contains(getString(R.string.sku9))) {
                                subscribed = true;
                                unbindService(billingConnection);
                            }
                        }
                    }
                } catch (IllegalArgumentException | NullPointerException | RemoteException | InterruptedException ie) {
                    subscribed = false;
                }
                // apply() writes the flag in the background, so the next start reads this result.
                prefs.edit().putBoolean(getString(R.string.sid), subscribed).apply();
            }
        });
        t.start();

        fontFace = prefs.getInt("FontFace", 1);
        fontSize = prefs.getFloat("FontSize", 1);
        autoSaveEnabled = prefs.getBoolean("Autosave", true);
        backColor = prefs.getInt("BackColor", Color.WHITE);
        textColor = prefs.getInt("TextColor", 0xff606060);
        freeColor = prefs.getInt("FreeColor", 0xaaffbbbb);
        workColor = prefs.getInt("WorkColor", 0xaabbffff);
        todayColor = prefs.getInt("TodayColor", Color.BLUE);

        // All fonts load in one try, so the first missing asset leaves it and every font after it
        // null.
        try {
            caveatFont = Typeface.createFromAsset(appContext.getAssets(), "Caveat.ttf");
            comfortaaFont = Typeface.createFromAsset(appContext.getAssets(), "Comfortaa.ttf");
            lobsterFont = Typeface.createFromAsset(appContext.getAssets(), "Lobster.ttf");
            pacificoFont = Typeface.createFromAsset(appContext.getAssets(), "Pacifico.ttf");
            pangolinFont = Typeface.createFromAsset(appContext.getAssets(), "Pangolin.ttf");
            brushScriptFont = Typeface.createFromAsset(appContext.getAssets(), "ko/BrushScript.ttf");
            gothicFont = Typeface.createFromAsset(appContext.getAssets(), "ko/Gothic.ttf");
            gothicCodingFont = Typeface.createFromAsset(appContext.getAssets(), "ko/GothicCoding.ttf");
            myeongjoFont = Typeface.createFromAsset(appContext.getAssets(), "ko/Myeongjo.ttf");
            penScriptFont = Typeface.createFromAsset(appContext.getAssets(), "ko/PenScript.ttf");
        } catch (Exception e) {
            Log.e("CD", "Could not get typeface: " + e.getMessage());
        }

        // A non-empty stored password sends the user to the Password screen unless the intent
        // carries first set to false. finish() does not stop this method, so the calendar is still
        // set up below.
        if ((getIntent().getExtras() == null || getIntent().getExtras().getBoolean("first", true)) && !prefs.getString("pass", "").equals("")) {
            startActivity(new Intent(appContext, Password.class));
            finish();
        }
        setContentView(R.layout.activity_calendar);
        findViewById(R.id.screen).setBackgroundColor(backColor);
        calendarGrid = findViewById(R.id.calendar);
        // The activity's own onTouch and onItemClick handle swipes and day taps on the grid.
        calendarGrid.setOnTouchListener(this);
        calendarGrid.setOnItemClickListener(this);
        // The help overlay stays until hide() stores FirstStart as false.
        if (prefs.getBoolean("FirstStart", true)) {
            findViewById(R.id.howto).setVisibility(View.VISIBLE);
        }
        if (!subscribed) {
            Long todayTime = new Date().getTime();
            // The banner shows for unsubscribed users only while the current time lies between the
            // two fixed epoch-millisecond bounds.
            if (todayTime > 1482613200000L && todayTime < 1483822800000L)
                findViewById(R.id.banner).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Перезагрузка календаря для текущего месяца
     */
    private void refreshCalendar() {
        Calendar cal = Calendar.getInstance();
        // Month names come from the app's strings, while the other date symbols come from the
        // Russian locale.
        DateFormatSymbols symbols = new DateFormatSymbols(new Locale("ru"));
        symbols.setMonths(new String[]{
                getString(R.string.jan),
                getString(R.string.feb),
                getString(R.string.mar),
                getString(R.string.apr),
                getString(R.string.may),
                getString(R.string.jun),
                getString(R.string.jul),
                getString(R.string.aug),
                getString(R.string.sep),
                getString(R.string.oct),
                getString(R.string.nov),
                getString(R.string.dec)
        });
        SimpleDateFormat shortCap = new SimpleDateFormat("MMMM yyyy", symbols);
        ((TextView) findViewById(R.id.date_title)).setText(shortCap.format(currentMonth));
        SimpleDateFormat mdf = new SimpleDateFormat("dd");
        // Finds the last day by moving one month ahead, going to day 1 and stepping back a day:
        // from any day in February of a leap year this gives the 29th, so daysInMonth is "29".
        cal.setTime(currentMonth);
        cal.add(Calendar.MONTH, 1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        lastDayOfMonth = cal.getTime();
        String daysInMonth = mdf.format(lastDayOfMonth);
        // One slot per day of the month; days without pages stay null.
        String[] pages = new String[Integer.parseInt(daysInMonth)];
        String[] colors = new String[Integer.parseInt(daysInMonth)];
        // Range bounds are strings for the month. Day 00 sorts before every real day, and the end
        // uses the last day at 23:59:59; refreshCalendar leaves them in statics for showFeed.
        rangeStart = monthFormat.format(currentMonth) + "-00 00:00:00";
        rangeEnd = monthFormat.format(currentMonth) + "-" + daysInMonth + " 23:59:59";
        // One row per day holding pages: the day as two digits, the page count, and the largest
        // colour among those pages.
        Cursor pagesData = database.rawQuery("SELECT strftime('%d', p.create_date) as day, count(*) as cnt, max(c.color) as color " +
                        "FROM pages p LEFT JOIN page_colors c ON c.page_id = p.id " +
                        "WHERE create_date BETWEEN ? AND ? GROUP BY strftime('%d', create_date)",
                new String[]{rangeStart, rangeEnd});
        if (pagesData.moveToFirst()) {
            do {
                int day = Integer.parseInt(pagesData.getString(0));
                // Day "05" goes to index 4.
                pages[day - 1] = String.valueOf(pagesData.getInt(1));
                colors[day - 1] = String.valueOf(pagesData.getInt(2));
            } while (pagesData.moveToNext());
        }
        pagesData.close();
        // The adapter gets the count and colour arrays plus the month; the grid is rebuilt on each
        // refresh.
        DayAdapter adapter = new DayAdapter(this, pages, colors, currentMonth);
        calendarGrid.setAdapter(adapter);
    }

    /**
     * Переключение признака автосохранения при закрытии листов
     *
     * @param item Выбранный пункт меню
     */
    public void autoSave(MenuItem item) {
        SharedPreferences prefs = getSharedPreferences("com.galvalor.mycreativediary", Context.MODE_PRIVATE);
        // The new state is the opposite of the menu item's check mark, which onCreatePanelMenu
        // keeps in sync; it is stored under "Autosave".
        autoSaveEnabled = !item.isChecked();
        item.setChecked(autoSaveEnabled);
        prefs.edit().putBoolean("Autosave", autoSaveEnabled).apply();
    }

    /**
     * Переход на окно создания резервной копии данных
     *
     * @param item Выбранный пункт меню
     */
    public void backup(MenuItem item) {
        startActivity(new Intent(getApplicationContext(), Backup.class));
    }

    /**
     * Переход на окно покупки подписки
     *
     * @param item Выбранный пункт меню
     */
    public void buySubscribe(MenuItem item) {
        startActivity(new Intent(getApplicationContext(), Subscribe.class));
    }

    /**
     * Переход к выбору цвета фона
     *
     * @param item Выбранный пункт меню
     */
    public void colorSet(MenuItem item) {
        startActivity(new Intent(getApplicationContext(), BackColor.class));
    }

    /**
     * Переход к выбору типа и размера шрифта
     *
     * @param item Выбранный пункт меню
     */
    public void fontSet(MenuItem item) {
        startActivity(new Intent(getApplicationContext(), FontScreen.class));
    }

    /**
     * Скрытие экрана-подсказки
     *
     * @param v Область экрана-подсказки, прикоснувшись к которой пользователь скрывает подсказку
     */
    public void hide(View v) {
        SharedPreferences prefs = getSharedPreferences("com.galvalor.mycreativediary", Context.MODE_PRIVATE);
        // Storing FirstStart as false keeps the help overlay hidden on later starts.
        prefs.edit().putBoolean("FirstStart", false).apply();
        v.setVisibility(View.GONE);
    }

    /**
     * Переход к выбору языковой локали
     *
     * @param item Выбранный пункт меню
     */
    public void langSet(MenuItem item) {
        startActivity(new Intent(getApplicationContext(), Locales.class));
    }

    /**
     * Переход в календаре на следующий месяц
     *
     * @param v Элемент-источник перехода
     */
    public void next(View v) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentMonth);
        cal.add(Calendar.MONTH, 1);
        currentMonth = cal.getTime();
        // Marks a forward move so onAnimationEnd brings the new month in from the right.
        movingBack = false;
        // Slides the grid from where the finger left it to past the left edge: width 1000 and
        // slideOffset -200 animate from -200 to -1020 over 200 ms. The month field is already
        // changed, and onAnimationEnd reloads the data.
        slideAnimation = new TranslateAnimation(slideOffset, (calendarGrid.getWidth() + 20) * -1, 0, 0);
        slideAnimation.setStartOffset(0);
        slideAnimation.setDuration(200);
        slideAnimation.setFillAfter(true);
        slideAnimation.setAnimationListener(this);
        calendarGrid.startAnimation(slideAnimation);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The month field was changed before the slide-out, so the refresh here loads the new
        // month while the grid is off screen.
        refreshCalendar();
        if (movingBack) {
            // Backward moves bring the new month in from the left and forward ones from the right,
            // over 400 ms; this second animation has no listener, so it does not trigger another
            // refresh.
            slideAnimation = new TranslateAnimation(-calendarGrid.getWidth(), 0, 0, 0);
            slideAnimation.setStartOffset(0);
            slideAnimation.setDuration(400);
            slideAnimation.setFillAfter(true);
        } else {
            slideAnimation = new TranslateAnimation(calendarGrid.getWidth(), 0, 0, 0);
            slideAnimation.setStartOffset(0);
            slideAnimation.setDuration(400);
            slideAnimation.setFillAfter(true);
        }
        calendarGrid.startAnimation(slideAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds to the billing service in the com.android.vending package; the connection fills
        // billingService, which the thread started in initialize waits for.
        Intent getSKUs = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        getSKUs.setPackage("com.android.vending");
        bindService(getSKUs, billingConnection, Context.BIND_AUTO_CREATE);
        // The month is static, so a recreated activity in the same process keeps showing the month
        // the user last chose.
        if (currentMonth == null)
            currentMonth = new Date();
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calendar, menu);
        return true;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        super.onCreatePanelMenu(featureId, menu);
        // Item index 7 gets autosave's check state, which autoSave later reads to decide the new
        // value.
        menu.getItem(7).setChecked(autoSaveEnabled);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unbinding throws IllegalArgumentException when the subscription thread has already
            // unbound the service; that case is only logged.
            if (billingConnection != null) {
                unbindService(billingConnection);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Marks the page list as opened from the calendar.
        ListPage.bBack = true;
        Intent listIntent = new Intent(getApplicationContext(), ListPage.class);
        // Sends the tapped day as "yyyy-MM-dd", with the item id formatted as a two-digit day: id
        // 7 gives "-07".
        listIntent.putExtra("day", monthFormat.format(currentMonth) + "-" + String.format(Locale.ENGLISH, "%02d", id));
        startActivity(listIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The purchase entry shows only while subscribed is false.
        menu.findItem(R.id.purchase).setVisible(!subscribed);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_MEDIA: {
                // After a grant, the check runs again to request the next missing permission or
                // create photoDir; a denial ends the chain and photoDir is left unset.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermissions(this);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the calendar silences a ringtone that is still playing.
        if (ringtone != null && ringtone.isPlaying())
            ringtone.stop();
        // A refresh needs the database; it stays null when the Backup screen was started instead.
        if (database != null)
            refreshCalendar();
    }

    /**
     * Обработчик событий касания для перелистывания календаря
     *
     * @param view  Слушаемое событие
     * @param event Событие для перелистывания календаря
     * @return  Признак обработки события
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Records where the finger went down and does not consume the event, so the grid
                // can still report a tap on a day.
                touching = true;
                touchStartX = event.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
                // A zero-length animation that keeps its end state pins the grid at the finger's
                // offset, so the grid follows the finger.
                slideAnimation = new TranslateAnimation(event.getX() - touchStartX, event.getX() - touchStartX, 0, 0);
                slideAnimation.setStartOffset(0);
                slideAnimation.setDuration(0);
                slideAnimation.setFillAfter(true);
                calendarGrid.startAnimation(slideAnimation);
                break;
            case MotionEvent.ACTION_UP:
                // next() and previous() start their slide from this offset, so the grid continues
                // from where the finger left it.
                slideOffset = event.getX() - touchStartX; // данная строка обязательна для оследующего перелистывания
                // A swipe counts only beyond an eighth of the view width, 100 pixels on an
                // 800-pixel grid: leftward goes to the next month, rightward to the previous one.
                if (touchStartX - event.getX() > view.getWidth() / 8) {
                    next(view);
                } else if (event.getX() - touchStartX > view.getWidth() / 8) {
                    previous(view);
                } else {
                    // A shorter movement snaps the grid back over 100 ms, and the event is not
                    // consumed, so it can still act as a tap.
                    slideAnimation = new TranslateAnimation(event.getX() - touchStartX, 0, 0, 0);
                    slideAnimation.setStartOffset(0);
                    slideAnimation.setDuration(100);
                    slideAnimation.setFillAfter(true);
                    calendarGrid.startAnimation(slideAnimation);
                    touching = false;
                    return false;
                }
                break;
        }
        // Moves and completed swipes are consumed so the grid does not treat them as taps.
        return true;
    }

    /**
     * Переход к изменению пароля
     *
     * @param item Выбранный пункт меню
     */
    public void password(MenuItem item) {
        Intent setPassword = new Intent(getApplicationContext(), Password.class);
        // The set flag opens the Password screen for changing the password.
        setPassword.putExtra("set", true);
        startActivity(setPassword);
    }

    /**
     * Переход в календаре на предыдущий месяц
     *
     * @param v Элемент-источник перехода
     */
    public void previous(View v) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentMonth);
        cal.add(Calendar.MONTH, -1);
        currentMonth = cal.getTime();
        // Marks a backward move so onAnimationEnd brings the new month in from the left.
        movingBack = true;
        // Slides the grid from the current drag offset to 20 pixels past the right edge over 200
        // ms.
        slideAnimation = new TranslateAnimation(slideOffset, calendarGrid.getWidth() + 20, 0, 0);
        slideAnimation.setStartOffset(0);
        slideAnimation.setDuration(200);
        slideAnimation.setFillAfter(true);
        slideAnimation.setAnimationListener(this);
        calendarGrid.startAnimation(slideAnimation);
    }

    /**
     * Переход к окну покупки подписки
     *
     * @param v Элемент-источник перехода (баннер в дневнике)
     */
    public void sale(View v) {
        // Opens the same Subscribe screen as the buySubscribe menu handler.
        Intent s = new Intent(getApplicationContext(), Subscribe.class);
        startActivity(s);
    }

    /**
     * Переход к странице ленты записей дневника за текущий месяц
     *
     * @param item Выбранный пункт меню
     */
    public void showFeed(MenuItem item) {
        Intent l = new Intent(getApplicationContext(), FeedPage.class);
        // The feed gets the range last built by refreshCalendar, so it covers the month shown in
        // the calendar.
        l.putExtra("begin", rangeStart);
        l.putExtra("end", rangeEnd);
        startActivity(l);
    }

    /**
     * Переход к странице ленты заметок
     *
     * @param item Выбранный пункт меню
     */
    public void showIdeas(MenuItem item) {
        // Opens the ideas page with no extras.
        Intent i = new Intent(getApplicationContext(), IdeaPage.class);
        startActivity(i);
    }

    /**
     * Переход к странице типового списка записей
     *
     * @param item Выбранный пункт меню
     */
    public void showTypes(MenuItem item) {
        // Opens the types page with no extras.
        Intent l = new Intent(getApplicationContext(), TypesPage.class);
        startActivity(l);
    }
}
