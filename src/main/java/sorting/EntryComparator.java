package sorting;

import java.util.Comparator;

import app.filesync.FileEntry;
import app.filesync.SortOrder;

/** Compares browser entries by name, ignoring case; the direction is applied by the caller. */
public final class EntryComparator implements Comparator<Object> {
    public final int kind;
    public final SortOrder order;

    public EntryComparator(int kind, SortOrder order) {
        this.kind = kind;
        this.order = order;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return ((FileEntry) lhs).name.compareToIgnoreCase(((FileEntry) rhs).name);
    }
}
