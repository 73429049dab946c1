package com.frwuc.s3fileuploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.filesync.UploadConfig;
import qiniustub.StubCloud;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    Application app;
    File local;
    File cloud;
    String dir = "up" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        local = new File(app.getCacheDir(), "pics");
        local.mkdirs();
        cloud = new File(StubCloud.start(), dir);
        String[] prefs = {"access_key", StubCloud.AK, "secret_key", StubCloud.SK, "bucket", StubCloud.BUCKET,
                "local_dir", local.getPath(), "qiniu_dir", dir};
        for (int i = 0; i < prefs.length; i += 2) Prefs.putString(app, prefs[i], prefs[i + 1]);
    }

    File add(String name) throws Exception {
        File f = new File(local, name);
        Files.write(f.toPath(), (name + " bytes").getBytes());
        return f;
    }

    void start(Intent intent) {
        Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
    }

    /** Idles the main looper (where the SDK completes) until the run ends. */
    static void await() throws Exception {
        for (int i = 0; UploadService.RUNNING.get() && i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    void run() throws Exception {
        start(new Intent(app, UploadService.class));
        await();
    }

    String log(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
    }

    @Test
    public void syncNowUploadsTheNewFiles() throws Exception {
        String[] names = {"a.jpg", "b.png", "c.txt"};
        for (String n : names) add(n);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_sync_now).performClick();
        start(shadowOf(app).getNextStartedService());
        activity.showTab(R.id.tab_sync);
        TextView status = activity.findViewById(R.id.tv_sync_status);
        assertEquals("状态：正在同步，请查看通知栏...", status.getText().toString());
        await();

        String uploads = log("uploads.log");
        assertEquals(3, uploads.split("\n").length);
        for (String n : names) {
            File f = new File(local, n);
            assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(cloud, n).toPath()));
            String key = dir + "/" + n;
            assertTrue(uploads.contains(" | 成功 | " + f.getAbsolutePath() + " | " + key + " | https://z0.qbox.me/" + key + "\n"));
        }
        assertTrue(log("exec.log").endsWith(" | 完成 | 成功=3 失败=0 跳过=0\n"));
    }

    @Test
    public void secondRunSendsOnlyFilesNotYetRecorded() throws Exception {
        add("a.jpg");
        run();
        assertTrue(new File(cloud, "a.jpg").delete());
        add("d.jpg");
        run();
        assertFalse(new File(cloud, "a.jpg").exists());
        assertTrue(new File(cloud, "d.jpg").exists());
        assertTrue(log("exec.log").endsWith(" | 完成 | 成功=1 失败=0 跳过=1\n"));
    }

    @Test
    public void wrongSecretKeyLogsTheFailure() throws Exception {
        File f = add("e.jpg");
        Prefs.putString(app, "secret_key", "wrong");
        run();
        assertFalse(cloud.exists());
        assertTrue(log("uploads.log").endsWith(" | 失败 | " + f.getAbsolutePath() + " | code=401 | bad token\n"));
        assertTrue(log("exec.log").endsWith(" | 完成 | 成功=0 失败=1 跳过=0\n"));
    }

    @Test
    public void uploadTokenIsSignedPolicyForTheBucket() throws Exception {
        String[] token = UploadService.uploadToken(new UploadConfig(app)).split(":");
        assertEquals(StubCloud.AK, token[0]);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(StubCloud.SK.getBytes(), "HmacSHA1"));
        assertEquals(Base64.getUrlEncoder().encodeToString(mac.doFinal(token[2].getBytes())), token[1]);
        JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(token[2])));
        assertEquals(StubCloud.BUCKET, policy.getString("scope"));
        long left = policy.getLong("deadline") - System.currentTimeMillis() / 1000;
        assertTrue(left > 3500 && left <= 3600);
    }
}
