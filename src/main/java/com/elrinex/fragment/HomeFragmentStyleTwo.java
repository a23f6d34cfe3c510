/*
 * Shows a home list of portal entries fetched as JSON, with a header view, pull-to-refresh and a
 * tap-to-load-more footer. initView wires the views and starts getData on first display;
 * pull-to-refresh calls getnewData and a footer tap calls getMoreData. Each loader runs on its own
 * thread and builds ProtalListItem objects holding nested Portal entries. It saves the last item's
 * id under "lastid"+portalid and posts a numbered message so mHandler updates the list on the main
 * thread. That saved id is the paging cursor getListUrl sends for the next page.
 */
package com.elrinex.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.PilistAdapter2LunBo;
import com.elrinex.bean.Header;
import com.elrinex.bean.Portal;
import com.elrinex.bean.ProtalListItem;
import com.elrinex.comui.MyListView;
import com.elrinex.school.LoadingActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.school.MyCareSchoolActivity;
import com.elrinex.school.MySettingActivity;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页Fragment
 */
public class HomeFragmentStyleTwo extends BaseFragment {
    private ImageButton mSettingIB;// 设置按钮
    private LinearLayout mPlatform;// 点击事件
    private TextView mTopTitle;// 首页标题

    private MyListView listView;
    private View footerPro;
    private TextView tv_footertip;

    /**
     * Rebuilt on messages 0 and 2 and kept as a field, so a recreated view can reattach it in
     * initView without reloading.
     */
    private PilistAdapter2LunBo adapter2LunBo;
    private MainActivity2 context;

    /**
     * Id of the first header, set in initView; it goes into every request and keys the saved
     * paging cursor, e.g. portalid "7" stores its cursor under "lastid7".
     */
    private String portalid;
    // 这里的广告
    private List<Header> headers = LoadingActivity.headers;

    /**
     * Created once and reused, so the footer's listeners and text survive a recreated view.
     */
    private View BottomView = null;

    private LayoutInflater mInflater = null;

    /**
     * The list the adapter shows: getData and message 4 add to it in place, while message 2
     * replaces it with PinewList.
     */
    private ArrayList<ProtalListItem> PiList = new ArrayList<ProtalListItem>();
    /**
     * Filled fresh by each refresh; it only becomes the shown list when message 2 arrives.
     */
    private ArrayList<ProtalListItem> PinewList = new ArrayList<ProtalListItem>();

    /**
     * True while getData's thread runs, so initView does not start a second first load.
     */
    private boolean isRun = false;
    /**
     * Inflated once and handed to every adapter built here.
     */
    View mHeaderView;

