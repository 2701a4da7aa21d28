// Stand-in for Google Drive's MetadataBuffer (play-services-drive, not served): the items a query
// found. As with Drive's data buffers, release() empties it, which also ends an iteration.
package com.google.android.gms.drive;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public void release() {
        items = Collections.emptyList();
    }

    @Override
    public Iterator<Metadata> iterator() {
        return new Iterator<Metadata>() {
            private int next;

            @Override
            public boolean hasNext() {
                return next < items.size();
            }

            @Override
            public Metadata next() {
                return items.get(next++);
            }
        };
    }
}
