/*
 * Runs the whole app end to end: it points the preferences at the StubCloud credentials and a
 * local folder holding one file, then drives a full upload through UploadService. Each tab is then
 * checked for its fragment class, visibility and selected button before the screen is drawn to a
 * bitmap.
 */
package com.frwuc.s3fileuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.filesync.AboutFragment;
import app.filesync.ExecutionFragment;
import app.filesync.LogsFragment;
import app.filesync.SettingsFragment;
import app.filesync.SyncFragment;
import qiniustub.StubCloud;
import util.Prefs;

/**
 * The start: with the settings pointing at the cloud stand-in, syncs one file, then opens each tab and saves a
 * PNG of it to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {

    @Test
    public void opensEachTab() throws Exception {
        StubCloud.start();
        // An absolute path under target/, so the stored local_dir stays valid whatever the working
        // directory resolves to later.
        File phone = new File("target/stub/phone").getAbsoluteFile();
        phone.mkdirs();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Prefs.putString(app, "access_key", StubCloud.AK);
        Prefs.putString(app, "secret_key", StubCloud.SK);
        Prefs.putString(app, "bucket", StubCloud.BUCKET);
        Prefs.putString(app, "local_dir", phone.getPath());
        java.nio.file.Files.write(new File(phone, "hello.txt").toPath(), "hello".getBytes());
        // Permission is granted before launch, so sync now starts the service directly instead of
        // asking first.
        shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // One sync through the stand-in, so the records and logs tabs have rows to show.
        activity.findViewById(R.id.btn_sync_now).performClick();
        // Robolectric records the started service but does not run it, so the test builds
        // UploadService from that intent and calls create and onStartCommand itself.
        Robolectric.buildService(UploadService.class, shadowOf((android.app.Application) app).getNextStartedService())
                .create().startCommand(0, 1);
        UploadServiceTest.await();
        Class<?>[] expected = {SyncFragment.class, SettingsFragment.class, ExecutionFragment.class,
                LogsFragment.class, AboutFragment.class};
        File screens = new File("target/screens");
        screens.mkdirs();
        // expected must follow the same order as MainActivity.TABS, since both are read by the
        // same index.
        for (int i = 0; i < MainActivity.TABS.length; i++) {
            activity.findViewById(MainActivity.TABS[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
            assertEquals(expected[i], shown.getClass());
            assertTrue(shown.getView().isShown());
            assertTrue(activity.findViewById(MainActivity.TABS[i]).isSelected());
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the laid-out size of the decor view, fixed by the 360x640 dp
            // qualifiers, and NATIVE graphics mode is what makes draw() produce real pixels.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Files are named by tab index and overwritten on each run.
            try (FileOutputStream out = new FileOutputStream(new File(screens, "tab-" + i + ".png"))) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
