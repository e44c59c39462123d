/*
 * Stand-in for the AdFunLink (YD) ad SDK's config (not served on Maven Central): it keeps the app
 * id it was given and starts nothing real.
 */
package com.yd.saas.ydsdk.manager;

import android.content.Context;

public class YdConfig {
    private static final YdConfig INSTANCE = new YdConfig();
    public String appId;

    public static YdConfig getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        this.appId = appId;
    }
}
