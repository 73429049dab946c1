/*
 * Handles checked-state changes, chosen by kind. Kind 0 saves the settings screen's auto-sync
 * switch and toasts the new state. Any other kind reads a listener from a Chip target and passes
 * the event on to it.
 */
package app.filesync;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.frwuc.s3fileuploader.R;
import com.google.android.material.chip.Chip;

public final class AutoSyncListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public AutoSyncListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (kind) {
            case 0:
                // Kind 0 expects the SettingsFragment as its target, and writes the same prefs
                // file and key that AutoSyncPrefs reads.
                SettingsFragment fragment = (SettingsFragment) target;
                Context context = fragment.requireContext();
                // apply() writes the value in the background, so a later read through
                // AutoSyncPrefs already sees it in memory.
                context.getSharedPreferences("s3_fileuploader_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("auto_sync_on_open", checked)
                        .apply();
                Toast.makeText(
                        fragment.requireContext(),
                        checked ? R.string.auto_sync_state_on : R.string.auto_sync_state_off,
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                CompoundButton.OnCheckedChangeListener listener = ((Chip) target).i;
                // If the chip has no listener, the change is dropped.
                if (listener != null) {
                    listener.onCheckedChanged(compoundButton, checked);
                }
        }


    }
}
