/*
 * Loads, edits, saves and discards the content of one diary page kept in a SQLite database, and
 * also holds helpers for sharing a page as an image, stickers, background color, schema setup and
 * storage permissions. A page activity passes a map from element ids to its views. loadAllState
 * fills those views from the fields, stickers and page_bg tables and locks them read-only.
 * editClick unlocks them for editing. saveAllState writes them back, or testAllState deletes an
 * untouched page, and either one finishes the activity. State is shared through static fields of
 * VariableStorage (database handle, default background, current page number) and through the page
 * classes' photo bitmaps and bChanged flags. initStorage sets the photo directory that image paths
 * are built from.
 */
package com.galvalor.mycreativediary;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.galvalor.mycreativediary.customElements.CustomText;
import com.galvalor.mycreativediary.pageController.Page_12;
import com.galvalor.mycreativediary.pageController.Page_14;
import com.galvalor.mycreativediary.pageController.Page_19;
import com.galvalor.mycreativediary.pageController.Page_24;
import com.galvalor.mycreativediary.pageController.Page_25;
import com.galvalor.mycreativediary.pageController.Page_26;
import com.galvalor.mycreativediary.pageController.Page_27;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Class to manage utility functions for diary
 */

public class Utils {
    /**
     * Offsets between the raw touch point and the dragged sticker's left and top margins, taken on
     * ACTION_DOWN so the sticker keeps its grip point while it moves. A margin of 100 touched at
     * raw x 150 gives 50, and a move to raw x 300 then puts the margin at 250.
     */
    private static int _xDelta, _yDelta;
    /**
     * Set on ACTION_DOWN on a sticker and cleared on ACTION_UP. While it is true, the screen's
     * touch listener consumes events and moves touch[0] instead of letting the scroll view scroll.
     */
    private static boolean bInDrag;
    private static final View[] touch = new View[1];

    static void showAds(Activity activity) {
    }

