// Stand-in for Google Drive's Filters (play-services-drive, not served): the equality filter.
package com.google.android.gms.drive.query;

public class Filters {
    private Filters() {
    }

    public static <T> Filter eq(SearchableField<T> field, T value) {
        return new Filter(field, value);
    }
}
