// Stand-in for Google Drive's MetadataChangeSet (play-services-drive, not served): the title and
// custom properties a new file or folder gets.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetadataChangeSet {
    final String title;
    final Map<CustomPropertyKey, String> customProperties;

    private MetadataChangeSet(String title, Map<CustomPropertyKey, String> customProperties) {
        this.title = title;
        this.customProperties = customProperties;
    }

    public static class Builder {
        private String title;
        private final Map<CustomPropertyKey, String> customProperties = new LinkedHashMap<>();

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            customProperties.put(key, value);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, customProperties);
        }
    }
}
