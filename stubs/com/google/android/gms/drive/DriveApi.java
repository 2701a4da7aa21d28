// Stand-in for Google Drive's DriveApi (play-services-drive, not served): sync, root folder,
// queries over the whole Drive and new contents, on the local tree that Drive keeps.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.ByteArrayOutputStream;

public class DriveApi {
    DriveApi() {
    }

    /** Nothing is remote, so there is nothing to fetch: it succeeds when the root folder is there. */
    public PendingResult<Status> requestSync(GoogleApiClient apiClient) {
        return PendingResults.immediatePendingResult(Drive.root().isDirectory()
                ? Drive.success() : Drive.failure("No Drive folder"));
    }

    public DriveFolder getRootFolder(GoogleApiClient apiClient) {
        return new DriveFolder(new DriveId(Drive.root()));
    }

    /** Searches every folder of the Drive. */
    public PendingResult<MetadataBufferResult> query(GoogleApiClient apiClient, Query query) {
        return getRootFolder(apiClient).search(query, true);
    }

    /** New contents for writing; they are stored by DriveFolder.createFile. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient apiClient) {
        return PendingResults.immediatePendingResult(new DriveContentsResult(Drive.success(),
                new DriveContents(null, new ByteArrayOutputStream())));
    }

    public static class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }
}
