/*
 * Stores a directory chosen in a picker. Kind 0 saves it as the local sync directory, and any
 * other kind saves it as the cloud directory. It then calls refreshStatus on the sync screen and
 * toasts the new path. Callers pick the kind. SyncButtonListener passes 1 for the cloud picker.
 */
package app.filesync;

import android.widget.Toast;

import util.Prefs;

/**
 * 目录选择回调：保存所选的本地/云端目录并刷新同步页。
 */
public final class PathSelectListener implements PathCallback {


    public final SyncFragment syncFragment;
    public final int kind;
    public PathSelectListener(SyncFragment syncFragment,int kind) {
        this.kind = kind;
        this.syncFragment = syncFragment;
    }

    @Override
    public final void onPathChosen(String path) {

        switch (kind) {
            case 0:
                Prefs.putString(syncFragment.requireContext(), "local_dir", path);
                // The refresh runs after the write, so the status reads the new directory.
                syncFragment.refreshStatus();
                Toast.makeText(syncFragment.requireContext(),
                        "已切换本地同步目录：" + path, Toast.LENGTH_LONG).show();
                break;
            default:
                Prefs.putString(syncFragment.requireContext(), "qiniu_dir", path);
                syncFragment.refreshStatus();
                // An empty cloud path is shown to the user as the bucket root, not as a blank.
                Toast.makeText(syncFragment.requireContext(),
                        "已切换云端目录：" + (path.isEmpty() ? "（bucket 根目录）" : path),
                        Toast.LENGTH_LONG).show();
                break;
        }


    }
}