    /**
     * Message codes: 0 first load parsed, 1 and 3 end the pull-refresh state, 2 refresh parsed, 4
     * load-more page carried in msg.obj.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    // Binds the PiList that getData filled on its worker thread.
                    adapter2LunBo = new PilistAdapter2LunBo(PiList, context, "1",
                            headers, listView, mHeaderView);

                    listView.setAdapter(adapter2LunBo);
                    break;
                case 1:
                    listView.onRefreshComplete();
                    break;

                case 2:
                    // Reference swap: the earlier items are dropped and later load-more pages are
                    // appended to the refreshed list.
                    PiList = PinewList;

                    adapter2LunBo = new PilistAdapter2LunBo(PiList, context, "1",
                            headers, listView, mHeaderView);
                    listView.setAdapter(adapter2LunBo);

                    adapter2LunBo.notifyDataSetChanged();

                    // Ends the pull-refresh state only after the new adapter is in place.
                    listView.onRefreshComplete();

                    break;

                case 3:
                    listView.onRefreshComplete();
                    break;
                // Load more brings its page in msg.obj; it is appended to PiList in place here, so
                // notifying the existing adapter is enough.
                case 4:// 底部刷新结束
                    footerPro.setVisibility(View.GONE);
                    tv_footertip.setText("点击加载更多");
                    PiList.addAll((ArrayList<ProtalListItem>) msg.obj);
                    adapter2LunBo.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public int setLayout() {
        return R.layout.homefragment_styletwo;
    }

    @Override
    public void initView(Bundle bundle) {
        // Needs at least one header; get(0) throws on an empty list.
        portalid = headers.get(0).id;

        mInflater = LayoutInflater.from(mainActivity);
        context = mainActivity;

        mSettingIB = (ImageButton) view.findViewById(R.id.btn2_main_left);
        mPlatform = (LinearLayout) view.findViewById(R.id.btn2_main_right);
        mTopTitle = (TextView) view.findViewById(R.id.home2fragment_title);
        listView = (MyListView) view.findViewById(R.id.home2fragment_mylv);

        // Kept from an earlier view so the same header is reused instead of inflated again.
        if (mHeaderView == null) {
            mHeaderView = mInflater.inflate(R.layout.home_fragment_header, null);
        }
        listView.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Dropping the saved cursor means a refresh that fails leaves no cursor, so a
                // later load-more sends an empty "last" and asks for the first page.
                Utils.removeString(context, "lastid" + portalid);

                getnewData();
                // Shows the footer again, since the no-more-data path in getMoreData hides it.
                BottomView.setVisibility(View.VISIBLE);
                footerPro.setVisibility(View.GONE);
                tv_footertip.setText("点击加载更多");
            }
        });

        //找到底部栏
        if (null == BottomView) {
            BottomView = mInflater.inflate(R.layout.footer, null);
            //进度条
            footerPro = BottomView.findViewById(R.id.fooder_progressBar);
            BottomView.findViewById(R.id.tv_visible).setVisibility(View.INVISIBLE);
            //加载更多
            tv_footertip = (TextView) BottomView.findViewById(R.id.footer_tipsTextView);
        }

        // Removing before adding keeps the reused footer attached at most once.
        listView.removeFooterView(BottomView);
        listView.addFooterView(BottomView);
        //为底部栏绑定事件
        BottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                footerPro.setVisibility(View.VISIBLE);
                tv_footertip.setText("加载中..");

                getMoreData();
            }
        });

        // Data only loads when nothing is held yet and no load is running. A recreated view shows
        // the PiList it kept through the kept adapter, under the same header.
        if ((PiList == null || PiList.size() == 0) && !isRun) {
            getData();
        } else if (adapter2LunBo != null) {
            // On this restore path the header is added here, before the kept adapter is set.
            listView.addHeaderView(mHeaderView);
            listView.setAdapter(adapter2LunBo);
        }

        // Opens ZhaoshengFragment2 with flagTZ "home" so that fragment knows it came from here.
        mPlatform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putString("flagTZ", "home");
                mainActivity.switchFragment(ZhaoshengFragment2.class, b, true, false);
            }
        });
        // --------判断左图标---------

        String yl_admin = Utils.getString(mainActivity, "yuanlai_admin", "");
        // An empty saved value or "5" gets the settings button; any other value gets a back button
        // that switches accounts.
        if (yl_admin == null || yl_admin.length() == 0 || yl_admin.equals("5") || yl_admin.equals("")) {
            mSettingIB.setImageResource(R.drawable.icon_setting);

            mSettingIB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), MySettingActivity.class);
                    getActivity().startActivity(i);
                }
            });
        } else {
            mSettingIB.setImageResource(R.drawable.back);
            mSettingIB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The value in yuanlai_admin is copied into admin before yuanlai_admin is set
                    // to "5", so the next start takes the settings branch above.
                    Utils.saveString(mainActivity, "admin", Utils.getString(mainActivity, "yuanlai_admin", ""));
                    Utils.saveString(mainActivity, "yuanlai_admin", "5");

                    // Resets the shared Const fields to fixed defaults before the loading screen
                    // starts again.
                    Const.schoolid = "2";
                    Const.schoolIcon = Const.old_APP_ICON;
                    Const.schoolName = "北京大学";
                    Const.school_id = "31";
                    Const.APP = "2";
                    Const.APP_NAME = "北京大学";
                    Const.APP_ICON = Const.old_APP_ICON;
                    Const.APP_ID = "31";

                    // Starts LoadingActivity by explicit component as a launcher entry, so startup
                    // runs again with the values just saved.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName cn = new ComponentName("com.king.school", "com.elrinex.school.LoadingActivity");
                    intent.setComponent(cn);
                    startActivity(intent);
                }
            });
        }

        // The title opens MyCareSchoolActivity only for a logged-in user on the settings-button
        // branch.
        if (Utils.haslogin(getActivity()) && (yl_admin == null || yl_admin.length() == 0 || yl_admin.equals("5"))) {
            mTopTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MyCareSchoolActivity.class);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Nothing to do here; loading starts from initView.
     */
    @Override
    public void initData() {

    }

