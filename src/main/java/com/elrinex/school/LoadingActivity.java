/*
 * Splash screen that shows the version code and branding, then makes two chained requests on a
 * background thread. The first goes to a fixed gateway and saves the base URL, loop settings,
 * force and pattern flags and update info in stored settings. The second uses that saved base URL
 * to fetch the menu, keeps its raw JSON in JB_DATA and parses it into headers. On success it waits
 * 500 ms, sets Const.IS_LUNBO_STYLE and opens MainActivity2. On any failure NetError shows a
 * dialog that either retries the whole sequence or closes the screen.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.Header;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity {
    private Handler mHandler;
    private Context mContext;
    private ImageView iv1;
    private TextView version;
    private TextView mSchoolName;
    /**
     * Raw text of the last menu reply with status "1". parseJsonData parses this string again
     * instead of using the live object.
     */
    public static String JB_DATA = null;
    /**
     * Static, so it outlives this activity. parseJsonData clears it first, so a retry replaces its
     * entries instead of adding to them.
     */
    public static List<Header> headers=new ArrayList<Header>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // Created on the main thread, so the runnables posted from the worker, the error dialog
        // and the navigation, run where views may be touched.
        mHandler=new Handler();
        mContext=this;
        iv1 = (ImageView) findViewById(R.id.iv1);
        int mycode=getVersionCode(getApplicationContext());
        version=(TextView) findViewById(R.id.version);
        mSchoolName = (TextView) findViewById(R.id.school_name);
        version.setText(" version:" + mycode);
        // When Const.APP is "2", the alternate logo is shown and the school name is hidden.
        // Otherwise the name comes from Const.APP_NAME.
        if (Const.APP.equals("2")) {
			iv1.setImageResource(R.drawable.lll);
			mSchoolName.setVisibility(View.GONE);
		} else {
			iv1.setImageResource(R.drawable.app_qiehuan_icon);
			mSchoolName.setText(Const.APP_NAME);
		}
        getData();
    }

    boolean run = true;
    int flag = 0;

    private void getData() {
        new Thread() {
            @Override
            public void run() {
                String url = "http://gate.portal.example/redirect.php";
                String device = Utils.getUUID(mContext).substring(8,24);
                url = url + "?device=" + device;
                url = url + "&school=" + Const.schoolid;
                url = url + "&user=" + Utils.getString(mContext, "userid", "");
                url = url + "&sign=" + MD5Calculator.calculateMD5("YOUR_SIGN_SALT" + device).substring(8, 24);
                mHandler.sendEmptyMessage(2);
                System.out.println("url =url = " + url);
				JSONObject jb = Utils.getJson(url);
				// A null reply means no usable response. The error dialog is shown after 500 ms
				// and the menu request is skipped.
				if (jb == null) {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							NetError();
						}
					},500);
				} else {
					try {
						// Only a status "1" reply overwrites the stored settings. Any other status
						// keeps the values saved earlier.
						if (jb.getString("status").equals("1")) {
							Utils.saveString(mContext, "baseurl",
									jb.getString("app"));
							Utils.saveString(mContext, "loop",
									jb.getString("loop"));
							Utils.saveString(mContext, "mloop",
									jb.getString("message"));
							String force = jb.getString("force");
							String pattern = jb.getString("pattern");
							Utils.saveString(mContext, "force_app", force);
							Utils.saveString(mContext, "pattern", pattern);
                    /*
                     * 获取到版本号
                     */
							String code = jb.getString("version");
							int dcode = Integer.valueOf(code);
							int mycode = getVersionCode(getApplicationContext());
							// The download link is saved only when the installed build is older.
							// For example, installed 3 and server 5 saves the link, while
							// installed 5 and server 5 saves "", so an empty value means no newer
							// build.
							if (mycode < dcode) {
								Utils.saveString(mContext, "download",
										jb.getString("download"));
							} else {
								Utils.saveString(mContext, "download", "");
							}
							Utils.saveString(mContext, "version", code);// 设置新的版本号
						}
					} catch (JSONException e) {
						e.printStackTrace();
						NetError();
					}
					device = Utils.getUUID(mContext).substring(8, 24);
					// Reads back the base URL that the first request just stored. This is why the
					// two requests must run in this order.
					url = Utils.getString(mContext, "baseurl", "") + "portalmenu.php";
					url = url + "?device=" + device;
					url = url + "&menu=" + "1";
					url = url + "&school=" + Const.schoolid;
					url = url
							+ "&sign="
							+ MD5Calculator.calculateMD5("YOUR_SIGN_SALT" + device)
									.substring(8, 24);
					mHandler.sendEmptyMessage(2);
					jb = Utils.getJson(url);
					try {
						// The null check comes first, so a missing reply goes to NetError instead
						// of throwing.
						if (jb != null && jb.getString("status").equals("1")) {
							LoadingActivity.JB_DATA = jb.toString();
							parseJsonData();
							run = false;
							// Both parsing and navigation depend on the reply, so navigation is
							// posted only after headers has been filled.
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									/*
									 * 判断是新导航还是滚动式导航
									 * 根据第一个元素是否包含“#”号
									 * 来判断
									 */
									if(headers.size()>=1){
										// The first header's name picks the navigation style: a
										// "#" sets Const.IS_LUNBO_STYLE. An empty list leaves the
										// flag as it was.
										if(headers.get(0).name.contains("#")){
											Const.IS_LUNBO_STYLE = true;
										} else {
											Const.IS_LUNBO_STYLE = false;
										}
									}
									Intent i = new Intent(mContext,MainActivity2.class);
									startActivity(i);
									// Finishing means Back from MainActivity2 does not return to
									// the splash screen.
									finish();
								}
							},500);
						} else {
							NetError();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						NetError();
					}
					try {
						sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
            }
        }.start();
    }
    /**
     * Runs only when JB_DATA is set. Each list item must have id and name, or the JSONException
     * reaches the caller, which calls NetError.
     */
    private void parseJsonData() throws JSONException {
        if(JB_DATA!=null){
            headers.clear();
            JSONArray ja=new JSONObject(JB_DATA).getJSONArray("list");
            for(int i=0;i<ja.length();i++){
                JSONObject j=(JSONObject) ja.get(i);
                Header h=new Header();
                h.id=j.getString("id");
                h.name=j.getString("name");
                headers.add(h);
            }
        }

    }

    /**
     * Returns 0 when the package lookup fails, so any positive server version then counts as
     * newer.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return versionCode;
    }
    /**
     * Posts to the main thread because it is called from the worker thread, which cannot build
     * dialogs.
     */
    private void NetError(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mContext)
                        .setTitle("请检查网络")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("已联网",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Retrying restarts from the gateway request, so the
                                        // stored settings are refreshed before the menu is fetched
                                        // again.
                                        getData();
                                    }
                                })
                        .setNegativeButton("退出",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        run = false;
                                        finish();
                                    }
                                }).show();
            }
        });
    }
}
