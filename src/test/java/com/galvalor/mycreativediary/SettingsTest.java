/*
 * Robolectric tests of the settings screens reached from the calendar's menu. Each test drives a
 * screen with clicks, typed text or synthetic touches. It then checks both the SharedPreferences
 * file named after the package and the static values in VariableStorage, often relaunching to see
 * the stored value read back at start. The helpers find views by id or by visible text, fire
 * single-pointer MotionEvents at given coordinates, and drive the colour picker dialog. Timed work
 * is advanced with idleMainLooper, which runs main-looper tasks whose delay falls within the given
 * time.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvalor.mycreativediary.customElements.CustomText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGradientDrawable;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Jobs 16 (password), 17 (font), 18 (colours), 19 (language), 22 (auto-save), 23 (template). */
public class SettingsTest extends DiaryTest {

    private SharedPreferences prefs() {
        // The same private preferences file the app reads, so values written here are what a
        // launch sees.
        return app.getSharedPreferences("com.galvalor.mycreativediary", Activity.MODE_PRIVATE);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same instant, with meta state 0; x and y are relative
        // to the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Opens the colour dialog of the swatch, touches its saturation/value square at (x, y) in parts of its size and taps OK. */
    private static void pick(Activity colors, int swatch, float x, float y) {
        colors.findViewById(swatch).performClick();
        idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View square = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // x and y are fractions of the square's size. As the colour test's asserts bear out, the
        // bottom edge gives black, the top-left corner white and the top-right corner the full
        // hue.
        touch(square, MotionEvent.ACTION_DOWN, x * square.getWidth(), y * square.getHeight());
        // The colour is kept only through OK; the swatch's dialog is then idled so its result
        // reaches the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
    }

    private static View withText(View v, String text) {
        // Depth-first search in child order that returns the first view whose text equals the
        // given string exactly, or null when none does.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // A view that is not a ViewGroup skips the loop through the instanceof check.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The fill of the calendar cell of the day. */
    private static GradientDrawable cellBackground(Activity calendar, int day) {
        GridView grid = calendar.findViewById(R.id.calendar);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The adapter's item ids are day numbers. getView with a null convert view builds a
            // fresh cell, so its fill reflects the colours in force now.
            if (grid.getAdapter().getItemId(i) == day) {
                return (GradientDrawable) grid.getAdapter().getView(i, null, grid).findViewById(R.id.back).getBackground();
            }
        }
        return null;
    }

    @Test
    public void passwordIsSetChangedAndCleared() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        Activity set = menu(calendar, R.string.password);
        // With no password stored, the screen shows only Save and a single field for the new
        // password.
        assertEquals(View.GONE, set.findViewById(R.id.btnEnter).getVisibility());
        assertEquals(View.GONE, set.findViewById(R.id.evNewPass).getVisibility());
        type(set, R.id.evOldPass, "Secret");
        set.findViewById(R.id.btnSave).performClick();
        assertEquals("Secret", prefs().getString("pass", ""));
        assertTrue(set.isFinishing());

        Activity change = menu(calendar, R.string.password);
        assertEquals(View.VISIBLE, change.findViewById(R.id.evNewPass).getVisibility());
        // The old password in the wrong case is refused on change; the stored value stays, and the
        // dialog's negative button is expected to close the screen.
        type(change, R.id.evOldPass, "secret");
        type(change, R.id.evNewPass, "Other");
        change.findViewById(R.id.btnSave).performClick();
        assertEquals("Secret", prefs().getString("pass", ""));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMainLooper();
        assertTrue(change.isFinishing());

        change = menu(calendar, R.string.password);
        type(change, R.id.evOldPass, "Secret");
        type(change, R.id.evNewPass, "Other");
        change.findViewById(R.id.btnSave).performClick();
        assertEquals("Other", prefs().getString("pass", ""));

        Activity clear = menu(calendar, R.string.password);
        type(clear, R.id.evOldPass, "Other");
        // Clearing needs the current password and leaves "" stored.
        clear.findViewById(R.id.btnClear).performClick();
        assertEquals("", prefs().getString("pass", ""));
        assertTrue(clear.isFinishing());
    }