    /**
     * Fills a page's views from the database and returns a map from each handled view to its
     * replacement. For an edit field that is the CustomText that displays the text; for the other
     * handled types it is null. The map is empty when the page has no field rows. modals maps an
     * element id (the eid column) to its view. A null view skips stickers and background but still
     * fills the fields.
     */
    public static Map<View, View> loadAllState(Map<String, View> modals, int page_id, View view, Activity activity) {
        Cursor cursor;

        // Connects only when no handle is open yet; every later query uses the shared
        // VariableStorage.dbDiary.
        if (VariableStorage.dbDiary == null) dbConnect(activity, null);
        cursor = VariableStorage.dbDiary.rawQuery("SELECT name, x, y FROM stickers WHERE page_id = ?", new String[]{String.valueOf(page_id)});
        if (view != null) {
            RelativeLayout rlStickers = view.findViewById(R.id.stickers);
            Rect rectgle = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
            // Sticker side is a fifth of the visible window width minus 5 px, the same formula
            // addSticker uses, so restored stickers match the picker size. A 1080 px wide frame
            // gives (1080 - 5) / 5 = 215.
            int iStickerSize = (rectgle.width() - 5) / 5;
            if (rlStickers != null && cursor.moveToFirst()) {
                do {
                    ImageView ibtn = new ImageView(activity);
                    // The stored name is a drawable resource name such as s07, resolved at run
                    // time by getIdentifier. The tag keeps the name so saveAllState can write it
                    // back and editClick can tell stickers from other children.
                    ibtn.setImageDrawable(activity.getResources().getDrawable(activity.getResources().getIdentifier(cursor.getString(0), "drawable", activity.getPackageName())));
                    ibtn.setTag(cursor.getString(0));
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                    params.width = iStickerSize;
                    params.height = iStickerSize;
                    // Stored x and y are the left and top margins inside the stickers layout,
                    // exactly as saveAllState writes them.
                    params.leftMargin = cursor.getInt(1);
                    params.topMargin = cursor.getInt(2);
                    params.bottomMargin = 0;
                    params.rightMargin = 0;
                    ibtn.setLayoutParams(params);

                    // Appending draws each sticker over the ones added before it, in the order the
                    // rows come back.
                    rlStickers.addView(ibtn, rlStickers.getChildCount());
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        // Only type 1 rows hold the page background. Without one the default color is shown, which
        // matches saveAllState deleting the row when the color equals the default.
        cursor = VariableStorage.dbDiary.rawQuery("SELECT color FROM page_bg WHERE page_id = ? AND type = 1", new String[]{String.valueOf(page_id)});
        if (view != null) {
            if (cursor.moveToFirst()) view.setBackgroundColor(cursor.getInt(0));
            else view.setBackgroundColor(VariableStorage.bgColor);
        }
        cursor.close();

        Map<View, View> replacements = new HashMap<>(modals.size());

        cursor = VariableStorage.dbDiary.rawQuery("SELECT eid, value FROM fields WHERE page_id = ?", new String[]{String.valueOf(page_id)});
        // Views switch to read-only mode only when the page has at least one stored field. A page
        // with no rows stays editable and returns an empty replacement map.
        if (cursor.moveToFirst()) {
            // First pass: lock every view by its class name. Names are compared as plain strings,
            // so a class with any other simple name falls through to default.
            for (View r : modals.values()) {
                View replacement = null;
                switch (r.getClass().getSimpleName()) {
                    case "CheckBox":
                    case "DrawView":
                    case "CustomCheck":
                        r.setClickable(false);
                        break;
                    case "SeekBar":
                        r.setVisibility(View.GONE);
                        break;
                    case "EditText":
                    case "CustomEdit":
                        // The edit field is hidden, and a CustomText with medium text size is
                        // inserted at its index with the same layout params, taking the field's
                        // place in the parent. The field stays in the tree so it can be edited
                        // later.
                        r.setVisibility(View.GONE);
                        ViewGroup parent = (ViewGroup) r.getParent();
                        CustomText nt = new CustomText(r.getContext());
                        nt.setTextSize(TypedValue.COMPLEX_UNIT_PX, r.getContext().getResources().getDimensionPixelSize(R.dimen.medium_text));
                        parent.addView(nt, parent.indexOfChild(r), r.getLayoutParams());
                        replacement = nt;
                        break;
                    case "CustomText":
                    case "TextView":
                    case "ImageView":
                        break;
                    default:
                        // Any other class is skipped and gets no entry in the replacement map.
                        continue;
                }
                // Types that need no replacement view are still added, with a null value.
                replacements.put(r, replacement);
            }
            // Second pass: each row's eid selects the view, and the value is applied according to
            // that view's type.
            do {
                try {
                    // An eid with no view in modals, or a failing cast, throws a RuntimeException
                    // that is caught below. That row is skipped and the remaining rows still load.
                    switch (modals.get(cursor.getString(0)).getClass().getSimpleName()) {
                        case "CheckBox":
                        case "CustomCheck":
                            ((CheckBox) modals.get(cursor.getString(0))).setChecked(cursor.getString(1).equals("1"));
                            break;
                        case "SeekBar":
                            // A stored progress that is not an integer falls back to 0 instead of
                            // dropping the row.
                            try {
                                ((SeekBar) modals.get(cursor.getString(0))).setProgress(Integer.parseInt(cursor.getString(1)));
                            } catch (NumberFormatException ne) {
                                ((SeekBar) modals.get(cursor.getString(0))).setProgress(0);
                            }
                            break;
                        // Both the hidden field and its CustomText replacement get the text: the
                        // field is what gets edited later, and the replacement is what the user
                        // sees now.
                        case "CustomEdit":
                        case "EditText":
                            ((EditText) modals.get(cursor.getString(0))).setText(cursor.getString(1));
                            ((CustomText) replacements.get(modals.get(cursor.getString(0)))).setText(cursor.getString(1));
                            break;
                        case "CustomText":
                        case "TextView":
                            ((TextView) modals.get(cursor.getString(0))).setText(cursor.getString(1));
                            break;
                        case "ImageView":
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                // The value is a file base name under the photo directory.
                                // saveAllState stores the page id, so page 7's photo is read from
                                // photos/7.jpg. decodeFile returns null for a missing or
                                // unreadable file.
                                Bitmap myBitmap = BitmapFactory.decodeFile(CalendarPage.mediaStorageDir + "/" + cursor.getString(1) + ".jpg", options);
                                ((ImageView) modals.get(cursor.getString(0))).setImageBitmap(myBitmap);
                                // Pages 12, 19, 24, 26 and 27 keep a working bitmap and an
                                // original as separate copies. bChanged is reset so that saving
                                // without edits skips rewriting the file.
                                switch (VariableStorage.iActualPage) {
                                    case 12:
                                        Page_12.bmPhoto = Bitmap.createBitmap(myBitmap);
                                        Page_12.bmPhotoOriginal = Bitmap.createBitmap(myBitmap);
                                        Page_12.bChanged = false;
                                        break;
                                    case 19:
                                        Page_19.bmPhoto = Bitmap.createBitmap(myBitmap);
                                        Page_19.bmPhotoOriginal = Bitmap.createBitmap(myBitmap);
                                        Page_19.bChanged = false;
                                        break;
                                    case 24:
                                        Page_24.bmPhoto = Bitmap.createBitmap(myBitmap);
                                        Page_24.bmPhotoOriginal = Bitmap.createBitmap(myBitmap);
                                        Page_24.bChanged = false;
                                        break;
                                    case 26:
                                        Page_26.bmPhoto = Bitmap.createBitmap(myBitmap);
                                        Page_26.bmPhotoOriginal = Bitmap.createBitmap(myBitmap);
                                        Page_26.bChanged = false;
                                        break;
                                    case 27:
                                        Page_27.bmPhoto = Bitmap.createBitmap(myBitmap);
                                        Page_27.bmPhotoOriginal = Bitmap.createBitmap(myBitmap);
                                        Page_27.bChanged = false;
                                        break;
                                }
                            } catch (OutOfMemoryError | NullPointerException oe) {
                                // Running out of memory while decoding, or a null bitmap reaching
                                // the page copies, is only logged, and loading goes on with the
                                // next row.
                                oe.printStackTrace();
                            }
                            break;
                        case "DrawView":
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                Bitmap myBitmap = BitmapFactory.decodeFile(CalendarPage.mediaStorageDir + "/" + cursor.getString(1) + ".jpg", options);
                                // A missing or undecodable file leaves the DrawView as it is.
                                if (myBitmap != null) {
                                    // Without a Page_14 drawing holder the bitmap goes straight to
                                    // the view. Otherwise a mutable ARGB_8888 copy becomes the
                                    // drawing surface, and bChanged is cleared so an unedited
                                    // drawing is not rewritten on save.
                                    if (Page_14.dwPhoto == null) {
                                        ((DrawView) modals.get(cursor.getString(0))).setImageBitmap(myBitmap);
                                    } else {
                                        Page_14.dwPhoto.bmDraw = myBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        Page_14.dwPhoto.bChanged = false;
                                        ((DrawView) modals.get(cursor.getString(0))).setImageBitmap(Page_14.dwPhoto.bmDraw);
                                    }
                                }
                            } catch (OutOfMemoryError oe) {
                                oe.printStackTrace();
                            }
                            break;
                    }
                } catch (RuntimeException re) {
                    re.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return replacements;
    }

    /**
     * Undoes loadAllState's read-only mode: it re-enables clicks, shows seek bars and edit fields,
     * and hides the CustomText replacements. Then it makes each tagged child of the stickers
     * layout draggable. An edit field with no replacement entry, as on a page without stored
     * fields, is simply shown.
     */
    public static void editClick(Map<String, View> modals, Map<View, View> replacements, Activity activity) {
        for (View r : modals.values()) {
            switch (r.getClass().getSimpleName()) {
                case "CheckBox":
                case "DrawView":
                case "CustomCheck":
                    r.setClickable(true);
                    break;
                case "SeekBar":
                    r.setVisibility(View.VISIBLE);
                    break;
                case "EditText":
                case "CustomEdit":
                    r.setVisibility(View.VISIBLE);
                    if (replacements.containsKey(r)) {
                        replacements.get(r).setVisibility(View.GONE);
                    }
                    break;
            }
        }

        RelativeLayout rlStickers = activity.findViewById(R.id.stickers);
        View sticker;
        // Only tagged children are treated as stickers; the tag is the drawable name set by
        // loadAllState or addSticker.
        for (int j = 0; j < rlStickers.getChildCount(); j++) {
            sticker = rlStickers.getChildAt(j);
            if (sticker.getTag() != null) {
                addStickEvent(activity, (ImageView) sticker);
            }
        }
    }

    /**
     * Writes the page's stickers, background and field values, then finishes the activity. It
     * needs an open dbDiary, the stickers and screen views in the activity, and a plain color
     * background on the screen view. Each field is upserted: an update by page_id and eid first,
     * and an insert only when no row matched. An empty value deletes the row instead.
     */
    public static void saveAllState(Map<String, View> modals, int page_id, Activity activity) {
        ContentValues cvValues = new ContentValues();
        Boolean bBgColor = false;
        String sPageID = String.valueOf(page_id);
        // Stickers are replaced wholesale: every row of the page is deleted first, then one row is
        // inserted per tagged child. Removed stickers vanish and none are stored twice.
        VariableStorage.dbDiary.delete("stickers", "page_id = ?", new String[]{sPageID});
        RelativeLayout rlStickers = activity.findViewById(R.id.stickers);
        for (int j = 0; j < rlStickers.getChildCount(); j++) {
            View sticker = rlStickers.getChildAt(j);
            if (sticker.getTag() != null) {
                // cvValues is reused, and each put overwrites the previous sticker's keys, so
                // every insert carries exactly page_id, name, x and y.
                cvValues.put("page_id", sPageID);
                cvValues.put("name", (String) sticker.getTag());
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sticker.getLayoutParams();
                cvValues.put("x", lp.leftMargin);
                cvValues.put("y", lp.topMargin);
                VariableStorage.dbDiary.insert("stickers", null, cvValues);
            }
        }
        // Cleared so sticker columns don't leak into the page_bg statements.
        cvValues.clear();

        Drawable dw = activity.findViewById(R.id.screen).getBackground();
        // The cast requires the screen background to be a ColorDrawable, as setBackgroundColor
        // produces in loadAllState and changeBgColor.
        int iColor = ((ColorDrawable) dw).getColor();
        // A non-default color is upserted. The default deletes the row, and loadAllState then
        // falls back to the default.
        if (iColor != VariableStorage.bgColor) {
            cvValues.put("color", iColor);
            // update returns the number of rows changed. 0 means there is no type 1 row yet, so
            // page_id and type are added and the row is inserted.
            if (VariableStorage.dbDiary.update("page_bg", cvValues, "page_id = ? AND type = 1", new String[]{sPageID}) == 0) {
                cvValues.put("page_id", sPageID);
                cvValues.put("type", 1);
                VariableStorage.dbDiary.insert("page_bg", null, cvValues);
            }
        } else {
            VariableStorage.dbDiary.delete("page_bg", "page_id = ? AND type = 1", new String[]{sPageID});
        }

        for (String key : modals.keySet()) {
            // An empty string makes the row get deleted below. An unchecked box, empty text, or an
            // image slot without a bitmap therefore leaves no row.
            String strValue = "";
            switch (modals.get(key).getClass().getSimpleName()) {
                case "CheckBox":
                case "CustomCheck":
                    cvValues.clear();
                    // Checked becomes "1"; unchecked becomes the empty string, which deletes the
                    // row.
                    strValue = ((CheckBox) modals.get(key)).isChecked() ? "1" : "";
                    break;
                case "SeekBar":
                    // Progress always gives a non-empty number, so a seek bar at 0 still stores
                    // "0".
                    strValue = String.valueOf(((SeekBar) modals.get(key)).getProgress());
                    // page_colors gets Page_25.dayColor once per save, on the first SeekBar met.
                    // The clears keep other rows' columns out of it, and color and page_id out
                    // of the fields row.
                    if (!bBgColor) {
                        cvValues.clear();
                        cvValues.put("color", Page_25.dayColor);
                        if (VariableStorage.dbDiary.update("page_colors", cvValues, "page_id = ?", new String[]{sPageID}) == 0) {
                            cvValues.put("page_id", sPageID);
                            VariableStorage.dbDiary.insert("page_colors", null, cvValues);
                        }
                        bBgColor = true;
                    }
                    cvValues.clear();
                    break;
                case "EditText":
                case "CustomEdit":
                    cvValues.clear();
                    strValue = ((EditText) modals.get(key)).getText().toString();
                    break;
                case "CustomText":
                case "TextView":
                    cvValues.clear();
                    strValue = ((TextView) modals.get(key)).getText().toString();
                    break;
                case "ImageView":
                case "DrawView":
                    cvValues.clear();
                    boolean bWasBitmap = false;
                    // The photo is always written to "<page_id>.jpg", and only when the page's
                    // bChanged flag is set. The stored value is the page id as long as a bitmap
                    // exists, even when the file wasn't rewritten. A failed write leaves the
                    // stored row as it was.
                    switch (VariableStorage.iActualPage) {
                        case 12:
                            try {
                                if (Page_12.bmPhoto != null) {
                                    if (Page_12.bChanged) {
                                        FileOutputStream fos = new FileOutputStream(CalendarPage.mediaStorageDir + "/" + page_id + ".jpg");
                                        Page_12.bmPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    bWasBitmap = true;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                            break;
                        case 14:
                            try {
                                // Page 14 reads its bitmap and bChanged flag from the
                                // Page_14.dwPhoto holder rather than from static fields of the
                                // page class.
                                if (Page_14.dwPhoto.bmDraw != null) {
                                    if (Page_14.dwPhoto.bChanged) {
                                        FileOutputStream fos = new FileOutputStream(CalendarPage.mediaStorageDir + "/" + page_id + ".jpg");
                                        Page_14.dwPhoto.bmDraw.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    bWasBitmap = true;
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
                                        FileOutputStream fos = new FileOutputStream(CalendarPage.mediaStorageDir + "/" + page_id + ".jpg");
                                        Page_19.bmPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    bWasBitmap = true;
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
                                        FileOutputStream fos = new FileOutputStream(CalendarPage.mediaStorageDir + "/" + page_id + ".jpg");
                                        Page_24.bmPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    bWasBitmap = true;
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
                                        FileOutputStream fos = new FileOutputStream(CalendarPage.mediaStorageDir + "/" + page_id + ".jpg");
                                        Page_26.bmPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    bWasBitmap = true;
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
                                        FileOutputStream fos = new FileOutputStream(CalendarPage.mediaStorageDir + "/" + page_id + ".jpg");
                                        Page_27.bmPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                    }
                                    bWasBitmap = true;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                continue;
                            }
                            break;
                    }
                    // The stored value is the page id, which loadAllState turns back into the file
                    // name. On any other current page number bWasBitmap stays false, so the row is
                    // deleted.
                    if (bWasBitmap) strValue = sPageID;
                    break;
            }
            // Key "note" with text "hi" on page 5 first runs an update of value to "hi" where
            // page_id is "5" and eid is "note". Only if no row matched are page_id and eid added
            // and a new row inserted.
            if (!strValue.isEmpty()) {
                cvValues.put("value", strValue);
                if (VariableStorage.dbDiary.update("fields", cvValues, "page_id = ? AND eid = ?", new String[]{sPageID, key}) == 0) {
                    cvValues.put("page_id", sPageID);
                    cvValues.put("eid", key);
                    VariableStorage.dbDiary.insert("fields", null, cvValues);
                }
            } else VariableStorage.dbDiary.delete("fields", "page_id = ? AND eid = ?", new String[]{sPageID, key});
        }

        // ListPage.bBack is cleared before the activity finishes; testAllState sets it to true on
        // its own exit.
        ListPage.bBack = false;
        activity.finish();
    }

    /**
     * Handles leaving the page. An untouched page, meaning default background and every checked
     * view empty, has its pages row deleted. Otherwise, with auto-save on, the page is saved and
     * the parent activity is finished too. Text views are not examined, and a custom background
     * alone keeps the page. The activity is finished in every case.
     */
    public static void testAllState(Map<String, View> modals, int page_id, Activity activity) {
        // true while the page still looks untouched, so it can be deleted
        Boolean bEmpty = false;
        Drawable dw = activity.findViewById(R.id.screen).getBackground();
        int iColor = ((ColorDrawable) dw).getColor();
        // A non-default background already counts as content, so bEmpty stays false and the views
        // are not examined.
        if (iColor == VariableStorage.bgColor) {
            bEmpty = true;
            for (String key : modals.keySet()) {
                switch (modals.get(key).getClass().getSimpleName()) {
                    case "CheckBox":
                    case "CustomCheck":
                        if (!(((CheckBox) modals.get(key)).isChecked() ? "1" : "").equals("")) bEmpty = false;
                        break;
                    case "SeekBar":
                        // A seek bar counts as content only above 0.
                        if (((SeekBar) modals.get(key)).getProgress() > 0) bEmpty = false;
                        break;
                    case "EditText":
                    case "CustomEdit":
                        if (!((EditText) modals.get(key)).getText().toString().equals(""))
                            bEmpty = false;
                        break;
                    case "ImageView":
                    case "DrawView":
                        // An image counts when the current page holds a bitmap; page 14 asks its
                        // drawing holder whether anything was drawn.
                        if ((VariableStorage.iActualPage == 12 && Page_12.bmPhoto != null) ||
                                (VariableStorage.iActualPage == 14 && !Page_14.dwPhoto.bIsEmpty) ||
                                (VariableStorage.iActualPage == 19 && Page_19.bmPhoto != null) ||
                                (VariableStorage.iActualPage == 24 && Page_24.bmPhoto != null) ||
                                (VariableStorage.iActualPage == 26 && Page_26.bmPhoto != null) ||
                                (VariableStorage.iActualPage == 27 && Page_27.bmPhoto != null))
                            bEmpty = false;
                        break;
                }
                // Stops at the first view that has content.
                if (!bEmpty) break;
            }
        }

        // Only the pages row is deleted here.
        if (bEmpty) VariableStorage.dbDiary.delete("pages", "id = ?", new String[]{String.valueOf(page_id)});
        else if (VariableStorage.bAutoSave) {
            // saveAllState already finishes this activity; the parent activity is finished as well
            // when there is one.
            saveAllState(modals, page_id, activity);
            ListPage.bBack = false;
            if (activity.getParent() != null) activity.getParent().finish();
            activity.finish();
        }

        ListPage.bBack = true;
        activity.finish();
    }

    /**
     * Renders the page to a PNG under .Diary/screen on external storage, offers it through a share
     * chooser, and then finishes the activity. view must be a ScrollView whose first child is a
     * RelativeLayout, and context must be an Activity, since both are cast.
     */
    public static void shareBitmapFromView(Context context, View view) {
        VariableStorage.sTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Share pressed")
                .build());
        // The button row is hidden so it is not drawn into the picture.
        view.findViewById(R.id.btnLine).setVisibility(View.GONE);
        RelativeLayout layout = (RelativeLayout) ((ScrollView) view).getChildAt(0);
        // The layout gets the default background color, which is drawn beneath the page content.
        layout.setBackgroundColor(VariableStorage.bgColor);
        // The bitmap uses the layout's measured size, so the whole scroll content is captured and
        // not only the visible part. layout() then places the view at the origin before it is
        // drawn.
        Bitmap b = Bitmap.createBitmap(layout.getMeasuredWidth(),
                layout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        layout.layout(0, 0, layout.getMeasuredWidth(),
                layout.getMeasuredHeight());
        layout.draw(c);

        File externalStorage = Environment.getExternalStorageDirectory();
        File screenDir = new File(externalStorage.getAbsolutePath() + "/.Diary", "screen");
        // If the directory is absent and cannot be created, storage permissions are requested and
        // nothing is shared.
        if (!screenDir.exists() && !screenDir.mkdirs()) {
            permissionRequester((Activity) context);
            return;
        }
        // Random five-digit suffix: Math.random() * 90000 + 10000 lies in [10000, 100000), so
        // names run from image10000.png to image99999.png.
        String fileName = String.format(Locale.ENGLISH, "image%d.png", (int) (Math.random() * 90000 + 10000));
        try {
            // mkdirs returns false when the directory already exists, which the check above
            // ensures, so the PNG is written in that case.
            if (!screenDir.mkdirs()) {
                FileOutputStream fos = new FileOutputStream(String.format("%s/%s", screenDir, fileName));
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (IOException e) {
            // Nothing is offered when the picture could not be written.
            e.printStackTrace();
            return;
        }
        File fileShare = new File(screenDir, fileName);
        // The authority must match a FileProvider declared by the app. The content URI and the
        // read grant flag let the receiving app open the file.
        Uri photoURI = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".my.package.name.provider",
                fileShare);
        if (photoURI != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(photoURI, "image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.choose_app)));
        }
        ((Activity) context).finish();
    }

    /**
     * Fills VariableStorage.sNames with the 30 page titles from string resources, so index 0 holds
     * page 1's title and index n - 1 holds page n's. Calling it again rebuilds the array from the
     * current resources.
     */
    public static void initSnames(Context context) {
        VariableStorage.sNames = new String[]{
                context.getString(R.string.title_activity_page_1),
                context.getString(R.string.title_activity_page_2),
                context.getString(R.string.title_activity_page_3),
                context.getString(R.string.title_activity_page_4),
                context.getString(R.string.title_activity_page_5),
                context.getString(R.string.title_activity_page_6),
                context.getString(R.string.title_activity_page_7),
                context.getString(R.string.title_activity_page_8),
                context.getString(R.string.title_activity_page_9),
                context.getString(R.string.title_activity_page_10),
                context.getString(R.string.title_activity_page_11),
                context.getString(R.string.title_activity_page_12),
                context.getString(R.string.title_activity_page_13),
                context.getString(R.string.title_activity_page_14),
                context.getString(R.string.title_activity_page_15),
                context.getString(R.string.title_activity_page_16),
                context.getString(R.string.title_activity_page_17),
                context.getString(R.string.title_activity_page_18),
                context.getString(R.string.title_activity_page_19),
                context.getString(R.string.title_activity_page_20),
                context.getString(R.string.title_activity_page_21),
                context.getString(R.string.title_activity_page_22),
                context.getString(R.string.title_activity_page_23),
                context.getString(R.string.title_activity_page_24),
                context.getString(R.string.title_activity_page_25),
                context.getString(R.string.title_activity_page_26),
                context.getString(R.string.title_activity_page_27),
                context.getString(R.string.title_activity_page_28),
                context.getString(R.string.title_activity_page_29),
                context.getString(R.string.title_activity_page_30)
        };
    }

    /**
     * Opens the shared diary database into VariableStorage.dbDiary and creates any missing tables.
     * When the file does not exist and bReset is false, the Backup activity is started instead and
     * dbDiary is left unchanged. synchronized stops two threads from running this at once.
     * activity may be null; it is finished only when given.
     */
    public static synchronized void dbConnect(Context context, Activity activity) {
        VariableStorage.db_file_name = context.getDatabasePath(VariableStorage.DB_FILE_NAME);
        if (!VariableStorage.db_file_name.exists() && !VariableStorage.bReset) {
            Intent newActivity = new Intent(context, Backup.class);
            newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newActivity);
            if (activity != null) activity.finish();
        } else {
            try {
                // The database is opened through the application context rather than the calling
                // one. Write-ahead logging lets reads run while a write is in progress.
                VariableStorage.dbDiary = context.getApplicationContext().openOrCreateDatabase(VariableStorage.DB_FILE_NAME, Context.MODE_PRIVATE, null);
                VariableStorage.dbDiary.enableWriteAheadLogging();
                // Each statement uses IF NOT EXISTS, so running them on every connect leaves an
                // existing schema as it is and builds it on a new file.
                VariableStorage.dbDiary.execSQL("CREATE TABLE IF NOT EXISTS pages( id INTEGER PRIMARY KEY AUTOINCREMENT, create_date DATE, type INTEGER )");
                VariableStorage.dbDiary.execSQL("CREATE INDEX IF NOT EXISTS idx_page_type ON pages( type )");
                VariableStorage.dbDiary.execSQL("CREATE TABLE IF NOT EXISTS fields( id INTEGER PRIMARY KEY AUTOINCREMENT, page_id INTEGER, eid VARCHAR, value VARCHAR )");
                VariableStorage.dbDiary.execSQL("CREATE INDEX IF NOT EXISTS idx_field_page ON fields( page_id )");
                VariableStorage.dbDiary.execSQL("CREATE TABLE IF NOT EXISTS page_colors( id INTEGER PRIMARY KEY AUTOINCREMENT, page_id INTEGER, color INTEGER )");
                VariableStorage.dbDiary.execSQL("CREATE INDEX IF NOT EXISTS idx_color_page ON fields( page_id )");
                VariableStorage.dbDiary.execSQL("CREATE TABLE IF NOT EXISTS templates( id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR )");
                VariableStorage.dbDiary.execSQL("CREATE TABLE IF NOT EXISTS elements( id INTEGER PRIMARY KEY AUTOINCREMENT, template INTEGER, type INTEGER, name VARCHAR, value VARCHAR)");
                // page_bg and stickers have no id column. Their rows are found by page_id, which
                // is why saveAllState deletes a page's stickers before inserting them again.
                VariableStorage.dbDiary.execSQL("CREATE TABLE IF NOT EXISTS page_bg( page_id INTEGER, type INTEGER, color INTEGER )");
                VariableStorage.dbDiary.execSQL("CREATE INDEX IF NOT EXISTS idx_bg_page ON fields( page_id )");
                VariableStorage.dbDiary.execSQL("CREATE TABLE IF NOT EXISTS stickers( page_id INTEGER, name VARCHAR, x INTEGER, y INTEGER)");
                VariableStorage.dbDiary.execSQL("CREATE INDEX IF NOT EXISTS idx_stickers_page ON fields( page_id )");
            } catch (SQLiteCantOpenDatabaseException se) {
                // A file that cannot be opened is deleted, the user is told, and the Backup
                // activity is started; the result of the delete is only logged.
                Log.d("CD", "Old db delete is " + VariableStorage.db_file_name.delete());
                Toast toast = Toast.makeText(context, R.string.db_broken, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                Intent newActivity = new Intent(context, Backup.class);
                newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(newActivity);
                if (activity != null) activity.finish();
            }
        }
    }

    /**
     * Opens a color picker seeded with the screen's current background. OK paints the screen with
     * the new color and cancel leaves it unchanged. Nothing is stored here: saveAllState reads the
     * color back from the background. The background must be a ColorDrawable.
     */
    public static void changeBgColor(Context context, @NonNull final View screen) {
        Drawable dw = screen.getBackground();
        int iColor = ((ColorDrawable) dw).getColor();
        AmbilWarnaDialog ambilWarnaDialog = new AmbilWarnaDialog(context, iColor,
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int newColor) {
                        screen.setBackgroundColor(newColor);
                    }
                });
        ambilWarnaDialog.show();
    }

    /**
     * Shows a dialog with a 4-column grid of the 32 sticker drawables s01 to s32. Choosing one
     * moves that same ImageView out of the grid into the page's stickers layout, centred on the
     * visible screen, and makes it draggable.
     */
    public static void addSticker(final Activity activity) {
        VariableStorage.sTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Add sticker")
                .build());
        final RelativeLayout rlSticker = activity.findViewById(R.id.stickers);
        final ScrollView svTest = activity.findViewById(R.id.screen);
        final Rect rectgle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        // Same size formula as loadAllState, so stickers placed now and stickers restored later
        // match.
        int iStickerSize = (rectgle.width() - 5) / 5;
        int iCurrentRow = 0, iCurrentColumn = 0;
        final GridLayout glStickers = new GridLayout(activity);
        glStickers.setColumnCount(4);
        glStickers.setRowCount(8);
        ScrollView sv = new ScrollView(activity);
        sv.addView(glStickers);
        final AlertDialog ad = new AlertDialog.Builder(activity)
                .setView(sv)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }
                )
                .create();
        // The counters below put item i in column i % 4 and row i / 4; i = 5 lands in column 1,
        // row 1.
        for (int i = 0; i < 32; i++) {
            ImageView ibtn = new ImageView(activity);
            ibtn.setImageDrawable(activity.getResources().getDrawable(activity.getResources().getIdentifier(String.format(Locale.ENGLISH, "s%02d", i+1), "drawable", activity.getPackageName())));
            // Without a subscription, items 12 to 31 (s13 to s32) are tagged "0" and tinted; the
            // click handler checks only the tag.
            if (!VariableStorage.bSubscribed && i >= 12) {
                ibtn.setTag("0");
                ibtn.setBackgroundColor(activity.getResources().getColor(R.color.off));
            } else {
                ibtn.setTag(String.format(Locale.ENGLISH, "s%02d", i+1));
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = iStickerSize;
            params.height = iStickerSize;
            params.rightMargin = 6;
            params.leftMargin = 6;
            params.topMargin = 12;
            params.bottomMargin = 12;
            params.columnSpec = GridLayout.spec(iCurrentColumn);
            params.rowSpec = GridLayout.spec(iCurrentRow);
            ibtn.setLayoutParams(params);

            final ImageView finalIbtn = ibtn;
            ibtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A chosen sticker leaves the grid and joins the page with its size kept. Its
                    // tag stays the drawable name that saveAllState stores.
                    if (!v.getTag().equals("0")) {
                        ad.cancel();
                        ((GridLayout) v.getParent()).removeView(v);
                        v.setOnClickListener(null);
                        rlSticker.addView(v, rlSticker.getChildCount());
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        // Centres the sticker in the visible frame, offset by the current scroll.
                        // With a 1080 px wide frame and a 215 px sticker, leftMargin is 540 - 107
                        // = 433.
                        lp.leftMargin = rectgle.width() / 2 - v.getWidth() / 2;
                        lp.topMargin = svTest.getScrollY() + rectgle.height() / 2 - v.getHeight() / 2;
                        v.setLayoutParams(lp);
                        addStickEvent(activity, finalIbtn);
                    } else {
                        // A locked sticker closes the dialog and shows the subscription prompt
                        // instead.
                        ad.cancel();
                        ((GridLayout) v.getParent()).removeView(v);
                        SubscribeAlert sA = new SubscribeAlert(activity, false);
                        sA.show();
                    }
                }
            });
            glStickers.addView(ibtn);
            iCurrentColumn++;
            // Wraps to the next row after column 3, matching the column count of 4.
            if (iCurrentColumn > 3) {
                iCurrentColumn = 0;
                iCurrentRow++;
            }
        }
        glStickers.setVerticalScrollBarEnabled(true);
        glStickers.computeScroll();
        ad.show();
    }

    /**
     * touch[0] holds the sticker being dragged and is shared by the listeners of every sticker and
     * the screen. It, the drag offsets and bInDrag are static, so only one sticker can be dragged
     * at a time.
     */
    public static void addStickEvent(final Activity activity, final ImageView imageView) {
        ScrollView screen = activity.findViewById(R.id.screen);
        // The screen's listener is replaced on every call, and each copy behaves the same. It
        // handles moves whose finger leaves the sticker's bounds, and returns false when no drag
        // is under way so the scroll view scrolls normally.
        screen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int X = (int) event.getRawX();
                int Y = (int) event.getRawY();
                if (bInDrag && touch[0] != null) {
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) touch[0].getLayoutParams();
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // Releasing a sticker dragged past the left edge removes it from the
                            // page, the same rule the sticker's own listener applies.
                            if (lParams.leftMargin < 0) {
                                ((RelativeLayout) touch[0].getParent()).removeView(touch[0]);
                                touch[0] = null;
                            }
                            bInDrag = false;
                            touch[0] = null;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            lParams.leftMargin = X - _xDelta;
                            lParams.topMargin = Y - _yDelta;
                            lParams.rightMargin = 0;
                            lParams.bottomMargin = 0;
                            touch[0].setLayoutParams(lParams);
                            break;
                    }
                    return true;
                }
                return false;
            }
        });

        // Each sticker's listener returns true, so it receives the whole gesture from ACTION_DOWN
        // onward.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                RelativeLayout.LayoutParams lParams = null;
                if (touch[0] != null) {
                    lParams = (RelativeLayout.LayoutParams) touch[0].getLayoutParams();
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Starts a drag: this view becomes the shared touch[0], and the offsets
                        // are taken from its current margins.
                        touch[0] = v;
                        lParams = (RelativeLayout.LayoutParams) touch[0].getLayoutParams();
                        _xDelta = X - lParams.leftMargin;
                        _yDelta = Y - lParams.topMargin;
                        bInDrag = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (lParams != null) {
                            // dragged off the left edge: the sticker is removed
                            if (lParams.leftMargin < 0) {
                                ((RelativeLayout) touch[0].getParent()).removeView(touch[0]);
                                touch[0] = null;
                                bInDrag = false;
                                return true;
                            }
                        }
                        bInDrag = false;
                        touch[0] = null;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (lParams != null && touch[0] != null) {
                            lParams.leftMargin = X - _xDelta;
                            lParams.topMargin = Y - _yDelta;
                            lParams.rightMargin = 0;
                            lParams.bottomMargin = 0;
                            touch[0].setLayoutParams(lParams);
                        }
                        break;
                }
                ((RelativeLayout) imageView.getParent()).invalidate();
                return true;
            }
        });
    }

    /**
     * On API 23 and later, missing permissions are requested one per call, in the order write,
     * read, camera, with request code VariableStorage.ALLOWED. The method returns false until all three are held.
     * initStorage only runs once they are all granted.
     */
    public static boolean permissionRequester(Activity activity) {
        // Below API 23 permissions are granted at install time, so the storage directory is set up
        // at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, VariableStorage.ALLOWED);
                return false;
            }
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
                activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, VariableStorage.ALLOWED);
                return false;
            }
            if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, VariableStorage.ALLOWED);
                return false;
            }
        }
        // Sets the photo directory that loadAllState and saveAllState build image paths from.
        initStorage();
        return true;
    }

    /**
     * Points CalendarPage.mediaStorageDir at .Diary/photos on external storage and creates it when
     * absent. A failed mkdirs is only logged, so later photo writes there can still throw an
     * IOException.
     */
    private static void initStorage() {
        File externalStorage = Environment.getExternalStorageDirectory();
        String dir = externalStorage.getAbsolutePath() + "/.Diary";
        CalendarPage.mediaStorageDir = new File(dir + "/photos");
        if (!CalendarPage.mediaStorageDir.exists()) {
            Log.d("CD", "Media dir created " + CalendarPage.mediaStorageDir.mkdirs());
        }
    }
}
