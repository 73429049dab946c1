/*
 * Carries one finished background listing to the main thread and applies it to the browser. The
 * result is dropped when its request id differs from the browser's current counter, or when the
 * dialog is gone or hidden. Otherwise it hides the progress bar, then either shows the error or
 * sorts and installs the entries and updates the count and empty views.
 */
package app.filesync;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** 后台扫描完成后主线程切回更新列表，校验 requestId 丢弃过期结果。 */
public final class LoadResultRunnable implements Runnable {
    public final FileBrowser browser;
    public final int requestId;
    public final String error;
    public final List entries;

    public LoadResultRunnable(FileBrowser browser, int requestId, String error, ArrayList entries) {
        this.browser = browser;
        this.requestId = requestId;
        this.error = error;
        this.entries = entries;
    }

    @Override
    public final void run() {
        // A later reload changes requestCounter, so an older scan that finishes late cannot
        // overwrite newer results.
        if (requestId != browser.requestCounter) {
            return;
        }
        Dialog dialog = browser.dialog;
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        browser.loadingBar.setVisibility(View.GONE);
        // A non-null error marks a failed read: the list is cleared, the count shows 0, and the
        // error appears in the empty view.
        if (error != null) {
            EntryAdapter adapter = browser.adapter;
            adapter.entries = new ArrayList<>();
            adapter.notifyDataSetChanged();
            browser.countView.setText("共 0 项");
            browser.emptyView.setVisibility(View.VISIBLE);
            browser.emptyView.setText("读取失败：" + error);
            return;
        }
        List entries = this.entries;
        // A null list with no error is treated as an empty folder.
        if (entries == null) {
            entries = new ArrayList();
        }
        // Sorting uses the browser's order at the moment of delivery, so a sort change made during
        // loading still applies.
        browser.sortOrder.sort(entries);
        EntryAdapter adapter = browser.adapter;
        adapter.entries = entries;
        adapter.notifyDataSetChanged();
        browser.countView.setText("共 " + entries.size() + " 项");
        browser.emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        browser.emptyView.setText(browser.mode == FileBrowser.MODE_LOCAL
                ? "此文件夹内没有内容" : "该目录下没有内容");

    }
}
