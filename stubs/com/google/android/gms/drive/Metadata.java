// Stand-in for Google Drive's Metadata (play-services-drive, not served): an item's title, MIME
// type, created date, trashed flag and custom properties, read from its "<id>.properties" file.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Metadata {
    static final String SUFFIX = ".properties";
    /** Custom properties are stored as "custom.<visibility>.<key>". */
    private static final String CUSTOM = "custom.";

    private final DriveId driveId;
    private final Properties properties;

    private Metadata(DriveId driveId, Properties properties) {
        this.driveId = driveId;
        this.properties = properties;
    }

    static Metadata read(File metadataFile) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(metadataFile)) {
            properties.load(in);
        }
        String path = metadataFile.getPath();
        return new Metadata(new DriveId(new File(path.substring(0, path.length() - SUFFIX.length()))),
                properties);
    }

    /** A file's original filename is its first title, as Drive keeps it for uploaded content. */
    static void write(File item, MetadataChangeSet changeSet, String mimeType, boolean isFile)
            throws IOException {
        Properties properties = new Properties();
        properties.setProperty("title", changeSet.title);
        if (isFile) {
            properties.setProperty("originalFilename", changeSet.title);
        }
        properties.setProperty("mimeType", mimeType);
        properties.setProperty("createdDate", String.valueOf(System.currentTimeMillis()));
        // Every item is written with trashed set to false, and nothing in this stub ever sets it
        // to true, so isTrashed is false for each item made here. Drive, by contrast, lets an item
        // be trashed later.
        properties.setProperty("trashed", "false");
        for (Map.Entry<CustomPropertyKey, String> e : changeSet.customProperties.entrySet()) {
            properties.setProperty(CUSTOM + e.getKey().getVisibility() + "." + e.getKey().getKey(),
                    e.getValue());
        }
        try (OutputStream out = new FileOutputStream(item.getPath() + SUFFIX)) {
            properties.store(out, null);
        }
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return properties.getProperty("title");
    }

    public String getOriginalFilename() {
        return properties.getProperty("originalFilename");
    }

    public String getMimeType() {
        return properties.getProperty("mimeType");
    }

    public Date getCreatedDate() {
        return new Date(Long.parseLong(properties.getProperty("createdDate")));
    }

    public boolean isTrashed() {
        return Boolean.parseBoolean(properties.getProperty("trashed"));
    }

    boolean isFolder() {
        return DriveFolder.MIME_TYPE.equals(getMimeType());
    }

    public Map<CustomPropertyKey, String> getCustomProperties() {
        Map<CustomPropertyKey, String> custom = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(CUSTOM)) {
                int dot = name.indexOf('.', CUSTOM.length());
                custom.put(new CustomPropertyKey(name.substring(dot + 1),
                                Integer.parseInt(name.substring(CUSTOM.length(), dot))),
                        properties.getProperty(name));
            }
        }
        return custom;
    }
}
