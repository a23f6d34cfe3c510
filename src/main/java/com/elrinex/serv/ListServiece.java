/*
 * Background service that polls refresh.php in a loop on its own thread, sending the last stored
 * mid, gmid and nmid markers. On a status "1" reply it copies the markers it sent to the
 * serviece_old* keys and stores the new ones. onDestroy clears ifget to stop the loop.
 */
package com.elrinex.serv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ListServiece extends Service {

	private Context mContext;
	private DBManage db;
	/**
	 * Checked once per pass, so after onDestroy the thread ends only when its current request and
	 * sleep finish.
	 */
	private boolean ifget = true;
	/**
	 * Rebuilt from scratch on every pass.
	 */
	String url = "";

	@Override
	public void onCreate() {
		Log.d("ssssss", "creat sssss");
		mContext = this.getApplicationContext();
		db = DBManage.getInstance(mContext);
		new Thread() {
			public void run() {
				while (ifget) {
					String device = Utils.getUUID(mContext).substring(8, 24);
					url = Utils.getString(mContext, "baseurl", "") + "refresh.php";
					url += "?device=" + device;
					url += "&school=" + Const.schoolid;
					String oldMid = Utils.getString(mContext, "serviece_mid", "");
					String oldGmid = Utils.getString(mContext, "serviece_gmid", "");
					String oldNmid = Utils.getString(mContext, "serviece_nmid", "");
					url += "&mid=" + oldMid;
					url += "&gmid=" + oldGmid;
					url += "&nmid=" + oldNmid;
					url += "&user=" + Utils.getString(mContext, "userid", "");
					url += "&token=" + Utils.getString(mContext, "token", "");
					url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);
					// the token is masked so it does not end up in the log
					Log.d("youde", "url_serviece = "+ url.replaceAll("token=[^&]*", "token=***"));
					JSONObject jb = Utils.getJson(url);
					Log.d("youde", "jb_serviece=" + jb);
					if (jb != null) {
						try {
							if (jb.getString("status").equals("1")) {
								String mid = jb.getString("mid");
								String gmid = jb.getString("gmid");  
								String nmid = jb.getString("nmid");  
								// The values sent in this request are saved before being replaced,
								// so both the previous and the current markers stay stored.
								Utils.saveString(mContext, "serviece_oldMid", oldMid);
								Utils.saveString(mContext, "serviece_oldGmid", oldGmid);
								Utils.saveString(mContext, "serviece_oldNmid", oldNmid);
								Utils.saveString(mContext, "serviece_mid", mid);
								Utils.saveString(mContext, "serviece_gmid", gmid);
								Utils.saveString(mContext, "serviece_nmid", nmid);
							} 
						} catch (JSONException e1) { 
							e1.printStackTrace();
						}
					}
					try {
						// The interval in seconds is read each pass, default "30"; for example
						// "10" gives a sleep of 10000 ms. A non-numeric value throws and ends the
						// thread.
						String loop = Utils.getString(mContext, "loop", "30");
						int l = Integer.valueOf(loop);
						sleep(l * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();

		super.onCreate();
	}



	@Override
	public void onDestroy() {
		ifget = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns no binder, so the service can only be started, not bound.
		return null;
	}

}
