/*
 * Reads and writes string settings in one private SharedPreferences file; readSetting is the same
 * lookup as getString.
 */
package util;

import android.content.Context;

/** String settings in the prefs file s3_fileuploader_prefs. */
public abstract class Prefs {

    public static final String PREF_NAME = "s3_fileuploader_prefs";

    public static String getString(Context context, String key, String def) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        // apply saves to disk in the background, and getString sees the new value at once.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String readSetting(Context context, String key, String def) {
        return getString(context, key, def);
    }
}
