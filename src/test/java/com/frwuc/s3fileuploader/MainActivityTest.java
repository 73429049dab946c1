package com.frwuc.s3fileuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.filesync.AboutFragment;
import app.filesync.ExecutionFragment;
import app.filesync.LogsFragment;
import app.filesync.SettingsFragment;
import app.filesync.SyncFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensEachTab() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Class<?>[] expected = {SyncFragment.class, SettingsFragment.class, ExecutionFragment.class,
                LogsFragment.class, AboutFragment.class};
        for (int i = 0; i < MainActivity.TABS.length; i++) {
            activity.findViewById(MainActivity.TABS[i]).performClick();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
            assertEquals(expected[i], shown.getClass());
            assertTrue(shown.getView().isShown());
            assertTrue(activity.findViewById(MainActivity.TABS[i]).isSelected());
        }
    }
}
