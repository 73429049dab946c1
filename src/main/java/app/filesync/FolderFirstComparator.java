/*
 * Puts every directory before every file, then compares within each group using the directory
 * comparator or the file comparator.
 */
package app.filesync;

import java.util.Comparator;

import sorting.EntryComparator;

/** 目录在前、文件在后；同类内使用对应比较器。 */
public final class FolderFirstComparator implements Comparator {
    public final Comparator directoryComparator;
    public final Comparator fileComparator;

    public FolderFirstComparator(EntryComparator directoryComparator, EntryOrderComparator fileComparator) {
        this.directoryComparator = directoryComparator;
        this.fileComparator = fileComparator;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        FileEntry a = (FileEntry) lhs;
        FileEntry b = (FileEntry) rhs;
        // The folder-first rule ignores the sort direction, so descending orders still list
        // directories on top.
        if (a.isDirectory != b.isDirectory) return a.isDirectory ? -1 : 1;
        return (a.isDirectory ? directoryComparator : fileComparator).compare(a, b);
    }
}
