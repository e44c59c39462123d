/*
 * Keeps a remote key/value configuration in the private "cfg" SharedPreferences file. syncCfg
 * starts three asynchronous OkHttp requests to addresses stored Base64-encoded. For each
 * successful, non-empty reply, an HttpCallBack parses the body as a flat JSON object through
 * pushdata, stores every entry with setValue, marks KEY_INIT as "1" and calls onCompelteAndReset.
 * All three requests share the single listener m_cb, which is cleared after it fires, so only the
 * first stored reply triggers onComplete; later replies just overwrite values. Getters read values
 * back with "" or a given default.
 */
package io.legado.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import cn.hutool.core.codec.Base64Decoder;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class CfgSyncUtils
{
	private final boolean DEBUG = false;
	/**
	 * Created by the first getInstance call, whose Context is kept and reused for every later
	 * call.
	 */
	private static CfgSyncUtils utils = null;
	public static final String CFG_CLOUDFLARE_ADDR = "aHR0cHM6Ly9ib29rc291cmNlLmNjL3NoYXl1X3JlYWRlci50eHQ=";
	public static final String CFG_GOOGLE_ADDR = "aHR0cHM6Ly9zdG9yYWdlLmdvb2dsZWFwaXMuY29tL3hzY2ZnL3NoYXl1X3JlYWRlci50eHQ=";
	public static final String CFG_AWS_ADDR = "aHR0cHM6Ly94c2NmZy5zMy5hcC1zb3V0aGVhc3QtMS5hbWF6b25hd3MuY29tL3NoYXl1X3JlYWRlci50eHQ=";

	OkHttpClient okHttpClient = new OkHttpClient();
	private Context ctx;
	private static final String CFG_SP = "cfg";
	
	/**
	 * Pending completion listener, set by syncCfg and cleared once it has fired.
	 */
	public CfgCyncCallBack m_cb;
	public static CfgSyncUtils getInstance(Context ctx){
		if(utils==null){
			utils=new CfgSyncUtils(ctx);
		}
		return utils;
	}
	
	private CfgSyncUtils(Context ctx){
		this.ctx = ctx;
	}

	/**
	 * Copies every top-level key of a JSON object into preferences through getString. Malformed
	 * JSON throws in the constructor, so nothing is written and false is returned.
	 */
	public boolean pushdata(final String data)
	{
		try
		{
			JSONObject obj=new JSONObject(data);
			Iterator<String> iterator=obj.keys();
			while(iterator.hasNext()){
				String key = iterator.next();
				if(obj.has(key)){
					setValue(key,obj.getString(key));
				}
				
			}
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Synchronized because the three response threads may call it together; only the first caller
	 * sees a non-null m_cb, so onComplete fires at most once per sync.
	 */
	public synchronized void onCompelteAndReset(){
		if(m_cb!=null){
			m_cb.onComplete();
		}
		m_cb=null;
	}

	/**
	 * If an earlier sync already set KEY_INIT, the listener fires at once from stored values. The
	 * fetches still run and refresh the store, but m_cb is then null, so onComplete is not fired
	 * again.
	 */
	public void syncCfg(CfgCyncCallBack cb)
	{
		m_cb = cb;
		if(isInit())
		{
			onCompelteAndReset();
		}
		try
		{
			// Each address is decoded and fetched in its own try, so one bad address does not stop
			// the others. The string given to HttpCallBack is the source label sent to analytics.
			String addr = new String(Base64.decode(CFG_GOOGLE_ADDR, Base64.DEFAULT));
			final Request request = new Request.Builder().url(addr).build();
			//开启异步线程访问网络
			new OkHttpClient().newCall(request).enqueue(new HttpCallBack("adcfg"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			String addr = new String(Base64.decode(CFG_CLOUDFLARE_ADDR, Base64.DEFAULT));
			final Request request = new Request.Builder().url(addr).build();
			//开启异步线程访问网络
			okHttpClient.newCall(request).enqueue(new HttpCallBack("cloudflare"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			String addr = new String(Base64Decoder.decode(CFG_AWS_ADDR));
			final Request request = new Request.Builder().url(addr).build();
			//开启异步线程访问网络
			okHttpClient.newCall(request).enqueue(new HttpCallBack("aws"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public interface CfgCyncCallBack
	{
		public void onComplete();
	}
	
	public SharedPreferences getSP(){
		return ctx.getSharedPreferences(CFG_SP,Context.MODE_PRIVATE);
	}
	
	public static String KEY_UPDATEURL="updateurl";
	public String getUpdateURL(){
		return getSP().getString(KEY_UPDATEURL,"");
	}
	public void setUpdateURL(String url){
		getSP().edit().putString(KEY_UPDATEURL,url).apply();
	}
	
	public static String KEY_LOADSOURCE="loadSource4";
	public String getLoadSource(){
		return getSP().getString(KEY_LOADSOURCE,"");
	}
	public void setLoadSource(String url){
		getSP().edit().putString(KEY_LOADSOURCE,url).apply();
	}
	public static String KEY_UMENG="umeng";
	public String getUmengKey(){
		return getSP().getString(KEY_UMENG,"");
	}
	public void setUmengKey(String key){
		getSP().edit().putString(KEY_UMENG,key).apply();
	}
	public static String KEY_ADCFGURL="adcfgurl";
	public String getValue(String key){
		return getSP().getString(key,"");
	}
	public String getValue(String key,String defaultvalue){
		return getSP().getString(key,defaultvalue);
	}
	/**
	 * The int default is returned as text, e.g. getValue(k, 5) gives "5" when k is absent.
	 */
	public String getValue(String key,int defaultvalue){
		return getSP().getString(key,defaultvalue+"");
	}
	public void setValue(String key,String value){
		getSP().edit().putString(key,value).apply();
	}
	
	public static String KEY_INIT="init";
	/**
	 * True only after a fetched body was parsed and saved. The "0" default makes a fresh install
	 * report false.
	 */
	public boolean isInit(){
		return getValue(KEY_INIT,"0").equals("1");
	}
	
	/**
	 * Handles one source's reply. It runs on an OkHttp dispatcher thread, so onComplete is also
	 * called off the main thread.
	 */
	class HttpCallBack implements Callback{
		String name = "";
		public HttpCallBack(String name){
			this.name = name;
		}
		@Override
		public void onFailure(Call call, IOException e)
		{
			// A network failure is only logged; the other sources can still complete the sync.
			e.printStackTrace();
		}

		@Override
		public void onResponse(Call call, Response httpResponse) throws IOException{
			if (httpResponse.isSuccessful())
			{
				String response = httpResponse.body().string();
				if(!TextUtils.isEmpty(response)){
					// The cfg_source event, naming the source that answered, is logged only if the
					// analytics SDK is initialised.
					if(UMConfigure.getInitStatus()){
						Map<String,Object> params =new HashMap<>();
						params.put("source",name);
						MobclickAgent.onEventObject(ctx,"cfg_source",params);
					}
					// A body that is not a JSON object returns early, leaving KEY_INIT and the
					// listener untouched so another source can still finish the sync.
					if(!pushdata(response)) return;
					setValue(KEY_INIT,"1");
					onCompelteAndReset();
				}
			}
			httpResponse.close();
		}
	}
}
