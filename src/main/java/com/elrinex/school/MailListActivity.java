/*
 * Shows the user's friends sorted by the first letter of their pinyin, with a letter side bar, a
 * floating group header and a search box. onCreate first shows the copy in the local table. getLxr
 * then fetches the full list on a worker thread, removes local rows the server no longer lists,
 * stores the new list and redraws. showLxr turns LXR items into GroupMemberBean rows through
 * filledData, sorts them into SourceDateList and builds a new adapter, while filterData narrows
 * that list by name or pinyin prefix. delete removes a friend on the server first and touches the
 * local table only after status "1".
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.LXR;
import com.elrinex.sortlistview.CharacterParser;
import com.elrinex.sortlistview.ClearEditText;
import com.elrinex.sortlistview.GroupMemberBean;
import com.elrinex.sortlistview.PinyinComparator;
import com.elrinex.sortlistview.SideBar;
import com.elrinex.sortlistview.SortGroupMemberAdapter;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人: the contacts view of MyFragment as a screen. Friends from friend.php act=sel, kept in
 * the local lxr table, sorted by pinyin with a SideBar and filtered by the ClearEditText. A row
 * opens the conversation, a long press deletes the friend; groups and add friend from the top.
 */
public class MailListActivity extends Activity {
	private Context mContext;
	private Handler mHandler;
	private DBManage db;
	public ProgressDialog Loaddialog;

	private ImageButton btn_back;
	private Button btn_qun;
	private View newaddview;
	private ListView lv_lxr;
	/**
	 * 通讯录布局
	 */
	private LinearLayout titleLayout;
	/**
	 * 显示字母的TextView
	 */
	private TextView title;
	/**
	 * 没有联系人时显示
	 */
	private TextView tvNofriends;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private SideBar sideBar;
	private TextView dialog;
	private SortGroupMemberAdapter adapter;
	private ClearEditText mClearEditText;

