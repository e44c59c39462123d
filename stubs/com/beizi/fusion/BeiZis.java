/*
 * Stand-in for the AdScope (BeiZi) ad SDK's entry (not served on Maven Central): it keeps the app
 * id it was given and starts nothing real.
 */
package com.beizi.fusion;

import android.content.Context;

public class BeiZis {
    public static String appId;

    public static void init(Context context, String appId) {
        BeiZis.appId = appId;
    }
}
