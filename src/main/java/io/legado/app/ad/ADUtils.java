/*
 * Reads the build channel from the manifest meta-data and falls back to an empty string on any
 * failure. It also pins the first channel it sees in a private preferences file, so later calls
 * keep returning that first value.
 */
package io.legado.app.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The app's channel, by which AdManager.init excludes ads. Neither method returns null.
 */
public class ADUtils {
    /** The analytics SDK's channel key in the application's meta-data. */
    public static final String KEY_CHANNEL = "UMENG_CHANNEL";
    private static final String SP = "adutils";
    private static final String KEY_FIRST_CHANNEL = "firstchannel";

    /** The channel that the installed app was built for, "" when there is none. */
    public static String getAPKChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // The value is read as an Object and then turned to text, so a channel that the
                // manifest gives as a number still comes back as a string.
                Object channel = info.metaData.get(KEY_CHANNEL);
                if (channel != null) {
                    return channel.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The channel that the app had the first time it ran: the first call stores the current
     * channel, so an update from another channel keeps the first.
     */
    public static String getAPKFirstChannel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
        // The null default tells a first run apart from a stored empty channel. An empty channel
        // is stored too, so it stays even if a later update brings a real one.
        String first = prefs.getString(KEY_FIRST_CHANNEL, null);
        if (first == null) {
            first = getAPKChannel(context);
            prefs.edit().putString(KEY_FIRST_CHANNEL, first).apply();
        }
        return first;
    }
}
