/*
 * Handles the browser's header buttons by action number. Action 0 moves to the parent of the
 * current path and reloads, 1 sorts by name, and 2 or any other number sorts by time. Pressing the
 * active criterion again flips its direction, while switching criteria starts with name ascending
 * or time descending. A sort change only re-sorts the entries already loaded and does not rescan.
 */
package app.filesync;

import android.view.View;

import java.io.File;

/** 浏览器顶部按钮点击委托：返回上级、按名称排序、按时间排序。 */
public final class SortClickListener implements View.OnClickListener {
    public final int action;
    public final FileBrowser browser;

    public SortClickListener(FileBrowser browser, int action) {
        this.action = action;
        this.browser = browser;
    }

    @Override
    public final void onClick(View v) {
        SortOrder timeAsc = SortOrder.TIME_ASC;
        SortOrder nameDesc = SortOrder.NAME_DESC;
        SortOrder timeDesc = SortOrder.TIME_DESC;
        SortOrder nameAsc = SortOrder.NAME_ASC;
        switch (action) {
            case 0:
                if (browser.canGoUp()) {
                    String parent;
                    if (browser.mode == FileBrowser.MODE_LOCAL) {
                        // Local mode takes the file system parent of the current path.
                        parent = new File(browser.currentPath).getParent();
                    } else {
                        String trimmed = FileBrowser.trimTrailingSlashes(browser.currentPath);
                        int lastSlash = trimmed.lastIndexOf('/');
                        // Remote parents keep their trailing slash: "a/b/c/" trims to "a/b/c", the
                        // last slash is at index 3, and the result is "a/b/". A path with no slash
                        // becomes the empty string.
                        parent = lastSlash < 0 ? "" : trimmed.substring(0, lastSlash + 1);
                    }
                    browser.currentPath = parent;
                    browser.reload();
                }
                break;
            case 1:
                // 已按名称排序时反转方向，否则切换为名称升序
                if (!browser.sortOrder.isTimeBased()) {
                    SortOrder reversed = timeAsc;
                    // Only name orders reach this mapping, which turns NAME_ASC into NAME_DESC and
                    // NAME_DESC into NAME_ASC.
                    int ordinal = browser.sortOrder.ordinal();
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal == 2) {
                                reversed = timeDesc;
                            }
                        } else {
                            reversed = nameAsc;
                        }
                    } else {
                        reversed = nameDesc;
                    }
                    nameAsc = reversed;
                }
                browser.sortOrder = nameAsc;
                browser.updateSortHeaders();
                EntryAdapter nameAdapter = browser.adapter;
                // Re-sorts the loaded list in place and redraws it, without rescanning.
                browser.sortOrder.sort(nameAdapter.entries);
                nameAdapter.notifyDataSetChanged();
                break;
            default:
                // 已按时间排序时反转方向，否则切换为时间降序
                if (browser.sortOrder.isTimeBased()) {
                    SortOrder reversed = timeAsc;
                    // Here TIME_ASC (ordinal 2) becomes TIME_DESC, and TIME_DESC (ordinal 3) keeps
                    // the preset TIME_ASC.
                    int ordinal = browser.sortOrder.ordinal();
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal == 2) {
                                reversed = timeDesc;
                            }
                        } else {
                            reversed = nameAsc;
                        }
                    } else {
                        reversed = nameDesc;
                    }
                    timeDesc = reversed;
                }
                browser.sortOrder = timeDesc;
                browser.updateSortHeaders();
                EntryAdapter timeAdapter = browser.adapter;
                browser.sortOrder.sort(timeAdapter.entries);
                timeAdapter.notifyDataSetChanged();
                break;
        }
    }
}
