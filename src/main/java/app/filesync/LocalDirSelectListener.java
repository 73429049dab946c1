package app.filesync;

import android.view.View;
import android.widget.AdapterView;

/**
 * The Settings tab's local-folder spinner: a common folder fills the local folder input, and the
 * last (custom) item leaves the text as it is.
 */
public final class LocalDirSelectListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object target;

    public LocalDirSelectListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position < SettingsFragment.DEFAULT_DIRS.length) {
            ((SettingsFragment) target).localDirInput.setText(SettingsFragment.DEFAULT_DIRS[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
