/*
 * Wraps a name comparator for sorting files, in one of two modes chosen by the order of the
 * constructor arguments. With (delegate, direction) it compares lastModified, using direction as
 * the sign and falling back to the delegate on equal times; with (direction, delegate) it returns
 * the delegate's result multiplied by direction.
 */
package app.filesync;

import java.util.Comparator;

import sorting.EntryComparator;

/**
 * variant 0：按修改时间比较并乘以方向 direction，时间相同时交给 delegate；
 * variant 1：delegate 的结果乘以方向 direction。
 */
public final class EntryOrderComparator implements Comparator {
    public final int variant;
    public final int direction;
    public final Comparator delegate;

    public EntryOrderComparator(int direction, EntryComparator delegate) {
        this.variant = 1;
        this.direction = direction;
        this.delegate = delegate;
    }

    public final int compareEntries(FileEntry a, FileEntry b) {
        if (variant != 0) {
            return delegate.compare(a, b) * direction;
        }
        long ta = a.lastModified;
        long tb = b.lastModified;
        if (ta != tb) {
            // With direction -1 and times 100 and 200, this returns 1, which puts the newer file
            // first; on a tie the delegate's result is returned without the sign applied.
            return ta < tb ? -direction : direction;
        }
        return delegate.compare(a, b);
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        return compareEntries((FileEntry) lhs, (FileEntry) rhs);
    }

    public EntryOrderComparator(EntryComparator delegate, int direction) {
        this.variant = 0;
        this.delegate = delegate;
        this.direction = direction;
    }
}
