// Stand-in for Google Drive's DriveContents (play-services-drive, not served): the stored bytes of
// an opened file, or the bytes written for a new one.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final InputStream inputStream;
    private final ByteArrayOutputStream outputStream;

    DriveContents(InputStream inputStream, ByteArrayOutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    byte[] written() {
        return outputStream.toByteArray();
    }
}
