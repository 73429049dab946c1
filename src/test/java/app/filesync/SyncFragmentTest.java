/*
 * Tests the sync tab's summary, the sync-now button, local browsing and auto sync on open.
 * configure() writes the credential and directory preferences and can grant storage permission;
 * start() launches a new activity and takes the sync fragment, which is the default content.
 * upload() takes the next service intent the app started and checks whether an upload was
 * requested, with null meaning none.
 */
package app.filesync;

import static org.junit.Assert.*;
import static app.filesync.SettingsFragmentTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import com.frwuc.s3fileuploader.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class SyncFragmentTest {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity a;

    @Before @After
    public void reset() {
        // AutoSyncPrefs.started is static and so outlives a single activity; clearing it before
        // and after each test stops one test's auto sync from blocking another's.
        AutoSyncPrefs.started.set(false);
    }

    void configure(boolean granted) {
        // Each key is stored as its own name plus "1", which is why the bucket line reads
        // "bucket1".
        for (String k : new String[]{"access_key", "secret_key", "bucket"}) Prefs.putString(app, k, k + "1");
        Prefs.putString(app, "local_dir", "/l");
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    SyncFragment start() {
        a = Robolectric.setupActivity(MainActivity.class);
        return (SyncFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    Intent upload(boolean started) {
        Intent i = shadowOf(app).getNextStartedService();
        // A missing intent counts as no upload, so upload(false) passes when no service was
        // started.
        assertEquals(started ? UploadService.ACTION_UPLOAD : null, i == null ? null : i.getAction());
        return i;
    }

    @Test
    public void summaryShowsSettingsAndReadiness() {
        SyncFragment f = start();
        assertEquals("状态：未完成配置", text(f.tvStatus));
        assertEquals(View.VISIBLE, f.tvHint.getVisibility());
        // Configured without storage permission still counts as ready; permission is only asked
        // for when syncing.
        configure(false);
        Prefs.putString(app, "qiniu_dir", "c/d");
        f = start();
        assertEquals("Bucket：bucket1", text(f.tvBucket));
        assertEquals("本地目录：/l", text(f.tvDirs));
        assertEquals("云端目录：c/d", text(f.tvCloud));
        assertEquals("状态：已配置，就绪", text(f.tvStatus));
        assertEquals(View.GONE, f.tvHint.getVisibility());
    }

    @Test
    public void syncNowStartsUpload() {
        configure(true);
        SyncFragment f = start();
        a.findViewById(R.id.btn_sync_now).performClick();
        assertEquals(UploadService.class.getName(), upload(true).getComponent().getClassName());
        assertTrue(text(f.tvStatus).contains("正在同步"));
        // Emptying one credential is enough to block the next sync with a toast and no service
        // start.
        Prefs.putString(app, "access_key", "");
        a.findViewById(R.id.btn_sync_now).performClick();
        assertEquals("请先到「设置」填写七牛云 AK/SK/Bucket", ShadowToast.getTextOfLatestToast());
        upload(false);
    }

    @Test
    public void syncNowResumesAfterPermission() {
        configure(false);
        start();
        a.findViewById(R.id.btn_sync_now).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // The fragment asks with request code 1001, and the same code must come back for the sync
        // to resume.
        assertEquals(1001, req.requestCode);
        upload(false);
        shadowOf(app).grantPermissions(req.requestedPermissions);
        a.onRequestPermissionsResult(1001, req.requestedPermissions, new int[]{0, 0});
        upload(true);
    }

    @Test
    public void browseLocalSavesAtOnce() throws Exception {
        SyncFragment f = start();
        a.findViewById(R.id.btn_browse_cloud).performClick();
        assertEquals("请先到「设置」填写七牛云 AK / SK / Bucket", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String dir = app.getFilesDir().getAbsolutePath();
        Prefs.putString(app, "local_dir", dir);
        a.findViewById(R.id.btn_browse_local).performClick();
        // The preference is cleared before confirming, so the final assertion proves that the
        // positive button saves the browsed path at once and refreshes the summary.
        Prefs.putString(app, "local_dir", "");
        FileBrowser.BG.submit(() -> { }).get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(dir, Prefs.getString(app, "local_dir", null));
        assertEquals("本地目录：" + dir, text(f.tvDirs));
    }

    @Test
    public void autoSyncOncePerProcess() {
        configure(true);
        // commit() writes synchronously, so the flag is visible when the activity starts.
        app.getSharedPreferences("s3_fileuploader_prefs", 0).edit().putBoolean("auto_sync_on_open", true).commit();
        SyncFragment f = start();
        upload(true);
        assertEquals("状态：正在同步，请查看通知栏...", text(f.tvStatus));
        // The second launch finds the static started flag set and does not start another upload.
        start();
        upload(false);
    }
}
