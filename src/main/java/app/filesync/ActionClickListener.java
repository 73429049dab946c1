/*
 * Serves as one click listener for three actions, chosen by the kind passed to the constructor.
 * Kind 0 opens the extra string as a web address from an AboutFragment. Kind 1 starts a mail draft
 * from an AboutFragment. Any other kind toggles a collapsible view and its arrow label. The
 * meaning of target and extra depends on kind, so the caller must pair them to match the casts in
 * onClick.
 */
package app.filesync;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * This is an AboutFragment for kinds 0 and 1, and the body View to show or hide for any other
     * kind.
     */
    public final Object target;
    /**
     * This is the address string for kinds 0 and 1, and the arrow TextView for any other kind.
     */
    public final Object extra;
    public final int kind;

    public ActionClickListener(Object target, int kind, Object extra) {

        this.kind = kind;
        this.target = target;
        this.extra = extra;

    }

    @Override
        public final void onClick(View v) {
    switch (kind) {
        case 0:
                String url = (String)extra;

                ((AboutFragment)target).getClass();
                // If no app can handle the intent, the exception is swallowed and the click does
                // nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ((AboutFragment)target).startActivity(intent);
                } catch (Exception e) {
                    // 忽略异常
                }
            break;
        case 1:
                String email = (String) extra;
                ((AboutFragment)target).getClass();
                try {
                    // ACTION_SENDTO with a mailto URI limits the chooser to mail apps, and the
                    // extras prefill the recipient and the subject.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + email));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "s3-fileuploader 反馈");
                    ((AboutFragment)target).startActivity(intent);
                } catch (Exception e) {
                    // 忽略异常
                }

            break;
        // Visibility is read before it is changed. A visible body becomes GONE and its arrow shows
        // ▸, while a hidden or invisible one becomes VISIBLE with ▾.
        default:
            boolean visible = ((View)target).getVisibility() == View.VISIBLE;
            ((View)target).setVisibility(visible ? View.GONE : View.VISIBLE);
            ((TextView)extra).setText(visible ? "▸" : "▾");

    }
}
}
