/*
 * Shows an open-screen (splash) ad through the com.qq.e splash SDK and reports each stage to the
 * ad manager. OpenAdSeat.showAd uses adPlform, adid, timeout and adseatmgr inherited from
 * AdManager.OpenAdSeat. It requests a full-screen splash into parentView and relays SDK events to
 * adseatmgr.listenerInternal. Every stage (req, reqsuc, reqfail, show, click, onsuc) is counted
 * through StatStr: overall, per platform name, and tagged with the seat index.
 */
package io.legado.app.ad;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

public class GDTAdSeat {
    public static class OpenAdSeat extends AdManager.OpenAdSeat
	{
		@Override
		public void showAd(final Activity activity, ViewGroup parentView, final int nAdSeatIdx)
		{
			// Start time of the request; the fail and show stats pass the milliseconds elapsed
			// since then.
			final long bt = System.currentTimeMillis();
			// If the platform SDK is not initialised, no request is made; failure is reported at
			// once with the elapsed time.
			if (adPlform.isinit)
			{
				{
					// The splash is fetched and shown in parentView, with timeout cast to int for
					// the SDK constructor.
					new SplashAD(activity, adid, new SplashADListener()
					{
						@Override
						public void onADDismissed()
						{
							// Dismissing a shown splash counts as success. The index tag uses "r",
							// e.g. seat 2 gives "r2onsuc".
							adseatmgr.admgr.StatStr(adseatmgr.adtype, "onsuc");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "r" + nAdSeatIdx + "onsuc");
							adseatmgr.listenerInternal.onSuccess();
						}

						@Override
						public void onNoAD(AdError error)
						{
							// No fill or load error: reqfail is counted overall, per platform and
							// per seat, plus a timed fail; then onFail runs. The toast shows the
							// SDK error code and the ids used.
							adseatmgr.admgr.StatStr(adseatmgr.adtype, "reqfail");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "reqfail");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + nAdSeatIdx + "reqfail");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "fail",System.currentTimeMillis()-bt);
							adseatmgr.listenerInternal.onFail();
							adseatmgr.admgr.toastShort(adPlform.strName + "reqfail, info = " + error.getErrorCode() + ", appid = " + adPlform.appid + ", appKey = " + adPlform.appKey + ", adid = " + adid);
						}

						@Override
						public void onADPresent()
						{
							// Show is counted with both "r" and "l" index tags, plus a timed
							// per-platform entry, before onShow is called.
							adseatmgr.admgr.StatStr(adseatmgr.adtype, "show");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, "r" + nAdSeatIdx + "show");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "show");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + nAdSeatIdx + "show");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "show",System.currentTimeMillis()-bt);
							adseatmgr.listenerInternal.onShow();
							adseatmgr.admgr.toastShort(adPlform.strName + "show, type = open, appid = " + adPlform.appid + ", appKey = " + adPlform.appKey + ", adid = " + adid);
						}

						@Override
						public void onADClicked()
						{
							adseatmgr.admgr.StatStr(adseatmgr.adtype, "click");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "click");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + nAdSeatIdx + "click");
						}

						// expireTimestamp is ignored; loading only records reqsuc.
						@Override
						public void onADLoaded(long expireTimestamp)
						{
							adseatmgr.admgr.StatStr(adseatmgr.adtype, "reqsuc");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "reqsuc");
							adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + nAdSeatIdx + "reqsuc");
						}

						// Exposure and countdown ticks are not tracked.
						@Override
						public void onADExposure()
						{

						}

						@Override
						public void onADTick(long millisUntilFinished)
						{

						}
					}, (int)timeout).fetchFullScreenAndShowIn(parentView);
					// Request stats are recorded once the fetch has been started.
					adseatmgr.admgr.toastShort(adPlform.strName, "req = " + adPlform.appid + ", appkey = " + adPlform.appKey + ", adid = " + adid);
					adseatmgr.admgr.StatStr(adseatmgr.adtype, "req");
					adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "req");
					adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "l" + nAdSeatIdx + "req");
				}

			}
			else
			{
				adseatmgr.admgr.StatStr(adseatmgr.adtype, adPlform.strName, "fail",System.currentTimeMillis()-bt);
				adseatmgr.listenerInternal.onFail();
			}
		}
	}
}
