package com.frwuc.s3fileuploader;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.filesync.AboutFragment;
import app.filesync.AutoSyncPrefs;
import app.filesync.ExecutionFragment;
import app.filesync.LogsFragment;
import app.filesync.SettingsFragment;
import app.filesync.SyncFragment;

/** The start: five tabs (Sync, Settings, Execution records, Logs, About) over one container. */
public class MainActivity extends AppCompatActivity {

    public static final int[] TABS = {R.id.tab_sync, R.id.tab_settings, R.id.tab_exec, R.id.tab_logs, R.id.tab_about};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int tab : TABS) {
            findViewById(tab).setOnClickListener(v -> showTab(v.getId()));
        }
        showTab(R.id.tab_sync);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // With the auto-sync switch on, opening the app starts one sync per process (after the tab's
        // onResume, so its status shows the running sync).
        if (AutoSyncPrefs.isAutoSyncEnabled(this) && AutoSyncPrefs.started.compareAndSet(false, true)) {
            ((SyncFragment) getSupportFragmentManager().findFragmentById(R.id.main_container)).syncNow();
        }
    }

    public void showTab(int tab) {
        Fragment fragment = tab == R.id.tab_settings ? new SettingsFragment()
                : tab == R.id.tab_exec ? new ExecutionFragment()
                : tab == R.id.tab_logs ? new LogsFragment()
                : tab == R.id.tab_about ? new AboutFragment()
                : new SyncFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commitNow();
        for (int id : TABS) {
            findViewById(id).setSelected(id == tab);
        }
    }

    /** Hands the results of permissions asked through the activity (the Sync tab's) to the tabs. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
