/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (not served on Maven Central): it sends
 * nothing and writes each event to android.util.Log, so a run shows which stats fired.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    public static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, eventId);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> params) {
        Log.i(TAG, eventId + " " + params);
    }
}
