/*
 * Runs a weighted, fall-through chain of "open" ads across several vendor ad SDKs, driven by a
 * JSON config. init picks a config (the default, the argument, or the Base64 copy that syncADCfg
 * stores in preferences) and parses it with Gson. It builds one AdPlform per enabled vendor and
 * one OpenAdSeat per enabled open ad set, registers the seats with openManager, then initialises
 * each vendor that got a seat. showOpenAD re-runs init when the last one is older than two
 * minutes; openManager then draws a weighted random order of seats and tries them in turn until
 * one succeeds, all fail or the deadline passes. Each step reports an event name through StatStr,
 * and toastShort echoes debug text to the log and to a toast.
 */
package io.legado.app.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alliance.ssp.ad.api.SAAllianceAdInitParams;
import com.alliance.ssp.ad.api.SAAllianceAdSdk;
import com.beizi.fusion.BeiZis;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qq.e.comm.managers.GDTAdSdk;
import com.umeng.analytics.MobclickAgent;
import com.yd.saas.ydsdk.manager.YdConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdManager {
    /**
     * Single shared instance; getInstance creates it on the first call and keeps the first
     * Application it receives, ignoring later arguments.
     */
    private static  AdManager self = null;
    public Application app;
    private Toast toast;
    /**
     * Fallback JSON config, empty until setDefConfig. init uses it when isUseDefConfig is set, and
     * as the default stored value when preferences hold nothing.
     */
    private String DEF_CONFIG = "";
    public boolean isDebug = false;
    public boolean isUseDefConfig = false;
    public boolean isToast = false;
    /**
     * Set by init once a config run completes; isInitatlize trusts it only for two minutes after
     * lastInitTime.
     */
    boolean isinit = false;
    /**
     * Holds the open ad seats built by init; reset clears them before each rebuild.
     */
    public OpenAdSeatManager openManager = new OpenAdSeatManager(this);
    /**
     * Milliseconds from the start of showAd after which no further seat is tried on failure. It is
     * replaced by the config's opentimeout when ads are enabled, and 0 falls back to 8000 inside
     * showAd.
     */
    public int openTimeOut = 8000;
    /**
     * Compared by needShowAdWhenForceground; overwritten by openbackgroundtime on every parsed
     * config, even when ads are disabled.
     */
    public long openBackGroundTime = 60 * 1000;
    public int times = 100;
    /**
     * In debug mode, a non-empty set restricts showAd to seats whose platform strName is in it;
     * setAdPalforms replaces it wholesale.
     */
    HashSet<String> allowpalforms = new HashSet<>();//调试下支持的平台

    private AdManager(){

    }

    public static AdManager getInstance(Application application){
        if(self == null){
            self = new AdManager();
            self.app = application;
        }
        return self;
    }

    /**
     * True only when the value passed is strictly greater than openBackGroundTime: 90000 against
     * the 60000 default gives true, and exactly 60000 gives false.
     */
    public boolean needShowAdWhenForceground(long lasttime){
        return lasttime > openBackGroundTime;
    }

    public int getTimes(){
        return times;
    }

    /**
     * Maps the enum to the token used in event names and in the config's type field.
     * GetAdTypeByString is its inverse, and any unknown string gives AD_TYPE_INVALID.
     */
    public static String GetAdTypeString(AD_TYPE adType){
        switch (adType) {
            case AD_TYPE_OPEN:
                return "open";
            case AD_TYPE_STREAM:
                return "stream";
            case AD_TYPE_REWARDVIDEO:
                return "rewardvideo";
            default: return "invalid";
        }
    }
    public static AD_TYPE GetAdTypeByString(String adtype){
        if(TextUtils.equals("open", adtype)){ return AD_TYPE.AD_TYPE_OPEN; }
        if(TextUtils.equals("stream", adtype)){ return AD_TYPE.AD_TYPE_STREAM; }
        if(TextUtils.equals("rewardvideo", adtype)){ return AD_TYPE.AD_TYPE_REWARDVIDEO; }
        return AD_TYPE.AD_TYPE_INVALID;
    }
    /**
     * Builds "ad_<type>_<event>", sends it to the analytics SDK's onEvent with the application
     * context, and returns it; open plus "pv" gives "ad_open_pv". The overloads insert a platform
     * name and/or append a GetTcStr duration bucket.
     */
    public String StatStr(AD_TYPE adtype, String event){
        String s = "ad_" + GetAdTypeString(adtype) + "_" + event;
        MobclickAgent.onEvent(app, s);
        return s;
    }
    public String StatStr(AD_TYPE adtype, String plaform, String event){
        String s = "ad_" + GetAdTypeString(adtype) + "_" + plaform + "_" + event;
        MobclickAgent.onEvent(app, s);
        return s;
    }
    /**
     * An empty event plus a duration yields names such as "ad_open_tc1000_1500" for 1200 ms, which
     * is how showAd records the total time until exit.
     */
    public String StatStr(AD_TYPE adtype, String event, long tc/*ms*/){
        String s = "ad_" + GetAdTypeString(adtype) + "_" + event + GetTcStr(tc);
        MobclickAgent.onEvent(app, s);
        return s;
    }
    public String StatStr(AD_TYPE adtype, String plaform, String event, long tc/*ms*/){
        String s = "ad_" + GetAdTypeString(adtype) + "_" + plaform + "_" + event + GetTcStr(tc);
        MobclickAgent.onEvent(app, s);
        return s;
    }

    /**
     * Each platform subclass initialises its vendor SDK synchronously with appid, marks isinit and
     * reports success to the optional callback. AdManager.init passes null, hence the null checks.
     */
    public static class YouTuiAdplform extends AdPlform {
        @Override
        void init(Application application, AdPlformInitCallBack callBack) {
            // The debug toasts bracket the SDK call, so an exception thrown inside it shows
            // "begin" without "succ".
            AdManager.getInstance(application).toastShort(strName + " init begin");
            SAAllianceAdInitParams initParams = new SAAllianceAdInitParams.Builder()
                    .setDebug(AdManager.getInstance(application).isDebug)
                    .build();
            // The debug flag is read from the shared manager, so setDebug must run before init for
            // it to reach the SDK.
            SAAllianceAdSdk.init(appid, application.getApplicationContext(), initParams);
            isinit = true;
            if(callBack != null){
                callBack.OnSuccess();
            }
            AdManager.getInstance(application).toastShort(strName + " init succ");
        }
    }

    public static class AdFunLinkAdplform extends AdPlform {
        @Override
        void init(Application application, AdPlformInitCallBack callBack) {
            AdManager.getInstance(application).toastShort(strName + " init begin");
            YdConfig.getInstance().init(application, appid);
            if(callBack != null){
                callBack.OnSuccess();
            }
            isinit = true;
            AdManager.getInstance(application).toastShort(strName + " init succ");
        }
    }

    public static class AdScopeAdplform extends AdPlform {
        @Override
        void init(Application application, AdPlformInitCallBack callBack) {
            AdManager.getInstance(application).toastShort(strName + " init begin");
            BeiZis.init(application, appid);
            if(callBack != null){
                callBack.OnSuccess();
            }
            isinit = true;
            AdManager.getInstance(application).toastShort(strName + " init succ");
        }
    }

    public static class GDTAdplform extends AdPlform {
        @Override
        void init(Application application, AdPlformInitCallBack callBack) {
            AdManager.getInstance(application).toastShort(strName + " init begin");
            // The SDK is registered without starting and then started. isinit and OnSuccess follow
            // as soon as start is requested, without waiting for either start callback, and both
            // callback bodies are empty.
            GDTAdSdk.initWithoutStart(application, appid);
            GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
                @Override
                public void onStartSuccess() {
                }
                @Override
                public void onStartFailed(Exception e) {
                }
            });
            isinit = true;
            if(callBack != null){
                callBack.OnSuccess();
            }
            AdManager.getInstance(application).toastShort(strName + " init succ");
        }
    }

    /* 接口 */
    public interface AdPlformInitCallBack{
        /**
         * Result callback for AdPlform.init; the platforms here call OnSuccess only when a
         * non-null callback is supplied.
         */
        void OnSuccess();
        void OnFail();
    }

    /**
     * Orchestrates one open ad attempt per showAd call. sortAdSeat fixes the try order, the debug
     * filter trims it, and listenerInternal walks it index by index with a per-call deadline and
     * exited flag.
     */
    public static class OpenAdSeatManager extends AdSeatManagerBase{

        public OpenAdSeatManager(AdManager mgr){
            admgr = mgr;
            adtype = AD_TYPE.AD_TYPE_OPEN;
        }
        /**
         * Called by init before seats are rebuilt, so a new config replaces the previous seats
         * instead of appending to them.
         */
        public void reset(){
            listAdSeat.clear();
        }
        /**
         * Public and replaced on every showAd call, so it refers to the latest attempt's chain;
         * each open seat carries adseatmgr pointing at this manager.
         */
        public OpenAdListenerInternal listenerInternal;
        public void showAd(Activity activity, ViewGroup group, OpenAdListener listener){
            /* 找到可以展示的平台*/
            try {
                ArrayList<AdSeat> listsort = sortAdSeat();
                if(admgr.isDebug && admgr.allowpalforms.size() > 0){//防止对接出错了，测试时只展示配置的
                    // Walks backwards so that removing an entry does not shift the entries still
                    // to be checked.
                    for(int i = listsort.size()-1;i>=0;i--){
                        if (!admgr.allowpalforms.contains(listsort.get(i).adPlform.strName)) {
                            listsort.remove(i);
                        }
                    }
                }
                // Nothing to show: failure is reported with zero tries, and the caller is released
                // at once.
                if(listsort.size() == 0){
                    admgr.StatStr(adtype, "failed");
                    admgr.StatStr(adtype, "failed_noad");
                    admgr.StatStr(adtype, "failed_trycnt_0");
                    listener.onExit();
                    return;
                }
                // The deadline is absolute. With openTimeOut 4000 and a start at t, a failure
                // reported at t+4500 ends the chain even if seats remain; it is checked only when
                // a seat fails, not while a seat is loading.
                long timeoutmils = System.currentTimeMillis() + (admgr.openTimeOut == 0 ? 8000 :admgr.openTimeOut);
                long timenow = System.currentTimeMillis();

                // The anonymous listener captures activity, group, listener, the deadline and the
                // start time, so every retry in this attempt shares them.
                listenerInternal =  new OpenAdListenerInternal(listsort) {
                    @Override
                    public void onSuccess() {
                        //这个是统计各个渠道成功次数的
                        MobclickAgent.onEvent(activity, "ADSuccCnt");
                        //下面是系统内部调用
                        if(!exited){
                            // exited makes the duration event fire at most once per attempt across
                            // the success, failure and exception paths. listener.onExit is still
                            // called on every success report.
                            exited = true;
                            admgr.StatStr(adtype, "", System.currentTimeMillis()-timenow);
                        }
                        listener.onExit();
                    }

                    @Override
                    public void onShow() {
                        listener.onShow();
                    }

                    @Override
                    public void onFail() {
                        try {
                            // Moves past the seat that just failed; index 0 was shown by showAd,
                            // so the first failure moves to 1.
                            idxInternal++;
                            long timenowFail = System.currentTimeMillis();
                            if(idxInternal < listInternal.size() && timeoutmils > timenowFail){
                                OpenAdSeat seat = (OpenAdSeat) listInternal.get(idxInternal);
                                admgr.toastShort(seat.adPlform.strName + ", Prepare Show , appid = " + seat.adPlform.appid + ", appkey = " + seat.adPlform.appKey + ", adid = " + seat.adid);
                                admgr.StatStr(adtype, "exp");
                                admgr.StatStr(adtype, seat.adPlform.strName,"exp");
                                // The "l<index>_exp" event records which position in the order was
                                // reached, e.g. "l1_exp" for the second seat.
                                admgr.StatStr(adtype, seat.adPlform.strName,"l"+idxInternal+"_exp");
                                seat.showAd(activity, group, idxInternal);
                            }else{//全部失败
                                admgr.StatStr(adtype, "failed");
                                // Timeout is checked before running out of seats, so a chain that
                                // is both exhausted and late reports failed_timeout.
                                if(timenowFail >= timeoutmils){
                                    admgr.StatStr(adtype, "failed_timeout");
                                }else if(idxInternal >= listInternal.size()){
                                    admgr.StatStr(adtype, "failed_noad");
                                }else{
                                    admgr.StatStr(adtype, "failed_unknow");
                                }
                                // The try count is the index after the increment, so a list of two
                                // seats that both fail gives "failed_trycnt_2".
                                admgr.StatStr(adtype, "failed_trycnt_" + idxInternal);
                                if(!exited){
                                    exited = true;
                                    admgr.StatStr(adtype, "", System.currentTimeMillis()-timenow);
                                }
                                listener.onExit();//直接进入
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            admgr.StatStr(adtype, "failed_exception");
                            admgr.StatStr(adtype, "l_"+idxInternal+"_failed_exception");
                            // Guarded because the exception can occur after idxInternal has
                            // already passed the end of the list.
                            if(idxInternal < listInternal.size()){
                                admgr.StatStr(adtype, listInternal.get(idxInternal).adPlform.strName, "_failed_exception");
                            }
                            if(!exited){
                                exited = true;
                                admgr.StatStr(adtype, "", System.currentTimeMillis()-timenow);
                            }
                            listener.onExit();//直接进入
                        }
                    }
                };
                // The list is non-empty here. The first seat in the weighted order is tried
                // directly, and later seats are reached only through onFail.
                OpenAdSeat seat = (OpenAdSeat) listsort.get(0);
                admgr.toastShort(seat.adPlform.strName + ", Prepare , appid = " + seat.adPlform.appid+ ", appkey = "+ seat.adPlform.appKey + ", adid = "  +seat.adid);
                admgr.StatStr(adtype, "exp");
                admgr.StatStr(adtype, seat.adPlform.strName,"exp");
                admgr.StatStr(adtype, seat.adPlform.strName,"l0_exp");
                seat.showAd(activity, group, 0);
            }catch (Exception e){
                // Any exception while preparing, including a zero total weight in sortAdSeat,
                // still releases the caller through onExit.
                e.printStackTrace();
                listener.onExit();
            }
        }
    }

    /**
     * Base for seat managers: owns the seat list and its weighted ordering.
     */
    public static class AdSeatManagerBase{

        public AdManager admgr;
        public AD_TYPE adtype;
        public ArrayList<AdSeat> listAdSeat = new ArrayList<>();

        /**
         * Produces a full permutation by repeated weighted draws without replacement. Each round
         * lays the remaining seats' weights end to end as half-open ranges, picks a random point
         * and moves the seat it falls in. With weights A=3 and B=1 the ranges are [0,3) and [3,4),
         * so A comes first three times in four.
         */
        public ArrayList<AdSeat> sortAdSeat() {
            ArrayList<AdSeat> listtmp = new ArrayList<>();
            listtmp.addAll(listAdSeat);
            ArrayList<AdSeat> listret = new ArrayList<>();
            while (listtmp.size() > 0){
                ArrayList<RangeEx> listRanges = new ArrayList<>();
                int range = 0;
                for(int i = 0;i<listtmp.size();i++){
                    AdSeat seat = listtmp.get(i);
                    listRanges.add(new RangeEx(range, range+seat.weight, i));
                    range += seat.weight;
                }
                // The draw lies in [0, range). A zero-weight seat has an empty range and is never
                // drawn; once only such seats remain, the total is 0 and nextInt throws. Positive
                // weights are therefore required.
                int rand = new Random().nextInt(range) % range;
                for (int i = 0; i < listRanges.size(); i++) {
                    RangeEx re = listRanges.get(i);
                    if (rand >= re.begin && rand < re.end) {
                        listret.add(listtmp.get(re.idx));
                        // Removes by index from listtmp, which lines up with listRanges because
                        // both were built in the same order this round.
                        listtmp.remove(re.idx);
                        break;
                    }
                }
            }
            return listret;
        }
    }

    /**
     * Per-attempt state: the ordered seats, the index of the seat currently being tried, and
     * whether the exit duration has already been recorded.
     */
    public abstract static class OpenAdListenerInternal{
        public  ArrayList<AdSeat> listInternal;
        public  int idxInternal = 0;
        boolean exited = false;
        public OpenAdListenerInternal(ArrayList<AdSeat> list){
            listInternal = list;
        }
        public abstract void onSuccess();
        public abstract void onFail();
        public abstract void onShow();
    }

    //每个广告位置
    public abstract static class OpenAdSeat extends AdSeat{
        /**
         * Set by init to openManager for every open seat it creates.
         */
        public OpenAdSeatManager adseatmgr;
        /**
         * Implementations receive their position in the try order as idxInternal.
         */
        public abstract void showAd(Activity activity, ViewGroup group, int idxInternal);
    }

    /**
     * One configured ad slot of a platform. weight feeds sortAdSeat, and timeout and adid are
     * copied from the config's ad set.
     */
    public abstract static class AdSeat{
        public AdPlform adPlform;
        public String adid;
        public int weight = 0;
        public long timeout = 0;
        public Semaphore sa = new Semaphore(0);
    }
    /**
     * Caller-side listener. onExit is the signal to move on; it is sent on success, on every
     * failure path, and when ads are unavailable.
     */
    public interface OpenAdListener{
        void onShow();
        void onExit();
    }

    //一个平台
    public abstract static class AdPlform{
        public String strName;
        public String appid;
        public String appKey;
        public boolean isinit = false;

        public ArrayList<AdSeat> listAdSet = new ArrayList<>();

        /**
         * True only for a platform not yet initialised that owns at least one seat, so a platform
         * whose ad sets produced no seat is skipped by init.
         */
        public boolean needInit(){
            if(isinit) return false;
            return listAdSet.size() > 0;
        }

        public boolean isInit(){
            return isinit;
        }

        abstract void init(Application application, AdPlformInitCallBack callBack);
    }

    /**
     * Half-open range [begin, end) of cumulative weight; idx is the seat's position in that
     * round's remaining list.
     */
    public static class RangeEx{
        int begin,end,idx;
        public RangeEx(int begin, int end, int idx){
            this.begin = begin;
            this.end = end;
            this.idx = idx;
        }
    }

    /* 广告类型定义 */
    public enum AD_TYPE{
        AD_TYPE_INVALID,
        AD_TYPE_OPEN,
        AD_TYPE_STREAM,
        AD_TYPE_REWARDVIDEO
    }

    /**
     * Gson mapping of the root config. Fields are matched by name and keep their initialisers when
     * the JSON omits them, so a config without enable shows no ads and a missing opentimeout stays
     * 8000.
     */
    public static class ADConfigBean {

        /**
         * enable : true
         * opentimeout : 4000
         * palforms : [{"name":"youtui","appkey":"","appid":"","adsets":[{"type":"open","timeout":5000,"enable":true,"weight":1,"adid":""}]}]
         */

        private List<String> excludeChannel;
        private List<PalformsBean> palforms;
        private boolean enable = false;
        private int opentimeout = 8000;
        private int openbackgroundtime = 60000;
        /**
         * Copied to AdManager.times when ads are enabled; it has no accessor, but Gson still fills
         * it by field name.
         */
        public int times = 100;

        public List<String> getExcludeChannel() {
            return excludeChannel;
        }

        public void setExcludeChannel(List<String> excludeChannel) {
            this.excludeChannel = excludeChannel;
        }

        public List<PalformsBean> getPalforms() {
            return palforms;
        }

        public void setPalforms(List<PalformsBean> palforms) {
            this.palforms = palforms;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public int getOpentimeout() {
            return opentimeout;
        }

        public void setOpentimeout(int opentimeout) {
            this.opentimeout = opentimeout;
        }

        public int getOpenbackgroundtime() {
            return openbackgroundtime;
        }

        public void setOpenbackgroundtime(int openbackgroundtime) {
            this.openbackgroundtime = openbackgroundtime;
        }
    }

    /**
     * One vendor entry: name selects the AdPlform subclass, appid and appkey are copied onto it,
     * and createtime decides which enable flag counts.
     */
    public static class PalformsBean {
        /**
         * name : youtui
         * appkey :
         * appid :
         * adsets : [{"type":"open","timeout":5000,"enable":true,"weight":1,"adid":""}]
         */

        private String name;
        private String appkey;
        private String appid;
        private boolean enable;

        private boolean enable20240123;
        private List<AdidsBean> adsets;
        /**
         * Compared by init against a fixed cutoff: at or above it, enable20240123 decides whether
         * the entry is used; below it, enable decides.
         */
        private long createtime;

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isEnable() {
            return enable;
        }

        public boolean isEnable20240123() {
            return enable20240123;
        }

        public void setEnable20240123(boolean enable) {
            this.enable20240123 = enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public String getAppkey() {
            return appkey;
        }

        public void setAppkey(String appkey) {
            this.appkey = appkey;
        }

        public List<AdidsBean> getAdsets() {
            return adsets;
        }

        public void setAdsets(List<AdidsBean> adsets) {
            this.adsets = adsets;
        }

        public long getCreatetime() {
            return createtime;
        }

        public void setCreatetime(long createtime) {
            this.createtime = createtime;
        }
    }

    /**
     * One ad slot entry; type must be one of GetAdTypeString's tokens, and only "open" produces a
     * seat in init.
     */
    public static class AdidsBean {
        /**
         * "type": "open",
         * "timeout": 5000,
         * "enable": true,
         * "weight": 1,
         * "adid": ""
         */
        private String type;
        private int weight;
        private long timeout;
        private boolean enable;
        private String adid;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public long getTimeOut() {
            return timeout;
        }

        public void setTimeOut(long timeout) {
            this.timeout = timeout;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public String getAdid() {
            return adid;
        }

        public void setAdid(String adid) {
            this.adid = adid;
        }
    }


    /**
     * Last parsed config, kept after init returns.
     */
    ADConfigBean adConfigBean;
    /**
     * Wall-clock milliseconds of the last completed init.
     */
    long lastInitTime;
    /**
     * Treats the manager as initialised only for two minutes after the last completed init: an
     * init at t is trusted until t+120000 ms. After that, the next init or showOpenAD rebuilds
     * everything from the config.
     */
    public boolean isInitatlize(){
        if(System.currentTimeMillis() - lastInitTime > 2*60*1000){
            return false;
        }
        return isinit;
    }

    /* 初始化广告平台 */
    public AdManager init(Application application,String config){
        try {
            // Inside the two-minute window, a config argument passed here is ignored.
            if(isInitatlize()){
                return this;//已经初始化
            }
            String configIn = config;
            // Config sources in order: the default config when forced, otherwise the argument,
            // otherwise preferences.
            if(isUseDefConfig){
                configIn = DEF_CONFIG;
            } else if(TextUtils.isEmpty(configIn)) {
                try {
                    SharedPreferences prefs = application.getSharedPreferences("adcfg", Context.MODE_PRIVATE);
                    // When nothing is stored yet, the default config is Base64-encoded so that it
                    // decodes back to itself, matching the format syncADCfg writes.
                    String tmp = Base64.encodeToString(DEF_CONFIG.getBytes("UTF-8"), Base64.DEFAULT);
                    String temp = prefs.getString("adcfg", tmp);
                    if (!TextUtils.isEmpty(temp)) {
                        byte[] data = Base64.decode(temp, Base64.DEFAULT);
                        configIn = new String(data, "UTF-8");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // No config from any source leaves isinit false, so showOpenAD exits right after its
            // retry.
            if(TextUtils.isEmpty(configIn)){
                return this;//参数都没有
            }
            if(!TextUtils.isEmpty(configIn)){
                /* 配置有变化 */
                openManager.reset();
            }
            Gson gson = new Gson();
            // A JSON syntax error throws into the outer catch after the seats were already
            // cleared, and lastInitTime is not refreshed.
            adConfigBean = gson.fromJson(configIn, new TypeToken<ADConfigBean>(){}.getType());
            // Keyed by platform name. Two entries with the same name leave only the later object
            // in the map, although seats of both stay registered with openManager.
            TreeMap<String, AdPlform> mapAdplform = new TreeMap<>();
            if(adConfigBean != null){
                // Applied even when ads are disabled.
                openBackGroundTime = adConfigBean.openbackgroundtime;
                // With enable false no platform is built, yet init still completes; showAd later
                // finds no seats and reports failed_noad.
                if(adConfigBean.enable ){//是否允许 展示广告
                    openTimeOut = adConfigBean.opentimeout;//超时时间
                    times = adConfigBean.times;
                    //判断渠道是否排除掉
                    boolean isexcludechannel = false;
                    String channel = ADUtils.getAPKChannel(application);
                    String firstChannel = ADUtils.getAPKFirstChannel(application);
                    toastShort("channel = " + channel + ", first channel " + firstChannel);
                    // Exclusion is checked only when the channel is known; an empty channel is
                    // never excluded.
                    if(!TextUtils.isEmpty(channel)){
                        if(adConfigBean.excludeChannel != null){
                            for(String str : adConfigBean.excludeChannel){
                                // Rules for each entry: "*" excludes every channel; "prefix*"
                                // excludes when the channel or first channel contains the prefix;
                                // anything else must equal one of them, ignoring case. For
                                // example, "store*" excludes channel "appstore_a" because it
                                // contains "store".
                                if(str.equals("*")){
                                    isexcludechannel = true;
                                    break;
                                }
                                if(str.endsWith("*")){
                                    String tmp = str.substring(0,str.length()-1);
                                    if(channel.contains(tmp) || firstChannel.contains(tmp)){
                                        isexcludechannel = true;
                                        break;
                                    }
                                }
                                if(!TextUtils.isEmpty(str) && (str.equalsIgnoreCase(channel) || str.equalsIgnoreCase(firstChannel))){
                                    isexcludechannel = true;
                                    break;
                                }
                            }
                        }
                    }
                    if(!isexcludechannel){
                        /* 第一步初始化支持的广告平台 */
                        for(PalformsBean palformsBean : adConfigBean.palforms){
                            if(palformsBean == null) continue;
                            if(palformsBean.createtime >= 20240123) {
                                if(!palformsBean.isEnable20240123()){
                                    continue;
                                }
                            }else{
                                if(!palformsBean.isEnable()){
                                    continue;
                                }
                            }
                            AdPlform adplform = null;

                            // An unknown name leaves adplform null, and the entry is skipped.
                            if(palformsBean.getName().equals("adscope")){
                                adplform = new AdScopeAdplform();
                            }else if(palformsBean.getName().equals("youtui")){
                                adplform = new YouTuiAdplform();
                            }else if(palformsBean.getName().equals("adfunlink")){
                                adplform = new AdFunLinkAdplform();
                            }else if(palformsBean.getName().equals("gdt")){
                                adplform = new GDTAdplform();
                            }

                            if(adplform == null) continue;
                            adplform.appKey = palformsBean.getAppkey();
                            adplform.appid = palformsBean.getAppid();
                            adplform.strName = palformsBean.getName();
                            for(AdidsBean adidsBean : palformsBean.getAdsets()){
                                // Any type other than open, or a platform name without an open
                                // seat class, leaves adSet null.
                                AD_TYPE adType = GetAdTypeByString(adidsBean.getType());
                                if(!adidsBean.isEnable()) continue;//不可用
                                AdSeat adSet  = null;
                                if(TextUtils.equals(adplform.strName, "adscope")){
                                    if(adType == AD_TYPE.AD_TYPE_OPEN){
                                        adSet = new AdScopeAdSeat.OpenAdSeat();
                                    }
                                }else if(TextUtils.equals(adplform.strName, "youtui")){
                                    if(adType == AD_TYPE.AD_TYPE_OPEN){
                                        adSet = new YouTuiAdSeat.OpenAdSeat();
                                    }
                                }else if(TextUtils.equals(adplform.strName, "adfunlink")){
                                    if(adType == AD_TYPE.AD_TYPE_OPEN){
                                        adSet = new AdFunLinkAdSeat.OpenAdSeat();
                                    }
                                }else if(TextUtils.equals(adplform.strName, "gdt")){
                                    if(adType == AD_TYPE.AD_TYPE_OPEN){
                                        adSet = new GDTAdSeat.OpenAdSeat();
                                    }
                                }
                                if(adSet != null){
                                    adSet.adPlform = adplform;
                                    adSet.timeout = adidsBean.getTimeOut();
                                    adSet.adid = adidsBean.getAdid();
                                    adSet.weight = adidsBean.getWeight();
                                    if(adType == AD_TYPE.AD_TYPE_OPEN){
                                        ((OpenAdSeat)adSet).adseatmgr = openManager;
                                        openManager.listAdSeat.add(adSet);
                                    }
                                    adplform.listAdSet.add(adSet);
                                }
                                // Reached once per enabled ad set, so a platform whose sets are
                                // all disabled or absent never enters the map. A platform with
                                // only non-open sets enters it, but needInit rejects it for having
                                // no seats.
                                mapAdplform.put(adplform.strName, adplform);
                            }
                        }
                    }
                }
            }
            /* 第二步 初始化一次 */
            for (AdPlform adplform : mapAdplform.values()){
                // Platforms are initialised only after all seats are attached. An exception from
                // one vendor is logged and does not stop the others.
                if(adplform.needInit()){
                    try {
                        adplform.init(application, null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // Reached even when no platform was built, so isInitatlize reports true for two
            // minutes regardless of how many seats exist.
            isinit = true;//只有到这里的时候才算初始化了广告
            lastInitTime = System.currentTimeMillis();
            toastShort("AdManager init success!");
        }catch (Exception e){
            e.printStackTrace();
            toastShort("AdManager init failed!");
        }
        return this;
    }

    /*
    其他展示广告接口
     */
    public void showOpenAD(Activity act, ViewGroup group , OpenAdListener listener){
        try {
            // "pv" counts every request; "pvr" counts only those that reach showAd after a
            // successful init.
            StatStr(AD_TYPE.AD_TYPE_OPEN, "pv");
            // One init attempt with a null config, which falls back to the default or stored
            // config.
            if(!isInitatlize()){
                init(act.getApplication(), null);//尝试一次
            }
            if (!isInitatlize()) {
                listener.onExit();//不能展示广告了
                return;
            }
            StatStr(AD_TYPE.AD_TYPE_OPEN, "pvr");
            openManager.showAd(act, group, listener);
        }catch (Exception e){
            e.printStackTrace();
            listener.onExit();
        }
    }

    /**
     * Setters return the singleton for chaining; self is the same object as this once getInstance
     * has run.
     */
    public AdManager setDefConfig(String def){
        DEF_CONFIG = def; return self;
    }
    public String getDefConfig(){
        return DEF_CONFIG;
    }
    public AdManager setDebug(boolean isDebug){
        this.isDebug = isDebug; return self;
    }
    public boolean isDebug(){return isDebug;}
    public AdManager setUseDefConfig(boolean isUseDefConfig){
        this.isUseDefConfig = isUseDefConfig; return self;
    }
    public boolean isUseDefConfig(){return isUseDefConfig;}
    public AdManager setToast(boolean isToast){
        this.isToast = isToast; return self;
    }

    public boolean isToast(){return isToast;}
    /**
     * Logs in debug mode and, when toasts are on, posts to a Handler bound to the main looper, so
     * calls from background threads still show on the UI thread.
     */
    public void toastShort(String str){
        if(isDebug){
            Log.e("Reader", str);
        }
        if(isToast){
            // toasts are shown on the main thread
            class ToastRun extends Handler{
                ToastRun(){
                    super(Looper.getMainLooper());
                }

                @Override
                public void dispatchMessage(Message msg) {
                    // Runs on the main thread. Cancelling the previous toast first keeps only the
                    // newest message on screen, and the shared toast field is written only here.
                    super.dispatchMessage(msg);
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    toast = Toast.makeText(app, str, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            // The message carries no data and its what value is not read; any message to this
            // handler shows the toast.
            new ToastRun().sendEmptyMessage(3478);
        }
    }
    public void toastShort(String tag, String msg){
        toastShort(tag + " " + msg);
    }

    public void toastShort(String tag, String main, String msg){
        toastShort(tag + " " + main + " " + msg);
    }

    /**
     * The set is stored by reference, so later changes by the caller affect the debug filter.
     */
    public void setAdPalforms(HashSet<String> palformhs) {
        allowpalforms = palformhs;
    }

    //同步配置
    public void syncADCfg(String url){
        // An empty URL does nothing.
        if(TextUtils.isEmpty(url)) return;
        try {
            final Request request = new Request.Builder().url(url).build();
            // Fetches the config asynchronously. A successful, non-empty body is stored
            // Base64-encoded under the name passed in, where init reads it when no config argument
            // is given. init is not re-run; the stored config takes effect on the next init, at
            // the latest two minutes after the previous one.
            class HttpCallBack implements okhttp3.Callback{
                String name = "";

                public HttpCallBack(String strname){
                    name = strname;
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    if(isDebug){
                        Log.e("Sync", "onfailure:" + call.request().url() +", msg:" + e.getMessage());
                    }
                    e.printStackTrace();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String cfg = response.body().string();
                        if(isDebug){Log.e("Sync", "response success: " + call.request().url() + ", data = " + cfg); }
                        if(!TextUtils.isEmpty(cfg)){
                            try {
                                Gson gson = new Gson();
                                // Parsing comes before storing, so a body that is not valid JSON
                                // for the bean throws here and is not saved.
                                ADConfigBean cfgInfo = gson.fromJson(cfg, new TypeToken<ADConfigBean>(){}.getType());
                                SharedPreferences prefs = app.getSharedPreferences(name, Context.MODE_PRIVATE);
                                String temp = Base64.encodeToString(cfg.getBytes("UTF-8"), Base64.DEFAULT);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString(name, temp);
                                // apply queues the write and returns without waiting for the disk.
                                editor.apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        if(isDebug){
                            Log.e("Sync", "response fail: " + call.request().url());
                        }
                        response.close();
                    }
                }
            }
            OkHttpClient client = new OkHttpClient();
            // The name serves as both the preferences file name and the key, and it matches the
            // "adcfg" that init reads.
            client.newCall(request).enqueue(new HttpCallBack("adcfg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Buckets a duration in milliseconds into an event suffix. Upper bounds are exclusive, so 500
     * gives "tc500_1000" and 1200 gives "tc1000_1500". Negative values give "tc0", and 5000 or
     * more gives "tc5000".
     */
    public String GetTcStr(long tc){
        if(tc < 0){ return "tc0"; }
        if(tc < 500){ return "tc0_500"; }
        if(tc < 1*1000){ return "tc500_1000"; }
        // tc is widened to double for this comparison; the result is the same as comparing against
        // 1500.
        if(tc < 1.5*1000){ return "tc1000_1500"; }
        if(tc < 2*1000){ return "tc1500_2000"; }
        if(tc < 3*1000){ return "tc2000_3000"; }
        if(tc < 5*1000){ return "tc3000_5000"; }
        return "tc5000";
    }
}
