/*
 * Checks that the backup screen uploads the diary database and photo files to a Drive folder
 * titled MyDiary, and that a restore brings them back. The restore is tried both from the offer
 * shown when a start finds no database and from the calendar menu. Each test seeds pages with the
 * shared helpers and drives the screens through button and dialog clicks. It then waits for the
 * Drive thread to start the next screen before checking calendar cells, photo files on external
 * storage, and the Drive folder as myDiary reads it back.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

public class BackupTest extends DiaryTest {
    /**
     * Photo content shared by every test; its length of 5 matters in the last test, where a 3-byte
     * edit differs in size and a 5-byte edit does not.
     */
    private static final byte[] JPG = {1, 2, 3, 4, 5};
    /**
     * Current month as yyyy-MM, so seeded pages fall in the month the calendar opens on.
     */
    private final String month = new SimpleDateFormat("yyyy-MM").format(new Date());

    /** Where the app keeps a photo page's picture (CalendarPage.mediaStorageDir). */
    private static File photo(int pageId) {
        return new File(Environment.getExternalStorageDirectory(), ".Diary/photos/" + pageId + ".jpg");
    }

    private static void write(File f, byte[] bytes) throws IOException {
        // Creates the .Diary/photos folders first, since FileOutputStream fails when the parent
        // folder does not exist.
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Copies in 1 KB chunks until read returns -1, then closes the stream, so callers can pass
        // a freshly opened stream inline.
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }

    private static void click(Activity activity, int text) {
        // Expects the content view's first child to hold the screen's buttons directly; each child
        // is cast to Button, and any whose text equals the string resource is clicked.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (activity.getString(text).contentEquals(((Button) buttons.getChildAt(i)).getText())) {
                buttons.getChildAt(i).performClick();
            }
        }
    }

    /** Waits up to 10 s for the Drive thread to start the next screen. */
    private Intent awaitStarted() throws InterruptedException {
        Intent started = null;
        // Each round sleeps 100 ms and idles the main looper, so work posted back from the Drive
        // thread runs before the started-activity queue is checked; after 100 empty rounds
        // assertNotNull fails the test.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(100);
            idleMainLooper();
            started = nextStarted();
        }
        assertNotNull(started);
        return started;
    }

    /**
     * The files in the Drive's MyDiary folder by title, or null without that folder. Drive calls
     * are awaited off the main thread, as GDrive does.
     */
    private static Map<String, byte[]> myDiary() throws Exception {
        ExecutorService drive = Executors.newSingleThreadExecutor();
        try {
            return drive.submit(new Callable<Map<String, byte[]>>() {
                @Override
                public Map<String, byte[]> call() throws IOException {
                    GoogleApiClient client = new GoogleApiClient.Builder(null).build();
                    // Stays null when no folder matches; with several matches the map is replaced
                    // per folder, so only the last folder's children remain.
                    Map<String, byte[]> files = null;
                    for (Metadata folder : Drive.DriveApi.query(client, new Query.Builder()
                            .addFilter(Filters.eq(SearchableField.TITLE, "MyDiary")).build()).await().getMetadataBuffer()) {
                        files = new HashMap<>();
                        for (Metadata file : folder.getDriveId().asDriveFolder()
                                .queryChildren(client, new Query.Builder().build()).await().getMetadataBuffer()) {
                            // Each child is keyed by its Drive title and read in full by the read
                            // helper, which also closes its stream.
                            files.put(file.getTitle(), read(file.getDriveId().asDriveFile()
                                    .open(client, DriveFile.MODE_READ_ONLY, null).await().getDriveContents().getInputStream()));
                        }
                    }
                    return files;
                }
            }).get();
        } finally {
            // Runs even when get throws, so the executor's thread does not outlive the test.
            drive.shutdown();
        }
    }

    @Test
    public void savedDiaryAndPhotoComeBackAfterTheDatabaseIsLost() throws Exception {
        withDiary();
        // Day 3 gets a text page and a type-12 photo page, whose picture is written to the path
        // its id gives.
        page(month + "-03", 1, "text", "a");
        int photoPage = page(month + "-03", 12);
        write(photo(photoPage), JPG);
        Activity calendar = launch().get();

        Activity backup = menu(calendar, R.string.backup);
        // Saving runs off the main thread; once it starts CalendarPage, the backup screen must
        // already be finishing.
        click(backup, R.string.save_backup);
        assertEquals(CalendarPage.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(backup.isFinishing());
        Map<String, byte[]> saved = myDiary();
        // Drive holds the database as diary.db and the photo under its page id, e.g. page 2
        // becomes 2.jpg.
        assertTrue(saved.containsKey("diary.db"));
        assertArrayEquals(JPG, saved.get(photoPage + ".jpg"));

        // Closing and clearing the static handle before deleting the file makes the next launch
        // find no database at all, the same state as a first start.
        VariableStorage.dbDiary.close();
        VariableStorage.dbDiary = null;
        app.deleteDatabase("diary.db");
        photo(photoPage).delete();
        // The calendar finds no database and starts the backup screen; its offer is answered yes
        // to restore.
        launch();
        start(nextStarted());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();

        // After the restore, day 3 again counts both pages and the photo file is back with its
        // saved bytes.
        Activity restored = start(awaitStarted()).get();
        assertEquals(CalendarPage.class, restored.getClass());
        assertEquals("3/2", cell(restored, 3));
        assertArrayEquals(JPG, read(new FileInputStream(photo(photoPage))));
    }

    @Test
    public void restoreWithoutBackupFolderStartsAnEmptyDiary() throws Exception {
        // With no database and nothing saved to Drive, answering yes to the restore offer must
        // still end in a calendar.
        launch();
        Activity backup = start(nextStarted()).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMainLooper();

        Intent next = awaitStarted();
        // The restore falls back to a reset diary, and the new calendar shows no pages on day 3.
        assertTrue(VariableStorage.bReset);
        assertTrue(backup.isFinishing());
        Activity empty = start(next).get();
        assertEquals(CalendarPage.class, empty.getClass());
        assertEquals("3/", cell(empty, 3));
        // Nothing was ever uploaded, so no MyDiary folder exists and myDiary returns null.
        assertNull(myDiary());
    }

    @Test
    public void restoreBringsBackTheSavedPagesAndOnlyMissingOrResizedPhotos() throws Exception {
        withDiary();
        // Photo pages on days 3, 4 and 5, each holding the same 5 bytes, are saved to Drive.
        int resized = page(month + "-03", 12), sameSize = page(month + "-04", 12), missing = page(month + "-05", 12);
        for (int id : new int[]{resized, sameSize, missing}) write(photo(id), JPG);
        Activity backup = menu(launch().get(), R.string.backup);
        click(backup, R.string.save_backup);
        Activity calendar = start(awaitStarted()).get();

        // After the backup, one photo shrinks to 3 bytes, one gets different bytes of the same
        // length, one is deleted along with its page row, and a new page is added on day 6.
        byte[] edited = {9, 9, 9, 9, 9};
        write(photo(resized), new byte[]{9, 9, 9});
        write(photo(sameSize), edited);
        photo(missing).delete();
        VariableStorage.dbDiary.delete("pages", "id = ?", new String[]{String.valueOf(missing)});
        page(month + "-06", 2);
        // Restoring from the menu needs no offer dialog and ends by starting a calendar.
        click(menu(calendar, R.string.backup), R.string.restore_backup);
        Activity restored = start(awaitStarted()).get();

        // The database is replaced as a whole: day 5's deleted page is back and day 6's newer page
        // is gone.
        assertEquals("5/1", cell(restored, 5));
        assertEquals("6/", cell(restored, 6));

        // Only a missing photo or one whose size differs from the saved copy is written back: 3
        // bytes against 5 is restored, the same-size edit is kept, and the deleted file returns.
        assertArrayEquals(JPG, read(new FileInputStream(photo(resized))));
        assertArrayEquals(edited, read(new FileInputStream(photo(sameSize))));
        assertArrayEquals(JPG, read(new FileInputStream(photo(missing))));
    }
}
