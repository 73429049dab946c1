/*
 * Feeds the browser's list view from a replaceable list of FileEntry rows, building each row from
 * a reused layout whose four text views are cached in an EntryViewHolder stored as the view's tag.
 * Callers replace the entries field and then call notifyDataSetChanged. The row text depends on
 * the entry's type, size and time, and on the browser's mode.
 */
package app.filesync;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.frwuc.s3fileuploader.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class EntryAdapter extends BaseAdapter {
    public final FileBrowser browser;
    /**
     * The load and sort code replaces this list as a whole; it starts empty, so the list shows
     * nothing before the first load.
     */
    public List<FileEntry> entries = new ArrayList<>();

    public EntryAdapter(FileBrowser browser) {
        this.browser = browser;
    }

    @Override public int getCount() { return entries.size(); }
    @Override public Object getItem(int position) { return entries.get(position); }
    /**
     * Ids are just positions, so they change when the list is re-sorted.
     */
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EntryViewHolder holder;
        // A new row is inflated and its views are looked up once; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(browser.context)
                    .inflate(R.layout.item_browser_entry, parent, false);
            holder = new EntryViewHolder();
            holder.iconView = convertView.findViewById(R.id.tv_entry_icon);
            holder.nameView = convertView.findViewById(R.id.tv_entry_name);
            holder.metaView = convertView.findViewById(R.id.tv_entry_meta);
            holder.tailView = convertView.findViewById(R.id.tv_entry_tail);
            convertView.setTag(holder);
        } else {
            holder = (EntryViewHolder) convertView.getTag();
        }

        FileEntry entry = entries.get(position);
        // Directories, image files (matched by extension) and other files each get their own icon
        // string.
        holder.iconView.setText(entry.isDirectory ? "\uD83D\uDCC1" : isImage(entry.name) ? "\uD83D\uDDBC" : "\uD83D\uDCC4");
        holder.nameView.setText(entry.name);
        holder.nameView.setTextColor(entry.isDirectory ? 0xFF1976D2 : 0xFF333333);
        String meta;
        if (entry.isDirectory) {
            meta = browser.mode == FileBrowser.MODE_LOCAL ? "文件夹" : "目录";
        } else {
            String size = FileBrowser.formatSize(entry.size);
            String time = entry.lastModified > 0 ? FileBrowser.DATE_FMT.format(new Date(entry.lastModified)) : "";
            // Files without a positive lastModified show only the size; otherwise the formatted
            // time follows the size after " · ".
            meta = time.isEmpty() ? size : (size + " · " + time);
        }
        holder.metaView.setText(meta);
        holder.tailView.setText(entry.isDirectory ? "进入 ›" : "");
        return convertView;
    }

    /**
     * Matches six image extensions regardless of case; Locale.ROOT keeps the lowercasing
     * independent of the device language, so "PHOTO.JPG" still matches.
     */
    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".bmp");
    }
}
