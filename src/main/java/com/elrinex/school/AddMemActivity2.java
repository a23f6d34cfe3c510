/*
 * Lets the user pick contacts from the local database and add them to the group named by the "gid"
 * extra. onCreate loads contacts from DBManage and wraps each in a GroupMemberBean with a sort
 * letter via filledData. It then sorts them with PinyinComparator and shows them through
 * AddSortGroupMemberAdapter. The OK button collects the uids of checked rows and passes them to
 * add, which calls the server on a worker thread and reports the result on the UI thread through
 * mHandler.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.LXR;
import com.elrinex.sortlistview.AddSortGroupMemberAdapter;
import com.elrinex.sortlistview.CharacterParser;
import com.elrinex.sortlistview.GroupMemberBean;
import com.elrinex.sortlistview.PinyinComparator;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AddMemActivity2 extends Activity {

	private DBManage db;
	/**
	 * Contacts as read from DBManage; filledData rewrites empty login names inside these same
	 * objects.
	 */
	private ArrayList<LXR> LXRlist;
	/**
	 * The same contacts wrapped for display, in sorted order; the adapter reads its rows from this
	 * list.
	 */
	private List<GroupMemberBean> SourceDateList;

    private AddSortGroupMemberAdapter adapter;
    /**
     * 汉字转换成拼音的类
     */
    private CharacterParser characterParser;

    /**
     * 根据拼音来排列ListView里面的数据类
     */
    private PinyinComparator pinyinComparator;

    private ListView lv_lxr;
    private Button btn_ok;
 
	private String gid;
	private Context mContext;
	public ProgressDialog Loaddialog;
    /**
     * Created in onCreate on the main thread, so Runnables posted from the worker thread in add
     * run where the dialog and toasts may be touched.
     */
    Handler mHandler;
	ImageButton back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_mem);
		gid = getIntent().getStringExtra("gid");
		mContext = this;
        Loaddialog = new ProgressDialog(this);
        Loaddialog.setMessage("加载中...");
        Loaddialog.setCancelable(false);
        Loaddialog.setCanceledOnTouchOutside(false);
        
        pinyinComparator = new PinyinComparator();
        characterParser = CharacterParser.getInstance();
        db = DBManage.getInstance(mContext);
        mHandler = new Handler();
        
        lv_lxr = (ListView)findViewById(R.id.list_con);
        LXRlist = db.getLxrList();
        SourceDateList = filledData(LXRlist);
		// Sorting must happen before the adapter is built, because the adapter shows rows in list
		// order.
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new AddSortGroupMemberAdapter(this,SourceDateList);
		lv_lxr.setAdapter(adapter);

        btn_ok = (Button)findViewById(R.id.ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Builds a comma-terminated id list, e.g. checked uids 12 and 34 give "12,34,";
				// with nothing checked an empty string is still sent.
				String ulist = "";
				for(int i=0;i<adapter.getCount();i++){
					if(((GroupMemberBean)adapter.getItem(i)).getLxr().isIscheck()){
						ulist += ((GroupMemberBean)adapter.getItem(i)).getLxr().getUid()+",";
					}
				}
				add(ulist);
			}
		});
        back = (ImageButton)findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
    private List<GroupMemberBean> filledData(ArrayList<LXR> ll){
        List<GroupMemberBean> mSortList = new ArrayList<GroupMemberBean>();
         
        for(int i=0; i<ll.size(); i++){
            GroupMemberBean sortModel = new GroupMemberBean();
            sortModel.setLxr(ll.get(i));
            sortModel.setName(ll.get(i).getLogin());
            //汉字转换成拼音
            String login = ll.get(i).getLogin();
            // Empty names become "noname" so the first-letter step below always has a character to
            // read; the new name is written back into the LXR.
            if(login.equals(""))
            	login = "noname";
            ll.get(i).setLogin(login);
            
            String pinyin = characterParser.getSelling(login);
            // Only the first character decides the group: a result starting with 'z' goes under
            // "Z", one starting with a digit or symbol goes under "#".
            String sortString = pinyin.substring(0, 1).toUpperCase();
            // 正则表达式，判断首字母是否是英文字母
            if(sortString.matches("[A-Z]")){
                sortModel.setSortLetters(sortString.toUpperCase());
            }else{
                sortModel.setSortLetters("#");
            }
 
            mSortList.add(sortModel);
        }
        return mSortList;
 
    }
    
    private void add(final String ulist){
    	// The dialog cannot be cancelled, so it stays up until one of the three posted Runnables
    	// below dismisses it.
    	Loaddialog.show();
    	new Thread() {
			public void run() {
				// Sixteen characters of the device id, used both as a query parameter and inside
				// the signature.
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "mgroupuser.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&act=" + "add";
				url += "&gid=" + gid;
				url += "&ulist=" + ulist;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				// The signature is characters 8 to 23 of the MD5 of the constant key followed by
				// device.
				url += "&sign="
						+ MD5Calculator.calculateMD5("SIGN_KEY_PLACEHOLDER" + device)
								.substring(8, 24);
				JSONObject json = Utils.getJson(url);
				try {
					// Any status other than "1" counts as failure; a null or malformed response
					// throws here and the catch reports it the same way.
					if (json.getString("status").equals("1")) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Loaddialog.dismiss();
	                            Toast.makeText(mContext, "加入成功", Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Loaddialog.dismiss();
	                            Toast.makeText(mContext, "加入失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Loaddialog.dismiss();
                            Toast.makeText(mContext, "加入失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
    	}.start();
    }
}
