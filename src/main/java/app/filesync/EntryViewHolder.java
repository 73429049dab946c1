/*
 * Caches a list row's four text views so that recycled rows skip findViewById.
 */
package app.filesync;

import android.widget.TextView;

public final class EntryViewHolder {
    public TextView iconView;
    public TextView nameView;
    public TextView metaView;
    public TextView tailView;
}
