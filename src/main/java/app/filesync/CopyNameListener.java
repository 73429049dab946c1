/*
 * Copies one file entry's name to the system clipboard as plain text when a dialog button is
 * pressed; the browser supplies the context and the entry is fixed at construction.
 */
package app.filesync;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/** 复制文件名到剪贴板。 */
public final class CopyNameListener implements DialogInterface.OnClickListener {
    public final FileBrowser browser;
    public final FileEntry entry;

    public CopyNameListener(FileBrowser browser, FileEntry entry) {
        this.browser = browser;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Context context = browser.context;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // If the clipboard service is unavailable, the click does nothing and no toast appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("文件名", entry.name));
            Toast.makeText(context, "已复制文件名", Toast.LENGTH_SHORT).show();
        }
    }
}
