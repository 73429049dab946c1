/*
 * Names the four list orders and sorts a list in place for the chosen order: directories first,
 * then files by name or by time, with the direction applied as a factor of -1 or 1.
 */
package app.filesync;

import java.util.Collections;
import java.util.List;

import sorting.EntryComparator;

public enum SortOrder
{
    NAME_ASC,
    NAME_DESC,
    TIME_ASC,
    TIME_DESC;

    public final boolean isTimeBased()
    {
        return this == TIME_ASC || this == TIME_DESC;
    }

    public final boolean isDescending()
    {
        return this == NAME_DESC || this == TIME_DESC;
    }

    public final void sort(List<FileEntry> entries)
    {
        // Null or empty lists return before any comparator is built.
        if (entries == null || entries.isEmpty())
        {
            return;
        }

        EntryComparator nameComparator = new EntryComparator(1, this);
        EntryOrderComparator fileComparator;
        if (isTimeBased())
        {
            int factor = isDescending() ? -1 : 1;
            // Time orders use the constructor that takes the delegate first, so files with equal
            // times fall back to the name comparator.
            fileComparator = new EntryOrderComparator(nameComparator, factor);
        }
        else
        {
            int factor = isDescending() ? -1 : 1;
            fileComparator = new EntryOrderComparator(factor, nameComparator);
        }
        Collections.sort(entries, new FolderFirstComparator(nameComparator, fileComparator));
    }
}
