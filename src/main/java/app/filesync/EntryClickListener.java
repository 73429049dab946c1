/*
 * Responds to a tap on a browser row. A directory becomes the browser's current path and is
 * reloaded, while a file opens an information dialog whose positive button copies the file name.
 */
package app.filesync;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

/** 列表行点击委托：目录进入，文件弹出信息。 */
public final class EntryClickListener implements AdapterView.OnItemClickListener {
    public final FileBrowser browser;

    public EntryClickListener(FileBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        FileEntry entry = browser.adapter.entries.get(pos);
        // A null slot in the entries list is ignored.
        if (entry == null) {
            return;
        }
        if (entry.isDirectory) {
            browser.currentPath = entry.path;
            browser.reload();
            return;
        }
        StringBuilder info = new StringBuilder()
                .append("文件名：").append(entry.name)
                .append("\n\n完整路径：").append(entry.path)
                .append("\n\n大小：").append(FileBrowser.formatSize(entry.size));
        // The modification time line is added only when lastModified is positive, the same rule
        // the row display uses.
        if (entry.lastModified > 0) {
            info.append("\n修改时间：").append(FileBrowser.DATE_FMT.format(new Date(entry.lastModified)));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(browser.context);
        builder.setTitle("文件信息");
        builder.setMessage(info.toString());
        CopyNameListener copy = new CopyNameListener(browser, entry);
        builder.setPositiveButton("复制文件名", copy);
        builder.setNegativeButton("关闭", null);
        Dialog dialog = builder.create();
        // Kind 1 makes the message selectable once the dialog appears, so the path can be copied
        // by hand.
        dialog.setOnShowListener(new DialogShowListener(1, dialog));
        dialog.show();
    }
}
