/*
 * Handles the browser dialog's buttons. Action 0 reloads the current listing, and any other action
 * reports the current path to the browser's callback and then closes the dialog.
 */
package app.filesync;

import android.content.DialogInterface;

/** 浏览器 Dialog 按钮点击委托：重新加载，或回传当前路径并关闭。 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final FileBrowser browser;

    public DialogClickListener(FileBrowser browser, int action) {
        this.action = action;
        this.browser = browser;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        String path;
        if (action != 0) {
            // Local paths go out unchanged; in the other mode the path first passes through
            // FileBrowser.trimTrailingSlashes.
            path = browser.mode == FileBrowser.MODE_LOCAL
                    ? browser.currentPath
                    : FileBrowser.trimTrailingSlashes(browser.currentPath);
            if (browser.callback != null) {
                browser.callback.onPathChosen(path);
            }
            // The callback runs before the dismiss, so it is called while the dialog is still
            // open.
            if (browser.dialog != null) {
                browser.dialog.dismiss();
            }
        } else {
            browser.reload();
        }
    }
}
