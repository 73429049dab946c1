/*
 * Takes a path picked in a directory browser and writes it into one of SettingsFragment's inputs,
 * then shows a long toast reminding the user to save. Kind 0 fills the local folder field, and any
 * other kind fills the cloud directory field.
 */
package app.filesync;

import android.widget.Toast;

public final class DirectoryPickCallback implements PathCallback {
    public final int kind;
    public final app.filesync.SettingsFragment settingsFragment;

    public DirectoryPickCallback(SettingsFragment settingsFragment, int kind) {
        this.kind = kind;
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onPathChosen(String chosenPath) {
        switch (kind) {
            case 0:
                settingsFragment.localDirInput.setText(chosenPath);
                Toast.makeText(settingsFragment.requireContext(), "已选择本地文件夹：" + chosenPath + "\n记得点下方「保存配置」", Toast.LENGTH_LONG).show();
                break;
            default:
                settingsFragment.qiniuDirInput.setText(chosenPath);
                // An empty cloud path means the bucket root, so the toast names the root instead
                // of showing a blank.
                String display = chosenPath.isEmpty() ? "（bucket 根目录）" : chosenPath;
                Toast.makeText(settingsFragment.requireContext(), "已选择云端目录：" + display + "\n记得点下方「保存配置」", Toast.LENGTH_LONG).show();
                break;
        }
    }
}
