/*
 * Robolectric tests for the photo pages, which share PagePicture's static bmPhoto and bChanged. A
 * photo comes from the gallery or the camera through a result the shadow activity delivers; it is
 * shown scaled, can be rotated, and is saved as id.jpg in CalendarPage.mediaStorageDir. Further
 * tests cover the PhotoFilter screen with and without a subscription, clearing the static photo
 * when another page opens, and loading the file again once the static state is cleared. The photos
 * are one-colour JPEGs written by jpeg, and shown reads the bitmap back from the page's ImageView.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.galvalor.mycreativediary.pageController.PagePicture;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class PhotoTest extends DiaryTest {

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** Opens a page as ListPage does: its type in VariableStorage.iActualPage, its id as extra. */
    private Activity open(int type, int id) throws Exception {
        VariableStorage.iActualPage = type;
        // The page class is chosen from the type, so types 12, 19, 24, 26 and 27 each start their
        // own Page_ class.
        Intent intent = new Intent(app, Class.forName("com.galvalor.mycreativediary.pageController.Page_" + type));
        return start(intent.putExtra("page_id", id)).get();
    }

    /** A w x h JPEG in one colour, written where a gallery app would hand it over. */
    private File jpeg(File file, int w, int h) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // One colour with red 200 and blue 40, so a filter that changes the balance of red and
        // blue shows in a single pixel.
        b.eraseColor(Color.rgb(200, 60, 40));
        // try-with-resources closes the stream, so the file is complete before the page reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps the gallery button and answers it with an 80 x 40 photo. */
    private void pick(Activity page) throws IOException {
        page.findViewById(R.id.gallery).performClick();
        // The click starts a request for a result, which the shadow records instead of running a
        // gallery.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        Uri photo = Uri.fromFile(jpeg(new File(app.getCacheDir(), "pick.jpg"), 80, 40));
        // Delivers RESULT_OK with the photo's file URI as its data, as a gallery would.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(photo));
    }

    private static Bitmap shown(Activity page) {
        return ((BitmapDrawable) ((ImageView) page.findViewById(R.id.photo)).getDrawable()).getBitmap();
    }

    /** A photo page whose photo was picked from the gallery and saved. */
    private int savedPhotoPage(int type) throws Exception {
        int id = page(today(), type);
        Activity page = open(type, id);
        pick(page);
        // btnEdit saves the page with the picked photo.
        page.findViewById(R.id.btnEdit).performClick();
        return id;
    }

    /** The Edit button of a saved page's button row. */
    private static void edit(Activity page) {
        ((ViewGroup) page.findViewById(R.id.btnLine)).getChildAt(3).performClick();
    }

    @Test
    public void galleryPhotoIsRotatedSavedAndShownAgain() throws Exception {
        withDiary();
        launch();
        int id = page(today(), 12);
        Activity page = open(12, id);

        pick(page);
        // The 80 x 40 photo is shown at half size, 40 x 20, and the rotate button appears.
        assertEquals(40, shown(page).getWidth());
        assertEquals(20, shown(page).getHeight());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rotate).getVisibility());

        page.findViewById(R.id.rotate).performClick();
        // One rotation swaps the sides to 20 x 40.
        assertEquals(20, shown(page).getWidth());
        assertEquals(40, shown(page).getHeight());

        page.findViewById(R.id.btnEdit).performClick();
        // Saving finishes the page and writes the rotated photo, 20 pixels wide.
        assertTrue(page.isFinishing());
        try (FileInputStream saved = new FileInputStream(new File(CalendarPage.mediaStorageDir, id + ".jpg"))) {
            assertEquals(20, BitmapFactory.decodeStream(saved).getWidth());
        }

        Activity again = open(12, id);
        assertEquals(20, shown(again).getWidth());
        assertEquals(40, shown(again).getHeight());
        // Reopened, the saved page shows the rotated photo and its read-only button row.
        assertEquals(View.VISIBLE, again.findViewById(R.id.btnLine).getVisibility());
    }

    @Test
    public void cameraShotShowsAndItsTempFileGoes() throws Exception {
        withDiary();
        launch();
        Activity page = open(19, page(today(), 19));

        page.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The camera is asked to write to a file URI, which the test fills as the camera would.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("file", output.getScheme());
        File shot = jpeg(new File(output.getPath()), 80, 40);
        // The result intent is null, so the photo has to come from the output file, not from the
        // data.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertEquals(40, shown(page).getWidth());
        // The photo is shown and its temporary file is removed.
        assertFalse(shot.exists());
    }

    @Test
    public void emptyGalleryAnswerAndUndecodableCameraShotLeaveThePageAsItWas() throws Exception {
        withDiary();
        launch();
        Activity page = open(12, page(today(), 12));

        page.findViewById(R.id.gallery).performClick();
        // RESULT_OK without data must not be taken as a picked photo.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        page.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // The camera file holds bytes that are no image, so decoding it gives no bitmap.
            out.write("not a picture".getBytes());
        }
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, null);

        // Neither answer set a photo or showed the rotate button, and the page stays open.
        assertNull(PagePicture.bmPhoto);
        assertEquals(View.GONE, page.findViewById(R.id.rotate).getVisibility());
        assertFalse(page.isFinishing());
    }

    @Test
    public void filterThumbnailPutsTheFilteredPhotoOnThePage() throws Exception {
        withDiary();
        // Subscribed, so PhotoFilter opens without a prompt.
        paidCalendar();
        int id = savedPhotoPage(24);
        Activity page = open(24, id);
        Bitmap before = PagePicture.bmPhoto;
        // Loading a saved photo does not count as a change.
        assertFalse(PagePicture.bChanged);

        edit(page);
        page.findViewById(R.id.filter).performClick();
        Intent intent = nextStarted();
        assertEquals(PhotoFilter.class.getName(), intent.getComponent().getClassName());
        // The filter screen receives the page type, 24, as the "page" extra.
        assertEquals(24, intent.getIntExtra("page", 0));
        Activity filter = start(intent).get();
        // No subscription prompt appears on a paid calendar.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        GridLayout thumbnails = filter.findViewById(R.id.filters);
        // Fifteen filter thumbnails.
        assertEquals(15, thumbnails.getChildCount());

        // Choosing the first thumbnail closes PhotoFilter, replaces the static photo with a new
        // bitmap, marks it changed and shows it on the page.
        thumbnails.getChildAt(0).performClick();
        assertTrue(filter.isFinishing());
        assertTrue(PagePicture.bChanged);
        assertNotSame(before, PagePicture.bmPhoto);
        assertSame(PagePicture.bmPhoto, shown(page));
        int pixel = PagePicture.bmPhoto.getPixel(20, 10);
        // At a pixel inside the 40 x 20 photo, red and blue now differ by at most 2, while the
        // source colour had red 200 and blue 40.
        assertEquals(Color.red(pixel), Color.blue(pixel), 2);
    }

    @Test
    public void unpaidFilterScreenPromptsAndNoThanksLeavesThePhoto() throws Exception {
        withDiary();
        launch();
        // Not subscribed: the calendar was launched without paidCalendar.
        int id = savedPhotoPage(12);
        Activity page = open(12, id);
        Bitmap before = PagePicture.bmPhoto;
        edit(page);
        page.findViewById(R.id.filter).performClick();
        Activity filter = start(nextStarted()).get();
        // The thumbnails are built even though a prompt follows.
        assertEquals(15, ((GridLayout) filter.findViewById(R.id.filters)).getChildCount());

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt instanceof SubscribeAlert && prompt.isShowing());
        // The negative button closes the filter screen and leaves the very same bitmap object in
        // place.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleMainLooper();
        assertTrue(filter.isFinishing());
        assertSame(before, PagePicture.bmPhoto);
    }

    @Test
    public void openingAnotherPhotoPageDropsThePreviousPhoto() throws Exception {
        withDiary();
        launch();
        int withPhoto = savedPhotoPage(26);
        // Opening the type 26 page loads its photo into the static bmPhoto.
        open(26, withPhoto);
        int empty = page(today(), 27);
        Activity page = open(27, empty);

        // The empty type 27 page must clear the previous page's photo rather than show it.
        assertNull(PagePicture.bmPhoto);
        assertNull(((ImageView) page.findViewById(R.id.photo)).getDrawable());
        assertEquals(View.GONE, page.findViewById(R.id.rotate).getVisibility());
        page.onBackPressed();
        // Back on the untouched page writes no jpg and deletes its row.
        assertFalse(new File(CalendarPage.mediaStorageDir, empty + ".jpg").exists());
        assertEquals(0, DatabaseUtils.queryNumEntries(VariableStorage.dbDiary, "pages", "id = ?", new String[]{String.valueOf(empty)}));
    }

    @Test
    public void afterARestartTheWholeDayFeedShowsTheSavedPhoto() throws Exception {
        withDiary();
        launch();
        savedPhotoPage(12);
        // a new process: the app's static state is gone, the files and the grants stay
        CalendarPage.mediaStorageDir = null;
        PagePicture.bmPhoto = null;

        Activity calendar = launch().get();
        // Today's list, whose row 0 is the photo page saved above.
        ListView day = day(calendar, Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).findViewById(R.id.pageList);
        day.performItemClick(null, 0, day.getAdapter().getItemId(0));
        // The unrotated photo, saved at 40 x 20, is loaded again from its file.
        assertEquals(40, shown(start(nextStarted()).get()).getWidth());
    }
}
