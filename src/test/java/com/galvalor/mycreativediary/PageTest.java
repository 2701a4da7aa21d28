/*
 * Robolectric tests for the life of a diary page: creating it from a day's list, saving it, the
 * read-only view a saved page reopens in and the Edit button that unlocks it, and autosave or
 * deletion on Back. Further tests cover stickers, the background colour, sharing a screenshot, and
 * how checkboxes and emptied fields are stored. Pages are either created through ListPage, whose
 * launching intent is kept in opened so that reopen can start the same page again, or stored
 * directly and started with open. Results are checked in the views and straight in the fields,
 * stickers, page_bg and pages tables through rows, which flattens a query into a short string.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvalor.mycreativediary.customElements.CustomText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Jobs 3-6: a diary page, its stickers, colour and sharing, and the save rules in Utils. */
public class PageTest extends DiaryTest {

    /** The intent that opened the last page, to reopen it as the list does. */
    private Intent opened;

    /** A day of the current month, as the calendar passes it to the list. */
    private static String day(int d) {
        // Formats the current month and pads the day to two digits, so d = 3 gives a date ending
        // in -03.
        return new SimpleDateFormat("yyyy-MM").format(new Date()) + "-" + String.format(Locale.ENGLISH, "%02d", d);
    }

    /** An empty day's list of page types; picking the type creates the page and opens it. */
    private Activity newPage(String day, int type) throws Exception {
        ListPage list = (ListPage) start(new Intent(app, ListPage.class).putExtra("day", day)).get();
        ListView types = list.findViewById(R.id.pageList);
        // Types start at 1 and list positions at 0, so type 2 is clicked at position 1.
        types.performItemClick(null, type - 1, types.getAdapter().getItemId(type - 1));
        // Kept so that id and reopen can read and replay the intent ListPage started.
        opened = nextStarted();
        return start(opened).get();
    }

    /** A stored page opened as the list opens it. */
    private Activity open(int id, int type) throws Exception {
        VariableStorage.iActualPage = type;
        // The class name is built from the type, so type 2 starts pageController.Page_2 and type
        // 18 starts Page_18.
        opened = new Intent(app, Class.forName("com.galvalor.mycreativediary.pageController.Page_" + type)).putExtra("page_id", id);
        return start(opened).get();
    }

    private Activity reopen() throws Exception {
        return start(opened).get();
    }

    private static int id(Intent page) {
        // Gives 0 when the intent carries no page_id.
        return page.getIntExtra("page_id", 0);
    }

    /** Clicks the shown button of the page's button row that carries the word. */
    private static void press(Activity page, int word) {
        ViewGroup line = page.findViewById(R.id.btnLine);
        for (int i = 0; i < line.getChildCount(); i++) {
            TextView button = (TextView) line.getChildAt(i);
            // Buttons are found by their label, compared with the string resource resolved by the
            // page.
            if (button.getText().toString().equals(page.getString(word))) {
                // A matching button that exists but is hidden fails the test, so a press never
                // reaches a button the user could not see.
                assertTrue(button.isShown());
                button.performClick();
                // Runs posted work, such as a dialog the click opens, before returning.
                idleMainLooper();
                return;
            }
        }
        // No child carried the label.
        throw new AssertionError("no button " + page.getString(word));
    }

    private static void save(Activity page) {
        View save = page.findViewById(R.id.btnEdit);
        // Asserting visibility first makes save fail on a page still in read-only mode, where
        // btnEdit is hidden.
        assertTrue(save.isShown());
        save.performClick();
    }

    private static void type(Activity page, int field, String text) {
        ((EditText) page.findViewById(field)).setText(text);
    }

