// Stand-in for Google Drive's DriveId (play-services-drive, not served): names an item of the
// local Drive tree by its path.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {
    /** The item's content: a file, or the folder's directory. */
    final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }
}
