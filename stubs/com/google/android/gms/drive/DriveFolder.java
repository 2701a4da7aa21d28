// Stand-in for Google Drive's DriveFolder (play-services-drive, not served): a directory of the
// local Drive tree. Each item in it is its content (a file, or a directory for a folder) named by
// a random id, with its metadata beside it in "<id>.properties".
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DriveFolder {
    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient apiClient,
            Query query) {
        return search(query, false);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient apiClient,
            MetadataChangeSet changeSet) {
        DriveFolderResult result;
        try {
            result = new DriveFolderResult(Drive.success(),
                    create(changeSet, MIME_TYPE, null).asDriveFolder());
        } catch (IOException e) {
            result = new DriveFolderResult(Drive.failure(e.toString()), null);
        }
        return PendingResults.immediatePendingResult(result);
    }

    /**
     * Stores the bytes written to the contents. The change set gives no MIME type, so, as Drive
     * does, it is taken from the title's extension.
     */
    public PendingResult<Status> createFile(GoogleApiClient apiClient, MetadataChangeSet changeSet,
            DriveContents contents) {
        String mimeType = URLConnection.guessContentTypeFromName(changeSet.title);
        try {
            create(changeSet, mimeType != null ? mimeType : "application/octet-stream",
                    contents.written());
            return PendingResults.immediatePendingResult(Drive.success());
        } catch (IOException e) {
            return PendingResults.immediatePendingResult(Drive.failure(e.toString()));
        }
    }

    /** The items in this folder, and when deep in every folder below it, that match the query. */
    PendingResult<DriveApi.MetadataBufferResult> search(Query query, boolean deep) {
        List<Metadata> found = new ArrayList<>();
        DriveApi.MetadataBufferResult result;
        try {
            collect(driveId.file, query, deep, found);
            result = new DriveApi.MetadataBufferResult(Drive.success(), new MetadataBuffer(found));
        } catch (IOException e) {
            result = new DriveApi.MetadataBufferResult(Drive.failure(e.toString()), null);
        }
        return PendingResults.immediatePendingResult(result);
    }

    private static void collect(File folder, Query query, boolean deep, List<Metadata> found)
            throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + folder);
        }
        for (File file : files) {
            if (file.getName().endsWith(Metadata.SUFFIX)) {
                Metadata metadata = Metadata.read(file);
                if (query.matches(metadata)) {
                    found.add(metadata);
                }
                if (deep && metadata.isFolder()) {
                    collect(metadata.getDriveId().file, query, true, found);
                }
            }
        }
    }

    /** Writes the content (a directory when content is null), then the metadata beside it. */
    private DriveId create(MetadataChangeSet changeSet, String mimeType, byte[] content)
            throws IOException {
        File item = new File(driveId.file, UUID.randomUUID().toString());
        if (content == null) {
            if (!item.mkdir()) {
                throw new IOException("Cannot create " + item);
            }
        } else {
            try (OutputStream out = new FileOutputStream(item)) {
                out.write(content);
            }
        }
        Metadata.write(item, changeSet, mimeType, content != null);
        return new DriveId(item);
    }

    public static class DriveFolderResult implements Result {
        private final Status status;
        private final DriveFolder folder;

        DriveFolderResult(Status status, DriveFolder folder) {
            this.status = status;
            this.folder = folder;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveFolder getDriveFolder() {
            return folder;
        }
    }
}
