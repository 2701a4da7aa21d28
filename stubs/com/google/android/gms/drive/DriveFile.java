// Stand-in for Google Drive's DriveFile (play-services-drive, not served): opens a stored file for
// reading and deletes it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    /**
     * Opens the stored bytes for reading, the one mode the app uses. The bytes are on this
     * machine, so nothing is downloaded and the listener is not called.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient apiClient, int mode,
            DownloadProgressListener listener) {
        DriveApi.DriveContentsResult result;
        try {
            result = new DriveApi.DriveContentsResult(Drive.success(),
                    new DriveContents(new FileInputStream(driveId.file), null));
        } catch (FileNotFoundException e) {
            result = new DriveApi.DriveContentsResult(Drive.failure(e.toString()), null);
        }
        return PendingResults.immediatePendingResult(result);
    }

    /** Deletes the file for good: its metadata first, so it leaves every query at once. */
    public PendingResult<Status> delete(GoogleApiClient apiClient) {
        boolean deleted = new File(driveId.file.getPath() + Metadata.SUFFIX).delete()
                && driveId.file.delete();
        return PendingResults.immediatePendingResult(deleted
                ? Drive.success() : Drive.failure("Cannot delete " + driveId.file));
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
