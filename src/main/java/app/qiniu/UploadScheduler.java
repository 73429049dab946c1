package app.qiniu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.frwuc.s3fileuploader.UploadService;

import java.util.Calendar;
import java.util.List;

/** Saving the settings: the store, the time check and the daily upload alarms. */
public abstract class UploadScheduler {

    public static void savePref(Context context, String key, String value) {
        util.Prefs.putString(context, key, value);
    }

    /** 24-hour HH:mm, e.g. "09:30"; "9:30", "24:00" and "09:60" are refused. */
    public static boolean isValidTime(String time) {
        return time != null && time.matches("([01]\\d|2[0-3]):[0-5]\\d");
    }

    /**
     * Sets one daily alarm for each time, starting UploadService with its action. Each alarm's
     * request code is its minute of the day, so the earlier alarms are cancelled first.
     */
    public static void scheduleUploads(Context context, List<String> times) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int code = 0; code < 24 * 60; code++) {
            PendingIntent old = uploadIntent(context, code, PendingIntent.FLAG_NO_CREATE);
            if (old != null) {
                alarms.cancel(old);
                old.cancel();
            }
        }
        for (String time : times) {
            int hour = Integer.parseInt(time.substring(0, 2));
            int minute = Integer.parseInt(time.substring(3, 5));
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, hour);
            next.set(Calendar.MINUTE, minute);
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_MONTH, 1);
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                    uploadIntent(context, hour * 60 + minute, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    private static PendingIntent uploadIntent(Context context, int code, int flags) {
        Intent intent = new Intent(context, UploadService.class).setAction(UploadService.ACTION_UPLOAD);
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(context, code, intent, flags)
                : PendingIntent.getService(context, code, intent, flags);
    }
}