	/**
	 * SourceDateList holds every contact in sorted order; filterData always filters from it, never
	 * from the adapter's current rows.
	 */
	private ArrayList<LXR> LXRlist;
	private List<GroupMemberBean> SourceDateList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maillist);
		mContext = this;
		mHandler = new Handler();
		db = DBManage.getInstance(mContext);
		Loaddialog = new ProgressDialog(mContext);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);

		btn_back = (ImageButton) findViewById(R.id.maillist_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_qun = (Button) findViewById(R.id.btn_qun);
		btn_qun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, QunMsgActivity.class);
				startActivity(i);
			}
		});
		newaddview = findViewById(R.id.maillist_newaddview);
		newaddview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, AddFriendActivity.class);
				startActivityForResult(i, 0);
			}
		});

		lv_lxr = (ListView) findViewById(R.id.maillist_list_con);
		titleLayout = (LinearLayout) findViewById(R.id.maillist_title_layout);
		title = (TextView) findViewById(R.id.maillist_title_layout_catalog);
		tvNofriends = (TextView) findViewById(R.id.maillist_title_layout_no_friends);
		mClearEditText = (ClearEditText) findViewById(R.id.maillist_filter_edit);

		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar) findViewById(R.id.maillist_sidrbar);
		dialog = (TextView) findViewById(R.id.maillist_dialog);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// The adapter field is read at touch time, so this follows each new adapter
				// showLxr makes; a letter with no contacts gives -1 and the list stays where it
				// is.
				if (position != -1) {
					lv_lxr.setSelection(position);
				}
			}
		});

		lv_lxr.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// No header views are added, so the click position indexes the adapter's current,
				// possibly filtered, rows; the long press below relies on the same.
				LXR l = ((GroupMemberBean) adapter.getItem(position)).getLxr();
				Intent i = new Intent(mContext, ConversationActivity.class);
				i.putExtra("yourid", l.getUid());
				i.putExtra("isuser", "1");
				i.putExtra("name", l.getLogin());
				i.putExtra("pic", l.getPic());
				startActivity(i);
			}
		});

		lv_lxr.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				final LXR l = ((GroupMemberBean) adapter.getItem(arg2)).getLxr();
				new AlertDialog.Builder(mContext).setTitle("删除联系人")
						.setMessage("确定要删除“" + l.getLogin() + "”吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								delete(l);
							}
						}).setNegativeButton("取消", null).show();
				return true;
			}
		});

		lv_lxr.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 顶部悬浮显示当前分组的首字母
				if (adapter != null && adapter.getCount() > 0
						&& TextUtils.isEmpty(mClearEditText.getText().toString())) {
					// The header follows scrolling only while the search box is empty; typing
					// hides it in onTextChanged.
					title.setText(((GroupMemberBean) adapter.getItem(firstVisibleItem)).getSortLetters());
					titleLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				titleLayout.setVisibility(View.GONE);
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 先显示本地联系人，再从服务器同步
		showLxr(db.getLxrList());
		// The local list is already on screen, so a failed sync leaves it showing and only shows a
		// toast.
		getLxr();
	}

	/**
	 * Runs for any result code, so backing out of AddFriendActivity also rereads the table.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 添加好友后重新读取本地联系人
		showLxr(db.getLxrList());
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sorts the contacts by pinyin and shows them, keeping the current filter.
	 */
	private void showLxr(ArrayList<LXR> ll) {
		LXRlist = ll;
		// 根据a-z进行排序源数据
		SourceDateList = filledData(LXRlist);
		// 根据a-z进行排序
		Collections.sort(SourceDateList, pinyinComparator);
		// A new adapter on every call; the side bar, click and scroll listeners read the adapter
		// field and pick it up.
		adapter = new SortGroupMemberAdapter(mContext, SourceDateList);
		lv_lxr.setAdapter(adapter);
		String filterStr = mClearEditText.getText().toString();
		if (!TextUtils.isEmpty(filterStr)) {
			// The new adapter shows the full list, so a filter typed before the reload is applied
			// again.
			filterData(filterStr);
		}
	}

	/**
	 * friend.php act=sel: all my friends. They replace the local lxr table.
	 */
	private void getLxr() {
		Loaddialog.show();
		new Thread() {
			public void run() {
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "");
				url += "friend.php";
				url += "?device=" + device;
				url += "&act=" + "sel";
				// No paging values are sent, and the reply is handled below as the complete friend
				// list.
				url += "&last=";
				url += "&size=";
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&sign=" + MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER" + device).substring(8, 24);
				JSONObject jo = Utils.getJson(url);
				try {
					if (jo != null && jo.getString("status").equals("1")) {
						final ArrayList<LXR> ll = new ArrayList<LXR>();
						JSONArray ja = jo.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j = ja.getJSONObject(i);
							LXR l = new LXR();
							l.setId(j.getString("id"));
							l.setUid(j.getString("uid"));
							l.setMemo(j.getString("memo"));
							l.setLogin(j.getString("login"));
							l.setPic(j.getString("pic"));
							ll.add(l);
						}
						// 服务器上已不是好友的从本地删除
						ArrayList<LXR> old = db.getLxrList();
						// Compared by uid: a stored contact missing from the reply is deleted,
						// e.g. local uids 3, 5, 8 against server uids 3, 8 removes 5. It costs
						// local times server comparisons.
						for (LXR o : old) {
							boolean has = false;
							for (LXR l : ll) {
								if (l.getUid().equals(o.getUid())) {
									has = true;
									break;
								}
							}
							if (!has) {
								db.deleteLxrItem(o);
							}
						}
						// The database work stays on this worker thread; only the redraw is
						// posted.
						db.insertLxrItem(ll);
						mHandler.post(new Runnable() {
							public void run() {
								// Shows the list as parsed rather than rereading the table.
								showLxr(ll);
								Loaddialog.dismiss();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							public void run() {
								Loaddialog.dismiss();
								Toast.makeText(mContext, "获取联系人失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							Loaddialog.dismiss();
							Toast.makeText(mContext, "获取联系人失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * friend.php act=del, then the contact leaves the local table and the list.
	 */
	private void delete(final LXR l) {
		new Thread() {
			@Override
			public void run() {
				// The dialog is shown through the handler because this code runs off the main
				// thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Loaddialog.show();
					}
				});
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "");
				url += "friend.php";
				url += "?device=" + device;
				url += "&act=" + "del";
				url += "&flist=" + l.getUid();
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&sign=" + MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER" + device).substring(8, 24);
				JSONObject json = Utils.getJson(url);
				try {
					if (json != null && json.getString("status").equals("1")) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
								// The local row and the list change only after the server
								// confirms; a failure leaves both as they were.
								db.deleteLxrItem(l);
								showLxr(db.getLxrList());
								Loaddialog.dismiss();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 为ListView填充数据
	 *
	 * @param ll 联系人列表
	 * @return 带排序首字母的列表
	 */
	private List<GroupMemberBean> filledData(ArrayList<LXR> ll) {
		List<GroupMemberBean> mSortList = new ArrayList<GroupMemberBean>();

		for (int i = 0; i < ll.size(); i++) {
			GroupMemberBean sortModel = new GroupMemberBean();
			sortModel.setLxr(ll.get(i));
			String login = ll.get(i).getLogin();
			// An empty or missing name becomes "noname" and is written back into the LXR, so the
			// item and its row show the same name.
			if (login == null || login.equals("")) {
				login = "noname";
			}
			ll.get(i).setLogin(login);
			sortModel.setName(login);
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(login);
			// E.g. a pinyin starting "wang" gives "W", and one starting with a digit gives "#"
			// below.
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 *
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<GroupMemberBean> filterDateList = new ArrayList<GroupMemberBean>();

		if (TextUtils.isEmpty(filterStr)) {
			// An empty filter reuses SourceDateList itself, so the sort below sorts that list in
			// place.
			filterDateList = SourceDateList;
			tvNofriends.setVisibility(View.GONE);
		} else {
			for (GroupMemberBean sortModel : SourceDateList) {
				String name = sortModel.getName();
				// Case-sensitive match on either a name containing the text or a pinyin starting
				// with it; e.g. "zh" matches a name whose pinyin begins "zhang".
				if (name.indexOf(filterStr) != -1
						|| characterParser.getSelling(name).startsWith(filterStr)) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
		// tvNofriends is only set here, so it tracks the result of the last filter.
		if (filterDateList.size() == 0) {
			tvNofriends.setVisibility(View.VISIBLE);
		} else {
			tvNofriends.setVisibility(View.GONE);
		}
	}
}