    // 下拉刷新重新读取数据
    private void getnewData() {
        // Parses on a worker thread; only mHandler touches views.
        new Thread() {

            @Override
            public void run() {
                // An empty last id requests the first page.
                String url = getListUrl("");
                JSONObject jb = Utils.getJson(url);
                try {
                    // A new list each time, so the shown PiList stays as it is until message 2
                    // swaps it in.
                    PinewList = new ArrayList<ProtalListItem>();
                    // Only status "1" counts as success; a null response or any other status ends
                    // the refresh via message 1.
                    if (jb != null && jb.getString("status").equals("1")) {
                        JSONArray ja = jb.getJSONArray("list");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject j = ja.getJSONObject(i);
                            ProtalListItem pi = new ProtalListItem();
                            pi.setId(j.getString("id"));
                            pi.setConunt(j.getInt("count"));
                            // Each list entry carries a "portal" array; each of its objects
                            // becomes a Portal in that item's list.
                            JSONArray jaa = j.getJSONArray("portal");
                            for (int k = 0; k < jaa.length(); k++) {
                                JSONObject jo = jaa.getJSONObject(k);
                                Portal p = new Portal();
                                p.setTitile(jo.getString("title"));
                                p.setSubtitle(jo.getString("subtitle"));
                                p.setPic(jo.getString("pic"));
                                p.setCid(jo.getString("cid"));
                                p.setTime(jo.getString("time"));
                                p.setView(jo.getString("view"));
                                pi.getPlist().add(p);
                            }
                            PinewList.add(pi);
                        }
                        // The last item's id becomes the cursor for load-more; an empty result
                        // leaves the cleared cursor unset.
                        if (!PinewList.isEmpty()) {
                            Utils.saveString(context, "lastid" + portalid, PinewList.get(PinewList.size() - 1).getId());
                        }
                        mHandler.sendEmptyMessage(2);
                    } else {
                        mHandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    // 加载更多
    private void getMoreData() {
        new Thread() {

            @Override
            public void run() {
                // Null makes getListUrl send the saved cursor, e.g. "&last=123" when the last
                // loaded item had id 123.
                String url = getListUrl(null);
                JSONObject jb = Utils.getJson(url);
                try {
                    if (jb != null && jb.getString("status").equals("1")) {
                        // The page goes into a list of its own; message 4 appends it to the shown
                        // list on the main thread.
                        ArrayList<ProtalListItem> more = new ArrayList<ProtalListItem>();
                        JSONArray ja = jb.getJSONArray("list");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject j = ja.getJSONObject(i);
                            ProtalListItem pi = new ProtalListItem();
                            pi.setId(j.getString("id"));
                            pi.setConunt(j.getInt("count"));
                            JSONArray jaa = j.getJSONArray("portal");
                            for (int k = 0; k < jaa.length(); k++) {
                                JSONObject jo = jaa.getJSONObject(k);
                                Portal p = new Portal();
                                p.setTitile(jo.getString("title"));
                                p.setSubtitle(jo.getString("subtitle"));
                                p.setPic(jo.getString("pic"));
                                p.setCid(jo.getString("cid"));
                                p.setTime(jo.getString("time"));
                                p.setView(jo.getString("view"));
                                pi.getPlist().add(p);
                            }
                            more.add(pi);
                        }
                        // Moves the cursor forward to the end of this page; an empty page leaves
                        // it where it was.
                        if (!more.isEmpty()) {
                            Utils.saveString(context, "lastid" + portalid, more.get(more.size() - 1).getId());
                        }
                        // An empty page is still sent and appended, adding nothing.
                        mHandler.obtainMessage(4, more).sendToTarget();
                    } else {

                        // Message 1 only ends the list's refresh state; the footer is not touched
                        // on this path.
                        mHandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    // A malformed reply here hides the footer and shows a no-more-data notice.
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            BottomView.setVisibility(View.GONE);
                            Toast.makeText(context, "没有数据了", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    // 第一次获取数据
    private void getData() {
        // Set before the thread starts, so a view recreated while loading does not call getData
        // again.
        isRun = true;
        new Thread() {

            @Override
            public void run() {
                String url = getListUrl("");
                JSONObject jb = Utils.getJson(url);
                try {
                    if (jb != null && jb.getString("status").equals("1")) {
                        JSONArray ja = jb.getJSONArray("list");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject j = ja.getJSONObject(i);
                            ProtalListItem pi = new ProtalListItem();
                            pi.setId(j.getString("id"));
                            pi.setConunt(j.getInt("count"));
                            JSONArray jaa = j.getJSONArray("portal");
                            for (int k = 0; k < jaa.length(); k++) {
                                JSONObject jo = jaa.getJSONObject(k);
                                Portal p = new Portal();
                                p.setTitile(jo.getString("title"));
                                p.setSubtitle(jo.getString("subtitle"));
                                p.setPic(jo.getString("pic"));
                                p.setCid(jo.getString("cid"));
                                p.setTime(jo.getString("time"));
                                p.setView(jo.getString("view"));
                                pi.getPlist().add(p);
                            }
                            // Adds straight into PiList, the list the adapter from message 0 will
                            // show.
                            PiList.add(pi);
                        }

                        // Saves the cursor so the first load-more continues after the last item.
                        if (!PiList.isEmpty()) {
                            Utils.saveString(context, "lastid" + portalid, PiList.get(PiList.size() - 1).getId());
                        }

                        isRun = false;
                        mHandler.sendEmptyMessage(0);
                    } else {
                        isRun = false;
                        mHandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    isRun = false;
                    mHandler.sendEmptyMessage(1);
                }
                // Cleared again on every path, including one where a runtime exception escapes the
                // JSON catch.
                isRun = false;

            }
        }.start();
    }

    /**
     * 拼接列表请求地址，lastid 为 null 时使用保存的最后一条 id
     */
    private String getListUrl(String lastid) {
        // A 16-character slice of the device UUID, chars 8 to 23; a UUID shorter than 24
        // characters throws here.
        String device = Utils.getUUID(context).substring(8, 24);
        // The base address comes from saved settings; if none is saved, the URL starts with just
        // the script name.
        String url = Utils.getString(context, "baseurl", "") + "portallist.php";
        url += "?device=" + device;
        url += "&school=" + Const.APP;
        url += "&portal=" + portalid;
        // Null means next page, using the saved cursor (empty if none); any other value, including
        // "", is sent as given.
        if (lastid == null) {
            url += "&last=" + Utils.getString(context, "lastid" + portalid, "");
        } else {
            url += "&last=" + lastid;
        }
        // Every request asks for pages of 10 entries.
        url += "&size=" + 10;
        url += "&user=" + Utils.getString(context, "userid", "");
        url += "&token=" + Utils.getString(context, "token", "");
        // The signature hashes a fixed prefix plus the same device slice and sends chars 8 to 23
        // of the result.
        url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);
        return url;
    }

    @Override
    public void handleMsg(Bundle bundle) {
        // Resets and shows the main activity's bottom bar when a message is passed to this
        // fragment.
        mainActivity.resetBottomView();
        mainActivity.showBottomView();
    }

    @Override
    public void setTitleAndBottomContent() {

    }

}
