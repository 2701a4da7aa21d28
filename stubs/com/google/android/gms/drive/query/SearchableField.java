// Stand-in for Google Drive's SearchableField (play-services-drive, not served): the metadata a
// query filter can test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.function.Function;

public final class SearchableField<T> {
    public static final SearchableField<String> TITLE = new SearchableField<>(Metadata::getTitle);
    public static final SearchableField<Boolean> TRASHED = new SearchableField<>(Metadata::isTrashed);
    public static final SearchableField<String> MIME_TYPE =
            new SearchableField<>(Metadata::getMimeType);

    final Function<Metadata, T> value;

    private SearchableField(Function<Metadata, T> value) {
        this.value = value;
    }
}