    /** The rows of a query, columns joined by "=", rows by ";". */
    private static String rows(String sql, int pageId) {
        StringBuilder sb = new StringBuilder();
        // The single ? in each query is bound to the page id.
        Cursor c = VariableStorage.dbDiary.rawQuery(sql, new String[]{String.valueOf(pageId)});
        while (c.moveToNext()) {
            if (sb.length() > 0) sb.append(';');
            // Columns are read as strings and joined with "=", so a fields row gives text=Hello
            // and a sticker row s01=x=y.
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "=" : "").append(c.getString(i));
        }
        // An empty result gives the empty string, which stored and the tests read as "no rows".
        c.close();
        return sb.toString();
    }

    private static String fields(int pageId) {
        return rows("SELECT eid, value FROM fields WHERE page_id = ? ORDER BY eid", pageId);
    }

    private static boolean stored(int pageId) {
        return !rows("SELECT id FROM pages WHERE id = ?", pageId).isEmpty();
    }

    private static int background(Activity page) {
        // Throws ClassCastException if the screen background is not a plain colour.
        return ((ColorDrawable) page.findViewById(R.id.screen).getBackground()).getColor();
    }

    private static RelativeLayout.LayoutParams place(View sticker) {
        return (RelativeLayout.LayoutParams) sticker.getLayoutParams();
    }

    /** A finger put down on the sticker, moved by dx, dy and lifted. */
    private static void drag(View sticker, int dx, int dy) {
        // The finger lands 10 px inside the sticker's top left corner, which its margins give.
        int x = place(sticker).leftMargin + 10, y = place(sticker).topMargin + 10;
        // All three events share the down time t, with the move and the lift 50 ms apart.
        long t = SystemClock.uptimeMillis();
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The picker's sticker buttons, s01 first. */
    private static GridLayout stickerPicker() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridLayout.class);
    }

    @Test
    public void savedPageReopensReadOnlyAndEditMakesItEditable() throws Exception {
        withDiary();
        launch();
        Activity page = newPage(day(3), 2);
        int id = id(opened);
        // Picking a type already stores the page row before anything is typed.
        assertTrue(stored(id));
        type(page, R.id.text, "Hello");
        save(page);
        // Saving finishes the page.
        assertTrue(page.isFinishing());
        assertEquals("text=Hello", fields(id));

        page = reopen();
        View editor = page.findViewById(R.id.text);
        ViewGroup parent = (ViewGroup) editor.getParent();
        // The read-only CustomText sits directly before the editor in the same parent.
        CustomText shown = (CustomText) parent.getChildAt(parent.indexOfChild(editor) - 1);
        // A saved page reopens read-only: editor gone, text shown, button row visible and save
        // hidden.
        assertEquals(View.GONE, editor.getVisibility());
        assertTrue(shown.isShown());
        assertEquals("Hello", shown.getText().toString());
        assertTrue(page.findViewById(R.id.btnLine).isShown());
        assertFalse(page.findViewById(R.id.btnEdit).isShown());

        // Edit swaps back: the editor shows, while the read-only text and the button row hide.
        press(page, R.string.btn_edit);
        assertTrue(editor.isShown());
        assertFalse(shown.isShown());
        assertFalse(page.findViewById(R.id.btnLine).isShown());
        type(page, R.id.text, "Hello again");
        save(page);
        // Saving again replaces the value instead of adding a second text row.
        assertEquals("text=Hello again", fields(id));
    }

    @Test
    public void backAutoSavesAFilledPageAndDeletesAnUntouchedOne() throws Exception {
        withDiary();
        launch();
        Activity filled = newPage(day(3), 2);
        int filledId = id(opened);
        type(filled, R.id.text, "Kept");
        filled.onBackPressed();
        assertTrue(filled.isFinishing());
        // Back with typed text saves it as the save button would.
        assertTrue(stored(filledId));
        assertEquals("text=Kept", fields(filledId));

        Activity untouched = newPage(day(4), 2);
        int untouchedId = id(opened);
        // The untouched page already has a row, and Back removes it.
        assertTrue(stored(untouchedId));
        untouched.onBackPressed();
        assertTrue(untouched.isFinishing());
        assertFalse(stored(untouchedId));
    }

    @Test
    public void stickerIsPlacedDraggedSavedRestoredAndRemovedOffTheLeftEdge() throws Exception {
        withDiary();
        launch();
        // Stores a type 2 page whose text field holds Hi and returns its id.
        int id = page(day(3), 2, "text", "Hi");
        Activity page = open(id, 2);
        RelativeLayout stickers = page.findViewById(R.id.stickers);
        press(page, R.string.btn_sticker);
        GridLayout picker = stickerPicker();
        // The picker holds 32 sticker buttons.
        assertEquals(32, picker.getChildCount());
        picker.getChildAt(0).performClick();
        idleMainLooper();
        // Choosing a sticker closes the picker and adds one view tagged with its name.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, stickers.getChildCount());
        View sticker = stickers.getChildAt(0);
        assertEquals("s01", sticker.getTag());
        // The expected margins after dragging by 30 and 50, taken before the drag.
        int x = place(sticker).leftMargin + 30, y = place(sticker).topMargin + 50;
        drag(sticker, 30, 50);
        // The drag moves the margins by exactly the finger's movement.
        assertEquals(x, place(sticker).leftMargin);
        assertEquals(y, place(sticker).topMargin);
        // The stored page opened read-only, so Edit is pressed to show save.
        press(page, R.string.btn_edit);
        save(page);
        // The sticker row stores its name and both margins.
        assertEquals("s01=" + x + "=" + y, rows("SELECT name, x, y FROM stickers WHERE page_id = ?", id));

        page = reopen();
        stickers = page.findViewById(R.id.stickers);
        assertEquals(1, stickers.getChildCount());
        sticker = stickers.getChildAt(0);
        assertEquals("s01", sticker.getTag());
        assertEquals(x, place(sticker).leftMargin);
        assertEquals(y, place(sticker).topMargin);

        press(page, R.string.btn_edit);
        // Moving left by x + 20 takes the left margin from x to -20, past the left edge, which
        // removes the sticker.
        drag(sticker, -x - 20, 0);
        assertEquals(0, stickers.getChildCount());
        save(page);
        // Saving then deletes its stored row.
        assertEquals("", rows("SELECT name FROM stickers WHERE page_id = ?", id));
    }

    @Test
    public void lockedStickersAreGreyAndPromptASubscription() throws Exception {
        withDiary();
        launch();
        Activity page = open(page(day(3), 2, "text", "Hi"), 2);
        press(page, R.string.btn_sticker);
        GridLayout picker = stickerPicker();
        int off = page.getResources().getColor(R.color.off);
        // Stickers 0 to 11 keep their own background, while 12 to 31 carry the off colour.
        assertFalse(picker.getChildAt(11).getBackground() instanceof ColorDrawable);
        for (int i = 12; i < 32; i++) {
            assertEquals(off, ((ColorDrawable) picker.getChildAt(i).getBackground()).getColor());
        }
        picker.getChildAt(12).performClick();
        idleMainLooper();
        // Tapping a locked sticker shows SubscribeAlert, adds no sticker and leaves the page open.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SubscribeAlert);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.stickers)).getChildCount());
        assertFalse(page.isFinishing());
    }

    /** Picks a colour in the page's colour dialog: full value, saturation x (0 white, 1 red at the white start's hue 0). */
    private static void colour(Activity page, int x) {
        press(page, R.string.btn_color);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View square = picker.findViewById(R.id.ambilwarna_viewSatBri);
        long t = SystemClock.uptimeMillis();
        // The touch is at y 0, the top of the saturation-brightness square, and x is 0 or 1, its
        // left or right edge.
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * square.getMeasuredWidth(), 0, 0));
        // The positive button applies the colour, and the looper then runs its effects.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    /** A saved colour can be set back to the default; the colour alone keeps the page on Back. */
    @Test
    public void chosenColourBecomesTheBackgroundGoesBackToDefaultAndKeepsThePageOnBack() throws Exception {
        withDiary();
        launch();
        int id = page(day(3), 2, "text", "Hi");
        Activity page = open(id, 2);
        colour(page, 1);
        // x = 1 makes the background pure red at once, and saving keeps it across a reopen.
        assertEquals(Color.RED, background(page));
        press(page, R.string.btn_edit);
        save(page);
        page = reopen();
        assertEquals(Color.RED, background(page));

        // Saving the x = 0 choice deletes the page_bg row rather than storing it, and the page
        // falls back to VariableStorage.bgColor.
        colour(page, 0);
        press(page, R.string.btn_edit);
        save(page);
        assertEquals("", rows("SELECT color FROM page_bg WHERE page_id = ?", id));
        page = reopen();
        assertEquals(VariableStorage.bgColor, background(page));

        colour(page, 1);
        press(page, R.string.btn_edit);
        // With the text emptied, only the colour is left to keep the page.
        type(page, R.id.text, "");
        page.onBackPressed();
        assertTrue(stored(id));
        // The colour is stored as its int value, Color.RED being -65536.
        assertEquals(String.valueOf(Color.RED), rows("SELECT color FROM page_bg WHERE page_id = ?", id));
        assertEquals(Color.RED, background(reopen()));
    }

    @Test
    public void shareWritesAPngAndOffersItThroughTheFileProvider() throws Exception {
        withDiary();
        launch();
        Activity page = open(page(day(3), 2, "text", "Hi"), 2);
        int width = page.findViewById(R.id.screen).getWidth();
        // Sharing starts a chooser, which the test inspects instead of running.
        press(page, R.string.btn_share);

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is offered as a content URI under the provider's authority, not as a file
        // path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.galvalor.mycreativediary.my.package.name.provider", uri.getAuthority());
        // The file is named by the URI's last segment, under .Diary/screen on external storage.
        File file = new File(Environment.getExternalStorageDirectory(), ".Diary/screen/" + uri.getLastPathSegment());
        Cursor provided = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(provided.moveToFirst());
        // The provider reports the file's own size for the URI.
        assertEquals(file.length(), provided.getLong(provided.getColumnIndex(OpenableColumns.SIZE)));
        provided.close();
        // read with java.io: closing an android file descriptor needs java.io opened to Robolectric
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) png.write(buffer, 0, n);
        in.close();
        Bitmap shot = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertNotNull(shot);
        // The screenshot is as wide as the page's screen view.
        assertEquals(width, shot.getWidth());
        // Sharing also finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void saveWritesACheckedBoxAsOneAndDeletesEmptiedFields() throws Exception {
        withDiary();
        launch();
        // A type 18 page with text and a checked notify box, stored as notify = 1.
        int id = page(day(3), 18, "text", "Call", "notify", "1");
        Activity page = open(id, 18);
        CheckBox notify = page.findViewById(R.id.notify), alarm = page.findViewById(R.id.alarm);
        assertTrue(notify.isChecked());
        // Read-only mode shows the box's state but does not let it be toggled.
        assertFalse(notify.isClickable());
        assertFalse(alarm.isChecked());

        press(page, R.string.btn_edit);
        assertTrue(notify.isClickable());
        // Unchecks notify, checks alarm and empties the text.
        notify.performClick();
        alarm.performClick();
        type(page, R.id.text, "");
        save(page);
        // Only alarm=1 remains: the unchecked box and the emptied text are deleted, not stored as
        // 0 or as empty values.
        assertEquals("alarm=1", fields(id));
    }

    @Test
    public void withoutAutoSaveBackKeepsThePageButSavesNothing() throws Exception {
        withDiary();
        // commit writes synchronously, so the preference is stored before the app is launched.
        app.getSharedPreferences("com.galvalor.mycreativediary", Activity.MODE_PRIVATE).edit().putBoolean("Autosave", false).commit();
        launch();
        Activity page = newPage(day(3), 2);
        int id = id(opened);
        type(page, R.id.text, "Lost");
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // The page row made when the type was picked stays, but the typed text is not saved.
        assertTrue(stored(id));
        assertEquals("", fields(id));
    }
}
