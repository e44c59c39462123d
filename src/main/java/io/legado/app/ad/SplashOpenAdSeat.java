/*
 * Turns each splash platform's callbacks into the same statistics events and listener calls.
 * showAd stamps the start time and asks the subclass to request only when the platform was
 * initialised; otherwise it reports a failure at once. Each hook sends its event at three levels:
 * by ad type, by platform, and by platform with the try index. onNoAd and onDismissed end a try by
 * telling listenerInternal of failure or success, and onPresent tells it of the show.
 */
package io.legado.app.ad;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * What the open-ad seats of adscope, youtui and adfunlink share: the stats and listenerInternal
 * calls that GDTAdSeat makes, around the one call that requests the platform's splash ad.
 */
abstract class SplashOpenAdSeat extends AdManager.OpenAdSeat {
    /**
     * Requests the platform's splash ad for adid into parentView, its callbacks reporting to the
     * methods below with the same idx and bt.
     */
    abstract void request(Activity activity, ViewGroup parentView, int idx, long bt);

    @Override
    public void showAd(Activity activity, ViewGroup parentView, int idx) {
        // bt is taken before the request, so the show and fail events measure the time since this
        // try began.
        final long bt = System.currentTimeMillis();
        AdManager admgr = adseatmgr.admgr;
        if (adPlform.isinit) {
            request(activity, parentView, idx, bt);
            // request runs before the toast and the req events, so a platform that calls back
            // synchronously has its callback events logged ahead of req.
            admgr.toastShort(adPlform.strName, "req = " + adPlform.appid + ", appkey = " + adPlform.appKey + ", adid = " + adid);
            admgr.StatStr(adseatmgr.adtype, "req");
            admgr.StatStr(adseatmgr.adtype, adPlform.strName, "req");
            admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + idx + "req");
        } else {
            // No request was made, so the time reported is only the few milliseconds since bt, and
            // listenerInternal learns of the failure before showAd returns.
            admgr.StatStr(adseatmgr.adtype, adPlform.strName, "fail", System.currentTimeMillis() - bt);
            adseatmgr.listenerInternal.onFail();
        }
    }

    void onLoaded(int idx) {
        AdManager admgr = adseatmgr.admgr;
        admgr.StatStr(adseatmgr.adtype, "reqsuc");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "reqsuc");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + idx + "reqsuc");
    }

    /**
     * Besides the request-failed events, a try with no ad also sends a fail event timed from bt
     * and ends the try through listenerInternal.onFail.
     */
    void onNoAd(int idx, long bt, int errorCode) {
        AdManager admgr = adseatmgr.admgr;
        admgr.StatStr(adseatmgr.adtype, "reqfail");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "reqfail");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + idx + "reqfail");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "fail", System.currentTimeMillis() - bt);
        adseatmgr.listenerInternal.onFail();
        admgr.toastShort(adPlform.strName + "reqfail, info = " + errorCode + ", appid = " + adPlform.appid + ", appKey = " + adPlform.appKey + ", adid = " + adid);
    }

    void onPresent(int idx, long bt) {
        AdManager admgr = adseatmgr.admgr;
        admgr.StatStr(adseatmgr.adtype, "show");
        // This is the only event with a try index at the ad-type level, so it counts shows per try
        // across all platforms.
        admgr.StatStr(adseatmgr.adtype, "r" + idx + "show");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "show");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + idx + "show");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "show", System.currentTimeMillis() - bt);
        adseatmgr.listenerInternal.onShow();
        admgr.toastShort(adPlform.strName + "show, type = open, appid = " + adPlform.appid + ", appKey = " + adPlform.appKey + ", adid = " + adid);
    }

    void onClick(int idx) {
        AdManager admgr = adseatmgr.admgr;
        admgr.StatStr(adseatmgr.adtype, "click");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "click");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + idx + "click");
    }

    /**
     * Success reaches listenerInternal when the ad closes, not when it shows. This method's
     * try-indexed event is filed under the platform.
     */
    void onDismissed(int idx) {
        AdManager admgr = adseatmgr.admgr;
        admgr.StatStr(adseatmgr.adtype, "onsuc");
        admgr.StatStr(adseatmgr.adtype, adPlform.strName, "r" + idx + "onsuc");
        adseatmgr.listenerInternal.onSuccess();
    }
}
