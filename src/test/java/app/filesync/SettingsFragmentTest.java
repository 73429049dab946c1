/*
 * Exercises the settings screen on a full activity: @Before switches to the settings tab and takes
 * the fragment, then each test edits its inputs, presses its buttons and checks the stored
 * preferences, the alarm, toasts and started intents. Saving both writes preferences and schedules
 * an alarm, which alarmMinute() reads back as minutes since midnight. open() can be called again
 * mid-test to rebuild the fragment from what was stored.
 */
package app.filesync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import com.frwuc.s3fileuploader.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    /**
     * Same preferences file the fragment writes to, so saved values can be read back directly.
     */
    SharedPreferences p = a.getSharedPreferences("s3_fileuploader_prefs", 0);
    ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
    SettingsFragment f;

    @Before
    public void open() {
        a.findViewById(R.id.tab_settings).performClick();
        f = (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void setTimes(String... t) {
        // Fills time rows from index 0 in order; rows past t.length keep whatever text they had.
        for (int i = 0; i < t.length; i++) ((EditText) f.timesContainer.getChildAt(i)).setText(t[i]);
    }

    int alarmMinute() {
        Calendar c = Calendar.getInstance();
        // Converts the next alarm's trigger time to minutes since midnight in the default time
        // zone, so 09:30 becomes 9 * 60 + 30 = 570.
        c.setTimeInMillis(am.peekNextScheduledAlarm().triggerAtTime);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    @Test
    public void saveStoresAndSchedules() {
        // Stored as "a/b": leading and trailing slashes are trimmed on save.
        f.qiniuDirInput.setText("/a/b/");
        f.localDirInput.setText("/no/such/dir");
        // Adds a new time row, which starts empty at index 2.
        f.addTimeButton.performClick();
        assertEquals("", text(f.timesContainer.getChildAt(2)));
        // "25:00" is out of range and the third row stays empty, so only "09:30" survives into the
        // stored set.
        setTimes("09:30", "25:00");
        f.saveButton.performClick();
        assertEquals("a/b", p.getString("qiniu_dir", null));
        assertEquals("/no/such/dir", p.getString("local_dir", null));
        assertEquals(Collections.singleton("09:30"), p.getStringSet("upload_times", null));
        // A missing local directory is still stored as typed; the only reaction is a warning
        // toast.
        assertTrue(ShadowToast.showedToast("提示：本地目录当前不存在，将按填写路径尝试扫描"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("配置已保存"));
        assertEquals(9 * 60 + 30, alarmMinute());
        // The alarm's PendingIntent targets UploadService with the upload action.
        Intent i = shadowOf(am.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(UploadService.class.getName(), i.getComponent().getClassName());
        assertEquals(UploadService.ACTION_UPLOAD, i.getAction());

        // Rebuilding the fragment shows that it reloads from preferences: one row for the single
        // valid time.
        open();
        assertEquals("a/b", text(f.qiniuDirInput));
        assertEquals(1, f.timesContainer.getChildCount());
        assertEquals("09:30", text(f.timesContainer.getChildAt(0)));
    }

    @Test
    public void resaveNeedsValidTimeAndReplacesAlarms() {
        // "9:30" lacks the leading zero and the second row is empty, so nothing is valid and
        // nothing is stored.
        setTimes("9:30", "");
        f.saveButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请至少设置一个有效的时间点"));
        assertNull(p.getStringSet("upload_times", null));
        // Only row 0 changes here; row 1 stays empty from the previous save.
        setTimes("10:00");
        f.saveButton.performClick();
        setTimes("11:00");
        f.saveButton.performClick();
        // Saving twice leaves one alarm at 11:00, so each save replaces the previous schedule.
        assertEquals(1, am.getScheduledAlarms().size());
        assertEquals(11 * 60, alarmMinute());
    }

    @Test
    public void spinnerFillsLocalInput() {
        // Selection is delivered through a posted callback, hence the looper drain before reading
        // the input.
        f.localDirSpinner.setSelection(2);
        idle();
        assertEquals("/sdcard/DCIM/Camera", text(f.localDirInput));
        f.localDirInput.setText("/mine");
        // The entry just past the preset directories leaves whatever the user typed.
        f.localDirSpinner.setSelection(SettingsFragment.DEFAULT_DIRS.length);
        idle();
        assertEquals("/mine", text(f.localDirInput));
    }

    @Test
    public void cardHeaderToggles() {
        View body = a.findViewById(R.id.body_qiniu);
        // The card starts expanded, so the first click collapses it (▸) and the second expands it
        // again (▾).
        for (String arrow : new String[]{"▸", "▾"}) {
            a.findViewById(R.id.header_qiniu).performClick();
            assertEquals(arrow.equals("▾"), body.getVisibility() == View.VISIBLE);
            assertEquals(arrow, text(a.findViewById(R.id.arrow_qiniu)));
        }
    }

    @Test
    public void autoSyncSwitchStores() {
        for (boolean on : new boolean[]{true, false}) {
            f.autoSyncSwitch.performClick();
            // The default is the opposite of the expected value, so a missing key fails the
            // assertion.
            assertEquals(on, p.getBoolean("auto_sync_on_open", !on));
            assertEquals(a.getString(on ? R.string.auto_sync_state_on : R.string.auto_sync_state_off),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void batteryButtonRequestsIgnore() {
        f.batteryButton.performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:com.frwuc.s3fileuploader", i.getDataString());
        // With activity checking on, starting an intent nothing resolves throws, and the fragment
        // answers with a toast.
        shadowOf(a.getApplication()).checkActivities(true);
        f.batteryButton.performClick();
        assertEquals("无法打开电池优化设置，请手动设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void browseLocalAsksPermissionThenPicks() throws Exception {
        f.browseCloudButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先填写 AK / SK / Bucket"));
        String dir = a.getFilesDir().getAbsolutePath();
        f.localDirInput.setText(dir);
        f.browseLocalButton.performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        // Without the read permission the fragment only asks for it; no dialog opens until the
        // grant arrives.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(a.getApplication()).grantPermissions(req.requestedPermissions);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0});
        FileBrowser.BG.submit(() -> { }).get();
        idle();
        // Clearing the input first proves that the positive button writes the browsed path back.
        f.localDirInput.setText("");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(dir, text(f.localDirInput));
    }
}