    @Test
    public void startAsksForThePasswordAndResetWaitsHalfAnHour() throws Exception {
        withDiary();
        prefs().edit().putString("pass", "Secret").commit();
        Activity first = launch().get();
        // With a password stored, the launched calendar finishes and starts the password screen
        // instead.
        assertTrue(first.isFinishing());
        Activity ask = start(nextStarted()).get();
        assertEquals(Password.class, ask.getClass());
        // In entry mode Save is hidden and Enter is used.
        assertEquals(View.GONE, ask.findViewById(R.id.btnSave).getVisibility());

        type(ask, R.id.evOldPass, "wrong");
        ask.findViewById(R.id.btnEnter).performClick();
        assertEquals(app.getString(R.string.wrong_password), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(ask.isFinishing());
        assertNull(nextStarted());

        // Entry accepts the password in a different case, unlike the change check above.
        type(ask, R.id.evOldPass, "sECRET");
        ask.findViewById(R.id.btnEnter).performClick();
        Intent open = nextStarted();
        // Defaults to true, so an intent without the extra fails this check.
        assertFalse(open.getBooleanExtra("first", true));
        Activity calendar = start(open).get();
        assertEquals(CalendarPage.class, calendar.getClass());
        assertFalse(calendar.isFinishing());
        assertNull(nextStarted());

        // The 29 minutes pass before OK and 61 s after it, 30 min 1 s in all. The password is
        // still set after 29 minutes and cleared only at the end, so the half hour counts from the
        // Reset tap.
        ask.findViewById(R.id.btnReset).performClick();
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        idleMainLooper(29, TimeUnit.MINUTES);
        wait.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        assertEquals("Secret", prefs().getString("pass", ""));
        idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("", prefs().getString("pass", ""));
    }

    @Test
    public void aCancelledOrClosedResetKeepsThePassword() throws Exception {
        prefs().edit().putString("pass", "Secret").commit();
        Activity ask = Robolectric.buildActivity(Password.class).setup().get();
        ask.findViewById(R.id.btnReset).performClick();
        // One reset is cancelled and the other screen is destroyed with its dialog open; 31
        // minutes is past the half hour, yet neither may clear the password.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ActivityController<Password> closed = Robolectric.buildActivity(Password.class).setup();
        closed.get().findViewById(R.id.btnReset).performClick();
        closed.pause().stop().destroy();
        idleMainLooper(31, TimeUnit.MINUTES);
        assertEquals("Secret", prefs().getString("pass", ""));
    }

    @Test
    public void fontFaceAndSizeAreSavedAndUsedByPages() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        Activity fonts = menu(calendar, R.string.menu_font);
        // The third font button stores FontFace 2, as asserted below.
        fonts.findViewById(R.id.testFont3).performClick();
        SeekBar size = fonts.findViewById(R.id.fontSize);
        // x lies three quarters along the track between the paddings. The magnifier is progress /
        // 200, so the check above 1.4 needs progress above 280.
        float x = size.getPaddingLeft() + 0.75f * (size.getWidth() - size.getPaddingLeft() - size.getPaddingRight());
        touch(size, MotionEvent.ACTION_DOWN, x, size.getHeight() / 2f);
        // A down and an up at the same point, as a tap on the track.
        touch(size, MotionEvent.ACTION_UP, x, size.getHeight() / 2f);
        float magnifier = size.getProgress() / 200f;
        assertTrue(magnifier > 1.4f);
        assertEquals(2, prefs().getInt("FontFace", 0));
        assertEquals(magnifier, prefs().getFloat("FontSize", 0), 0);

        // a new start reads them back
        VariableStorage.iActualFont = 0;
        calendar = launch().get();
        GridView grid = calendar.findViewById(R.id.calendar);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Clicks the cell whose item id is day 9, which starts the page type list.
            if (grid.getAdapter().getItemId(i) == 9) grid.performItemClick(grid.getChildAt(i), i, 9);
        }
        ListView types = start(nextStarted()).get().findViewById(R.id.pageList);
        // Position 0 with id 1 picks page type 1, whose title is title_activity_page_1.
        types.performItemClick(null, 0, 1);
        Activity page = start(nextStarted()).get();
        CustomText title = (CustomText) withText(page.getWindow().getDecorView(), app.getString(R.string.title_activity_page_1));
        assertSame(VariableStorage.tf_lobster, title.getTypeface());
        // 24 sp in pixels for this display; the title must be that times the magnifier, within
        // half a pixel.
        float plain = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.getResources().getDisplayMetrics());
        assertEquals(plain * magnifier, title.getTextSize(), 0.5f);

        // the same page from "Pages by type", after the calendar has fitted its own size
        calendar = launch().get();
        ListView byType = menu(calendar, R.string.menu_types).findViewById(R.id.pageList);
        byType.performItemClick(null, 0, 1);
        ListView ofType = start(nextStarted()).get().findViewById(R.id.pageList);
        // Opens the first page of that type by its own item id.
        ofType.performItemClick(null, 0, ofType.getAdapter().getItemId(0));
        page = start(nextStarted()).get();
        title = (CustomText) withText(page.getWindow().getDecorView(), app.getString(R.string.title_activity_page_1));
        assertEquals(plain * magnifier, title.getTextSize(), 0.5f);
    }

    @Test
    public void coloursArePickedSavedAndUsedByTheCalendar() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        Activity colors = menu(calendar, R.string.menu_colors);
        // Back and Today take the bottom edge (black), Font the top-left corner (white), and Work
        // and Free the top-right corner of the current hue.
        pick(colors, R.id.colorBack, 0, 1);
        pick(colors, R.id.colorFont, 0, 0);
        pick(colors, R.id.colorWork, 1, 0);
        pick(colors, R.id.colorFree, 1, 0);
        pick(colors, R.id.colorToday, 0, 1);
        withText(colors.getWindow().getDecorView(), app.getString(R.string.btn_save)).performClick();
        assertTrue(colors.isFinishing());
        assertEquals(0xFF000000, prefs().getInt("BackColor", 0));
        assertEquals(0xFFFFFFFF, prefs().getInt("TextColor", 0));
        assertEquals(0xFF00FFFF, prefs().getInt("WorkColor", 0));
        assertEquals(0xFFFF0000, prefs().getInt("FreeColor", 0));
        assertEquals(0xFF000000, prefs().getInt("TodayColor", 0));

        calendar = launch().get();
        // A new CustomText picks up the stored text colour on its own.
        assertEquals(0xFFFFFFFF, new CustomText(calendar).getCurrentTextColor());
        assertEquals(0xFF000000, ((ColorDrawable) calendar.findViewById(R.id.screen).getBackground()).getColor());
        Calendar c = Calendar.getInstance();
        int today = c.get(Calendar.DAY_OF_MONTH);
        // Today's cell is outlined in TodayColor.
        ShadowGradientDrawable ring = shadowOf(cellBackground(calendar, today));
        assertEquals(0xFF000000, ring.getStrokeColor());
        // Days 1 to 7 of the current month cover every weekday once. Saturday and Sunday cells
        // take FreeColor and the other days WorkColor.
        for (int day = 1; day <= 7; day++) {
            c.set(Calendar.DAY_OF_MONTH, day);
            int weekday = c.get(Calendar.DAY_OF_WEEK);
            boolean free = weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY;
            assertEquals(free ? 0xFFFF0000 : 0xFF00FFFF, cellBackground(calendar, day).getColor().getDefaultColor());
        }
    }

    @Test
    public void languageIsSavedAppliedAndReloadsNames() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        // Keeps the array reference; switching language must replace the array, not just refill
        // it.
        String[] names = VariableStorage.sNames;
        Activity languages = menu(calendar, R.string.menu_language);
        languages.findViewById(R.id.russian).performClick();
        assertTrue(languages.isFinishing());
        assertEquals("ru", prefs().getString("locale", ""));
        assertEquals("ru", Locale.getDefault().getLanguage());
        assertNotSame(names, VariableStorage.sNames);
        ListView types = day(calendar, 3).findViewById(R.id.pageList);
        // The first page type, read through the list's adapter, must now come from the Russian
        // strings.
        assertEquals("Заметка", ((TextView) types.getAdapter().getView(0, null, types)).getText().toString());

        // the next start, on a system in English
        RuntimeEnvironment.setQualifiers("en-rUS");
        Locale.setDefault(Locale.US);
        calendar = launch().get();
        assertEquals("ru", VariableStorage.languageCode);
        assertEquals("ru", Locale.getDefault().getLanguage());
        Activity fonts = menu(calendar, R.string.menu_font);
        // Fonts 6 and 7 are offered under Russian, and the seventh button stores FontFace 6.
        assertEquals(View.VISIBLE, fonts.findViewById(R.id.testFont6).getVisibility());
        fonts.findViewById(R.id.testFont7).performClick();
        assertEquals(6, prefs().getInt("FontFace", 0));
        assertSame(VariableStorage.tf_neucha, new CustomText(calendar).getTypeface());

        menu(calendar, R.string.menu_language).findViewById(R.id.korean).performClick();
        fonts = menu(calendar, R.string.menu_font);
        // Under Korean both are hidden, and the second button maps to a Korean typeface.
        assertEquals(View.GONE, fonts.findViewById(R.id.testFont6).getVisibility());
        assertEquals(View.GONE, fonts.findViewById(R.id.testFont7).getVisibility());
        fonts.findViewById(R.id.testFont2).performClick();
        assertSame(VariableStorage.tf_ko2, new CustomText(calendar).getTypeface());

        menu(calendar, R.string.menu_language).findViewById(R.id.ukrainian).performClick();
        assertEquals(View.VISIBLE, menu(calendar, R.string.menu_font).findViewById(R.id.testFont6).getVisibility());
    }

    @Test
    public void autoSaveIsToggledAndRemembered() throws Exception {
        withDiary();
        Activity calendar = launch().get();
        MenuItem auto = item(calendar, R.string.menu_autosave);
        assertTrue(auto.isChecked());
        // Toggles the checked item through the menu, as a tap would.
        menu(calendar).performItemAction(auto, 0);
        assertFalse(VariableStorage.bAutoSave);
        assertFalse(auto.isChecked());
        assertFalse(prefs().getBoolean("Autosave", true));

        // Set true in memory so that only the stored false can turn it off at relaunch.
        VariableStorage.bAutoSave = true;
        calendar = launch().get();
        assertFalse(VariableStorage.bAutoSave);
        assertFalse(item(calendar, R.string.menu_autosave).isChecked());
    }

    @Test
    public void templateEditorAddsCaptions() throws Exception {
        withDiary();
        Activity template = menu(launch().get(), R.string.menu_template);
        ViewGroup preview = template.findViewById(R.id.preview);
        template.findViewById(R.id.addCaption).performClick();
        template.findViewById(R.id.addCaption).performClick();
        // After two taps the preview has two children, and the second is a caption with
        // placeholder text.
        assertEquals(2, preview.getChildCount());
        assertTrue(preview.getChildAt(1) instanceof CustomText);
        assertEquals("test text", ((TextView) preview.getChildAt(1)).getText().toString());
    }
}
