/*
 * Stand-in for the YouTui ad SDK's entry (not served on Maven Central): it keeps the app id it was
 * given and starts nothing real.
 */
package com.alliance.ssp.ad.api;

import android.content.Context;

public class SAAllianceAdSdk {
    public static String appId;

    public static void init(String appId, Context context, SAAllianceAdInitParams params) {
        SAAllianceAdSdk.appId = appId;
    }
}
