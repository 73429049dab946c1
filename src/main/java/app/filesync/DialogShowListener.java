/*
 * Adjusts a dialog once it has been shown, chosen by kind. Kind 0 treats the target as a
 * FileBrowser and widens its dialog's window, and any other kind treats the target as an AppCompat
 * AlertDialog and makes its message text selectable. The target's type must match the kind, or the
 * cast throws.
 */
package app.filesync;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/** AlertDialog/浏览器 Dialog 展示后的通用自定义（尺寸 or 可选文本）委托。 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final Object target;

    public DialogShowListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                FileBrowser browser = (FileBrowser) target;
                Window window = browser.dialog.getWindow();
                if (window != null) {
                    // The width is 94% of the screen width in pixels, truncated, so 1080 px gives
                    // 1015 px; the height wraps the content.
                    int width = (int) (browser.context.getResources().getDisplayMetrics().widthPixels * 0.94f);
                    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                break;
            default:
                androidx.appcompat.app.AlertDialog dlg = (androidx.appcompat.app.AlertDialog) target;
                TextView messageView = dlg.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setTextIsSelectable(true);
                }
                break;
        }
    }
}
