/*
 * Handles the sync screen's buttons, chosen by kind. Kind 0 starts a sync, and kind 1 opens local
 * browsing. Any other kind opens the cloud folder browser, but only after checking that access
 * key, secret key and bucket are all saved. The chosen cloud folder comes back through a
 * PathSelectListener of kind 1, which stores it and refreshes the sync screen.
 */
package app.filesync;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import util.Prefs;

public final class SyncButtonListener implements View.OnClickListener {


    public final int kind;
    public final SyncFragment syncFragment;

        public SyncButtonListener(SyncFragment syncFragment, int kind) {

        this.kind = kind;
        this.syncFragment = syncFragment;
    }

    @Override
        public final void onClick(View v) {

    switch (kind) {
        case 0:
                syncFragment.syncNow();
            break;
        case 1:
                syncFragment.browseLocal();
            break;
        default:
            String ak = Prefs.getString(syncFragment.requireContext(), "access_key", "");
            String sk = Prefs.getString(syncFragment.requireContext(), "secret_key", "");
            String bucket = Prefs.getString(syncFragment.requireContext(), "bucket", "");
            // If any of the three values is null or empty, the user is sent to settings and no
            // browser opens.
            if (TextUtils.isEmpty(ak) || TextUtils.isEmpty(sk) || TextUtils.isEmpty(bucket)) {
                Toast.makeText(syncFragment.requireContext(),
                        "请先到「设置」填写七牛云 AK / SK / Bucket", Toast.LENGTH_LONG).show();
                return;
            }
            // The browser starts at the saved cloud folder, or at an empty path when none has been
            // saved.
            String initial = Prefs.getString(syncFragment.requireContext(), "qiniu_dir", "");
            FileBrowser.openCloudBrowser(
                    syncFragment.requireContext(),
                    ak, sk, bucket, initial,
                    new PathSelectListener(syncFragment,1));
    }


}
}
