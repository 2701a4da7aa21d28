/*
 * Backs up the diary's SQLite database and its JPEG images to a Google Drive folder and restores
 * them, using the Drive Android API through one GoogleApiClient. save and load connect the client
 * if needed and record the request in iAction, which onConnected then dispatches; when already
 * connected they run do_save or do_load at once. Both work on a background thread because their
 * Drive calls block on await(), and both find the folder titled DRIVE_FOLDER before handing it to
 * SaveDB or LoadDB. Images are matched by name and compared by the byte size kept in their
 * IMAGE_SIZE property, so only new or resized ones are transferred.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the listener for its own client, so the connection outcome decides whether the pending
 * save or load runs.
 */
public class GDrive implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Created once in the constructor and used by every Drive call here; it is connected only on
     * demand by save or load.
     */
    public final GoogleApiClient mGoogleApiClient;
    /**
     * Used to start CalendarPage, to finish itself once a backup or restore is done, and to host
     * the resolution dialog in onConnectionFailed; context builds the client and the intents.
     */
    private final Activity activity;
    private final Context context;
    // Holds the image file size, used to detect changed images
    private final static CustomPropertyKey IMAGE_SIZE = new CustomPropertyKey("date", CustomPropertyKey.PRIVATE);

    /**
     * Pending request for onConnected: 0 means none, otherwise SAVE_DB or LOAD_DB. It is not
     * cleared after dispatch, so a later onConnected, such as after a reconnect, runs the same
     * action again.
     */
    private int iAction = 0;

    private static final int SAVE_DB = 1;
    private static final int LOAD_DB = 2;

    /**
     * Only builds the client with the Drive API and the file and app-folder scopes; no connection
     * is made until save or load is called.
     */
    public GDrive(Context context, Activity activity) {
        this.activity = activity;
        this.context = context;
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Connecting is asynchronous, so the save is deferred to onConnected through iAction.
     */
    public void save() {
        if ( !mGoogleApiClient.isConnected() ) {
            iAction = SAVE_DB;
            mGoogleApiClient.connect();
        } else {
            do_save();
        }
    }

    /**
     * Same deferral as save, for a restore.
     */
    public void load() {
        if ( !mGoogleApiClient.isConnected() ) {
            iAction = LOAD_DB;
            mGoogleApiClient.connect();
        } else {
            do_load();
        }
    }

    /**
     * Runs the whole backup on a new thread. For each untrashed folder titled DRIVE_FOLDER it
     * lists the JPEG children into a map keyed by original file name and passes it to SaveDB; if
     * none is found it creates the folder at the root and saves with an empty map, so every local
     * image is uploaded.
     */
    private void do_save() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Syncs first so the folder and file queries below see the current Drive state.
                Drive.DriveApi.requestSync(mGoogleApiClient).await();
                DriveFolder root = Drive.DriveApi.getRootFolder(mGoogleApiClient);
                if ( root == null )
                    return;

                // Find MyDiary folder
                DriveApi.MetadataBufferResult result = Drive.DriveApi.query(mGoogleApiClient,
                        new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                                .addFilter(Filters.eq(SearchableField.TITLE, VariableStorage.DRIVE_FOLDER))
                                .build()).await();

                // When the folder query itself fails, nothing is saved and no folder is created.
                if ( result.getStatus().isSuccess() ) {
                    boolean bFind = false;
                    MetadataBuffer buffer = result.getMetadataBuffer();
                    if ( buffer != null ) {
                        // Several folders with the same title each receive a full backup.
                        for( Metadata metadata: buffer ) {
                            if ( metadata != null ) {
                                bFind = true;

                                // Save
                                DriveFolder myDiary = metadata.getDriveId().asDriveFolder();

                                // Get images
                                DriveApi.MetadataBufferResult resultImages = myDiary.queryChildren(mGoogleApiClient, new Query.Builder()
                                        .addFilter(Filters.eq(SearchableField.TRASHED, false))
                                        .addFilter(Filters.eq(SearchableField.MIME_TYPE,"image/jpeg"))
                                        .build()).await();
                                Map<String, Metadata> metaImages = new HashMap<>();

                                if ( resultImages.getStatus().isSuccess() ) {
                                    MetadataBuffer images = resultImages.getMetadataBuffer();

                                    for( Metadata img: images ) {
                                        // Keyed by original file name, which SaveDB compares with
                                        // local file names; a duplicate name keeps the last entry.
                                        metaImages.put(img.getOriginalFilename(), img);
                                    }
                                }

                                SaveDB(myDiary, metaImages);
                                // SaveDB reads the images' metadata, so their buffer goes after it
                                if ( resultImages.getStatus().isSuccess() )
                                    resultImages.getMetadataBuffer().release();
                            }
                        }

                        buffer.release();
                    }

                    if ( !bFind ) { // Create MyDiary
                        MetadataChangeSet cs = new MetadataChangeSet.Builder()
                                .setTitle(VariableStorage.DRIVE_FOLDER)
                                .build();
                        // Awaited, so the folder exists before SaveDB writes into it.
                        DriveFolder.DriveFolderResult result1 = root.createFolder(mGoogleApiClient, cs).await();
                        SaveDB(result1.getDriveFolder(), new HashMap<String, Metadata>());
                    }
                }
            }
        });

        if (thread.getState() == Thread.State.NEW)
            thread.start();
    }

    /**
     * Restores on a new thread by passing each untrashed folder titled DRIVE_FOLDER to LoadDB. If
     * no such folder is found, or the query fails, bReset is set and the activity is replaced by
     * CalendarPage.
     */
    private void do_load() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Drive.DriveApi.requestSync(mGoogleApiClient).await();

                DriveFolder root = Drive.DriveApi.getRootFolder(mGoogleApiClient);
                if ( root == null )
                    return;

                // Find MyDiary folder
                DriveApi.MetadataBufferResult result = Drive.DriveApi.query(mGoogleApiClient,
                        new Query.Builder()
                                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                                .addFilter(Filters.eq(SearchableField.TITLE, VariableStorage.DRIVE_FOLDER))
                                .build()).await();

                boolean bFind = false;
                if ( result.getStatus().isSuccess() ) {
                    MetadataBuffer buffer = result.getMetadataBuffer();
                    if ( buffer != null ) {
                        for( Metadata metadata: buffer ) {
                            if ( metadata != null ) {
                                bFind = true;
                                // Load
                                DriveFolder myDiary = metadata.getDriveId().asDriveFolder();
                                LoadDB(myDiary);
                            }
                        }

                        buffer.release();
                    }
                }

                if ( !bFind ) { // No backup found, start over
                    VariableStorage.bReset = true;
                    activity.startActivity(new Intent(context, CalendarPage.class));
                    activity.finish();
                }
            }
        });

        if (thread.getState() == Thread.State.NEW)
            thread.start();
    }

    /**
     * Picks the DB_FILE_NAME child with the latest creation date, replaces the local database file
     * with its contents, then downloads the images that are missing locally or whose size differs
     * from their IMAGE_SIZE value, and opens CalendarPage. Without any database backup bReset is
     * set, but images are still fetched.
     */
    private void LoadDB(DriveFolder myDiary) {
        // Query database files
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TRASHED, false))
                .addFilter(Filters.eq(SearchableField.TITLE, VariableStorage.DB_FILE_NAME))
                .build();

        DriveApi.MetadataBufferResult result = myDiary.queryChildren(mGoogleApiClient, query).await();

        if ( result.getStatus().isSuccess() ) {
            MetadataBuffer buffer = result.getMetadataBuffer();

            if ( buffer != null ) {
                // First find last
                Date latest = null;
                DriveFile latestFile = null;

                for( Metadata metadata: buffer ) {
                    if ( metadata != null ) {
                        // Strict before, so among equal creation dates the first one listed stays.
                        // With backups created at 10:00 and 11:00, the 11:00 one wins.
                        if ( latest == null || latest.before(metadata.getCreatedDate()) ) {
                            latest = metadata.getCreatedDate();
                            latestFile = metadata.getDriveId().asDriveFile();
                        }
                    }
                }

                buffer.release();


                if (latest != null) {
                    DriveApi.DriveContentsResult result1 =
                            latestFile.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
                    // The stream is read to its end below and closed only after the copy.
                    InputStream inputStream = result1.getDriveContents().getInputStream();

                    try {
                        // An open database is closed before its file is replaced. If none is
                        // open, opening one once creates the database file and its directory, so
                        // the copy target's directory exists.
                        if (VariableStorage.dbDiary != null) {
                            VariableStorage.dbDiary.close();
                            // Cleared so later code reconnects through Utils.dbConnect instead of
                            // using the closed handle.
                            VariableStorage.dbDiary = null;
                        } else {
                            activity.openOrCreateDatabase(VariableStorage.DB_FILE_NAME, Context.MODE_PRIVATE, null).close();
                        }
                        // Removes the database with its -wal and -shm files, which other open
                        // connections would otherwise replay over the restored file.
                        SQLiteDatabase.deleteDatabase(VariableStorage.db_file_name);

                        // Writes the database file anew, copying 1024 bytes at a time until read
                        // returns -1.
                        OutputStream outputStream = new FileOutputStream(VariableStorage.db_file_name.getPath());
                        byte[] buffer1 = new byte[1024];
                        int length = inputStream.read(buffer1);
                        while (length != -1) {
                            outputStream.write(buffer1, 0, length);
                            length = inputStream.read(buffer1);
                        }
                        outputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        // A failed copy marks the data for reset, yet the images are still fetched
                        // and CalendarPage still opens.
                        VariableStorage.bReset = true;
                        e.printStackTrace();
                    }
                } else {
                    // The folder holds no database backup.
                    VariableStorage.bReset = true;
                }

                // Now get images
                DriveApi.MetadataBufferResult resultImages = myDiary.queryChildren(mGoogleApiClient, new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TRASHED, false))
                        .addFilter(Filters.eq(SearchableField.MIME_TYPE,"image/jpeg"))
                        .build()).await();

                if ( resultImages.getStatus().isSuccess() ) {
                    MetadataBuffer images = resultImages.getMetadataBuffer();

                    for( Metadata img: images ) {
                        Map<CustomPropertyKey, String> properties = img.getCustomProperties();

                        // Images without IMAGE_SIZE are skipped entirely.
                        if ( properties.containsKey(IMAGE_SIZE) ) {
                            String val = properties.get(IMAGE_SIZE);
                            // The local copy lives under the image's Drive title inside
                            // CalendarPage.mediaStorageDir.
                            File f = new File(CalendarPage.mediaStorageDir + "/" + img.getTitle());

                            if ( f.exists() ) {
                                // Check size
                                if ( Long.parseLong(val) != f.length() ) {
                                    // Delete and load again, if the image size isn't equal to saved value
                                    f.delete();

                                    loadImage(img.getDriveId().asDriveFile(), f);
                                }
                            } else {
                                loadImage(img.getDriveId().asDriveFile(), f);
                            }
                        }
                    }
                    images.release();
                }

                // Navigation happens only when the database query succeeded; otherwise LoadDB
                // returns without leaving the activity.
                if ( activity != null ) {
                    activity.startActivity(new Intent(context, CalendarPage.class));
                    activity.finish();
                }
            }

        }
    }

    /**
     * Downloads one Drive file into f synchronously, so it must run on the background thread. An
     * existing f is overwritten from its start because FileOutputStream truncates it; an
     * IOException sets bReset.
     */
    private void loadImage(DriveFile file, File f) {
        DriveApi.DriveContentsResult result =
                file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();
        InputStream inputStream = result.getDriveContents().getInputStream();

        try {
            f.createNewFile();
            OutputStream outputStream = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int length = inputStream.read(buffer);
            while (length != -1) {
                outputStream.write(buffer, 0, length);
                length = inputStream.read(buffer);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            VariableStorage.bReset = true;
            e.printStackTrace();
        }
    }

    /**
     * Uploads a fresh copy of the local database to myDiary, removes the earlier database copies
     * there, uploads each local image that images lacks or whose size changed, and opens
     * CalendarPage. An IOException or NullPointerException, for example from a null dbDiary or a
     * media directory listFiles cannot read, stops the remaining steps and skips the navigation.
     */
    private void SaveDB(DriveFolder myDiary, Map<String, Metadata> images) {
        DriveApi.DriveContentsResult result = Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
        MetadataChangeSet cs = new MetadataChangeSet.Builder()
                .setTitle(VariableStorage.DB_FILE_NAME)
                .setCustomProperty(new CustomPropertyKey("BackupDate", CustomPropertyKey.PUBLIC), new Date().toString())
                .build();

        DriveContents contents = result.getDriveContents();
        OutputStream outputStream = contents.getOutputStream();
        try {
            // the database runs in WAL mode: a checkpoint writes the pending pages into the file
            Cursor checkpoint = VariableStorage.dbDiary.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            checkpoint.moveToFirst();
            checkpoint.close();
            // Copies the database file byte for byte into the new Drive contents, 1024 bytes per
            // read.
            InputStream inputStream = new FileInputStream(VariableStorage.dbDiary.getPath());
            byte[] buffer = new byte[1024];
            int length = inputStream.read(buffer);
            while (length != -1) {
                outputStream.write(buffer, 0, length);
                length = inputStream.read(buffer);
            }
            inputStream.close();

            // Delete previous save
            Query query = new Query.Builder()
                    .addFilter(Filters.eq(SearchableField.TRASHED, false))
                    .addFilter(Filters.eq(SearchableField.TITLE, VariableStorage.DB_FILE_NAME))
                    .build();

            // Queried before createFile, so the new copy is not among the files deleted below.
            DriveApi.MetadataBufferResult result1 = myDiary.queryChildren(mGoogleApiClient, query).await();

            if ( result1.getStatus().isSuccess() ) {
                MetadataBuffer buffer1 = result1.getMetadataBuffer();
                if ( buffer1 != null ) {
                    for( Metadata mt: buffer1 ) {
                        if ( mt != null ) {
                            DriveFile df = mt.getDriveId().asDriveFile();
                            // Not awaited; the loop goes on while Drive processes each removal.
                            df.delete(mGoogleApiClient);
                        }
                    }

                    buffer1.release();
                }
            }

            // Now new create
            myDiary.createFile(mGoogleApiClient, cs, contents);

            // Now we save images
            File dir = CalendarPage.mediaStorageDir;
            // Each local file is matched by name with the Drive images gathered in do_save.
            for( File file: dir.listFiles() ) {
                if ( !images.containsKey(file.getName()) ) {
                    // Save new one
                    saveImage(file, myDiary);
                } else {
                    Metadata img = images.get(file.getName());
                    Map<CustomPropertyKey, String> properties = img.getCustomProperties();

                    // A local 20000-byte file against a stored "20480" replaces the Drive copy;
                    // equal sizes leave it untouched.
                    if ( file.length() != Long.parseLong( properties.get(IMAGE_SIZE) )  ) {
                        // Delete and save, if the image size isn't equal to saved value
                        img.getDriveId().asDriveFile().delete(mGoogleApiClient);
                        saveImage(file, myDiary);
                    }
                }
            }

            // Returns to CalendarPage only after every image has been handled.
            if ( activity != null ) {
                activity.startActivity(new Intent(context, CalendarPage.class));
                activity.finish();
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the file under its own name, with IMAGE_SIZE set to its length at upload time. For
     * example, a 20480-byte file stores "20480".
     */
    private void saveImage(File file, DriveFolder myDiary) {
        DriveApi.DriveContentsResult result = Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
        DriveContents contents = result.getDriveContents();
        OutputStream outputStream = contents.getOutputStream();
        MetadataChangeSet cs = new MetadataChangeSet.Builder()
                .setTitle(file.getName())
                .setCustomProperty(IMAGE_SIZE, String.valueOf(file.length()))
                .build();

        try {
            InputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int length = inputStream.read(buffer);
            while (length != -1) {
                outputStream.write(buffer, 0, length);
                length = inputStream.read(buffer);
            }
            inputStream.close();

            // Not awaited, so SaveDB moves on to the next image at once.
            myDiary.createFile(mGoogleApiClient, cs, contents);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the action recorded by save or load; with iAction still 0 nothing happens.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        switch (iAction) {
            case SAVE_DB:
                do_save();
                break;
            case LOAD_DB:
                do_load();
                break;
        }
    }

    /**
     * Replaces the activity with CalendarPage whenever the connection is suspended.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if ( activity != null ) {
            activity.startActivity(new Intent(context, CalendarPage.class));
            activity.finish();
        }
    }

    /**
     * Without a resolution the failure is ignored, and the requested save or load never runs.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Called whenever the API client fails to connect.
        if (!connectionResult.hasResolution()) {
            return;
        }
        // The failure has a resolution. Resolve it.
        try {
            // The resolution's outcome reaches the activity's onActivityResult with request code
            // DRIVE_RESOLVE.
            if ( activity != null )
                connectionResult.startResolutionForResult(activity, VariableStorage.DRIVE_RESOLVE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }
}
