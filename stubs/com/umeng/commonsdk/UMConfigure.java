/*
 * Stand-in for the Umeng common SDK's UMConfigure (not served on Maven Central). Nothing in this
 * project initialises that SDK, so it is never inited.
 */
package com.umeng.commonsdk;

public class UMConfigure {
    /**
     * This always gives false, while Umeng's getInitStatus reports whether its init has run.
     */
    public static boolean getInitStatus() {
        return false;
    }
}
