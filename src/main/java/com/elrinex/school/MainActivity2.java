/*
 * Hosts the app's main screen: a bottom bar of five tabs plus up to five optional large buttons,
 * each of which swaps a BaseFragment into main_container through switchFragment. switchFragment
 * keeps two lists: a reuse cache, and a back list whose head is the fragment on screen. handleBack
 * pops that back list or offers to quit. onCreate also starts ListServiece and a thread that
 * compares stored message ids once a second; when they differ it flags MyFragment2 and swaps the
 * second tab's icon. resetView must run before a tab is highlighted, because it returns every tab
 * to its normal look.
 */
package com.elrinex.school;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.fragment.BaseFragment;
import com.elrinex.fragment.GuideFragment2;
import com.elrinex.fragment.HomeFragment;
import com.elrinex.fragment.HomeFragmentStyleTwo;
import com.elrinex.fragment.LoginFragment;
import com.elrinex.fragment.MeInfoFragment;
import com.elrinex.fragment.MyFragment2;
import com.elrinex.fragment.ServeFragment2;
import com.elrinex.fragment.ZhaoshengFragment2;
import com.elrinex.serv.ListServiece;
import com.elrinex.util.Const;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 主页面
 */
public class MainActivity2 extends FragmentActivity implements View.OnClickListener,
		View.OnTouchListener {
	/**
	 * Static one-shot requests: another screen sets one to -1, and the next onResume acts on it
	 * and puts it back to 0. They are checked as an else-if chain, so only one is handled per
	 * resume.
	 */
	protected static int MyCareFlag = 0;
	public static int MyCareBackFlag = 0;
	public static int HomeTitle = 0;
	/**
	 * Set by the polling thread once any stored id pair differs, and never cleared in this class.
	 * While it is set, resetView leaves the second tab's prompt icon in place.
	 */
	private static boolean MSG_FLAG = false;
	private LinearLayout container;// 放fragment的容器
	private LinearLayout layoutFP1, layoutFP4, layoutFP5, layoutSP2, layoutTP3,
			layoutFP6, layoutSP7, layoutTP8, layoutFP9, layoutFP10;// 下面导航栏
	private ImageButton iv1, iv2, iv3, iv4, iv5, meIB, iv7, iv8, iv9, iv10;
	private View bottomTitleView;
	private TextView tv1, tv2, tv3, tv4, tv5;

	private FragmentTransaction transaction;
	private Resources resources;
	/**
	 * 管理Fragments的FragmentManager
	 */
	public FragmentManager fManager;
	/**
	 * 当前正在显示的Fragment
	 */
	private BaseFragment currentFragment;
	/**
	 * 存放所有的Fragment,与LinkedList中存放的不同，这里的Fragment不是按照显示顺序来存放的， 只是起一个缓存的作用。
	 */
	private List<BaseFragment> fragments = new ArrayList<BaseFragment>();
	/**
	 * 存放Fragment的LinkedList，期先进后出的原则向下翻页，向上回退。
	 */
	private LinkedList<BaseFragment> backfragments = new LinkedList<BaseFragment>();
	private long lastBackPress = 0;
	private MainActivity2 mContext;
	/**
	 * Created on the main thread together with the activity, so runnables posted from the polling
	 * thread change views on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Loop condition of the polling thread. onDestroy clears it, so the thread ends after its
	 * current one-second sleep.
	 */
	private boolean MSG_THREAD = true;

	@Override
	protected void onResume() {
		// Example: if MyCareFlag is -1 on return, ZhaoshengFragment2 is shown with
		// flagTZ=careSchool, and the flag drops to 0 so a later resume does not repeat it.
		if (MyCareFlag == -1) {
			Bundle bundle = new Bundle();
			bundle.putString("flagTZ", "careSchool");
			switchFragment(ZhaoshengFragment2.class, bundle, true, false);
			MyCareFlag = 0;
		} else if (MyCareBackFlag == -1) {
			resetView();
			switchFragment(MeInfoFragment.class, null, true, false);
			MyCareBackFlag = 0;
		} else if (HomeTitle == -1) {
			resetView();
			isJumpLunBo();
			HomeTitle = 0;
		}
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintab2);
		resources = getResources();
		mContext = this;
		// initView must run first. It finds the layouts that initEvent registers on, and it shows
		// the first fragment, so currentFragment is set before the polling thread reads it.
		initView();
		initEvent();
		openService();
		newThreadMSG();
	}

	private void newThreadMSG() {
		new Thread() {
			public void run() {
				// Each pass compares the ids last recorded as seen with the current ones. All of
				// them are read through Utils.getString with empty defaults, so two missing values
				// count as equal.
				while (MSG_THREAD) {
					final String oldMid = Utils.getString(mContext,
							"serviece_oldMid", "");
					final String oldGmid = Utils.getString(mContext,
							"serviece_oldGmid", "");
					final String oldNmid = Utils.getString(mContext,
							"serviece_oldNmid", "");
					final String mid = Utils.getString(mContext, "serviece_mid",
							"");
					final String gmid = Utils.getString(mContext,
							"serviece_gmid", "");
					final String nmid = Utils.getString(mContext, "serviece_nmid",
							"");
					// Any changed pair marks new messages. The icon change is posted to the UI
					// thread and is skipped while MyFragment2 is on screen.
					if (!oldMid.equals(mid) || !oldGmid.equals(gmid)
							|| !oldNmid.equals(nmid)) {
						MSG_FLAG = true;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (currentFragment.getClass() != MyFragment2.class) {
									iv2.setImageResource(R.drawable.consultation_prompt);
								}
							}
						});
					}
					// Each changed pair also sets its own MyFragment2 flag; this loop only ever
					// sets them to 1.
					if (!oldMid.equals(mid)) {
						MyFragment2.midFlag = 1;
					}
					if (!oldGmid.equals(gmid)) {
						MyFragment2.gmidFlag = 1;
					}
					if (!oldNmid.equals(nmid)) {
						MyFragment2.nmidFlag = 1;
					}
					try {
						// One-second poll interval. An interrupt is printed and the loop carries
						// on.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Stops both the polling loop and the service started in openService.
		MSG_THREAD = false;
		Intent intent = new Intent(MainActivity2.this, ListServiece.class);
		stopService(intent);
		super.onDestroy();
	}

	private void openService() {
		// 启动service
		Intent intent = new Intent(MainActivity2.this, ListServiece.class);
		startService(intent);
	}

	public void hideBottomView() {
		bottomTitleView.setVisibility(View.GONE);
		// 改变布局
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// A fresh MATCH_PARENT params object with a zero bottom margin lets the fragments fill the
		// space the hidden bar used.
		lp.bottomMargin = 0;
		container.setLayoutParams(lp);
	}

	public void showBottomView() {
		bottomTitleView.setVisibility(View.VISIBLE);
		// 恢复hideBottomView去掉的底部留白
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
		// The margin equals the bar's declared layout height, so the bar needs a fixed height in
		// its layout for the fragments to stop above it.
		lp.bottomMargin = bottomTitleView.getLayoutParams().height;
		container.setLayoutParams(lp);
	}

	public void initView() {
		bottomTitleView = findViewById(R.id.main_bottomtitle);
		fManager = getSupportFragmentManager();
		container = (LinearLayout) findViewById(R.id.main_container);
		// 导航条的5个按钮和文字
		layoutFP1 = (LinearLayout) findViewById(R.id.first_pager);
		layoutSP2 = (LinearLayout) findViewById(R.id.second_pager);
		layoutTP3 = (LinearLayout) findViewById(R.id.thread_pager);
		layoutFP4 = (LinearLayout) findViewById(R.id.forth_pager);
		layoutFP5 = (LinearLayout) findViewById(R.id.fifth_pager);

		layoutFP6 = (LinearLayout) findViewById(R.id.six_pager);
		layoutSP7 = (LinearLayout) findViewById(R.id.seven_pager);
		layoutTP8 = (LinearLayout) findViewById(R.id.eight_pager);
		layoutFP9 = (LinearLayout) findViewById(R.id.nine_pager);
		layoutFP10 = (LinearLayout) findViewById(R.id.ten_pager);
		// 按配置的数字显示对应的大图按钮
		String bigImgShow = Const.MAIN_BOTTOM_BIGIMG_SHOW;
		// Each character of the setting must be a digit, or Integer.parseInt throws. Digits 1 to 5
		// reveal buttons six to ten, and other digits are ignored. Example: "24" shows layoutSP7
		// and layoutFP9.
		for (int i = 0; i < bigImgShow.length(); i++) {
			int tab = Integer.parseInt(String.valueOf(bigImgShow
					.charAt(i)));
			switch (tab) {
			case 1:
				layoutFP6.setVisibility(View.VISIBLE);
				break;
			case 2:
				layoutSP7.setVisibility(View.VISIBLE);
				break;
			case 3:
				layoutTP8.setVisibility(View.VISIBLE);
				break;
			case 4:
				layoutFP9.setVisibility(View.VISIBLE);
				break;
			case 5:
				layoutFP10.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
		// 导航条的5个按钮和文字
		iv1 = (ImageButton) findViewById(R.id.first_pager_img);
		iv2 = (ImageButton) findViewById(R.id.second_pager_img);
		iv3 = (ImageButton) findViewById(R.id.thread_pager_img);
		iv4 = (ImageButton) findViewById(R.id.forth_pager_img);
		iv5 = (ImageButton) findViewById(R.id.fifth_pager_img);

		meIB = (ImageButton) findViewById(R.id.six_pager_img);
		iv7 = (ImageButton) findViewById(R.id.seven_pager_img);
		iv8 = (ImageButton) findViewById(R.id.eight_pager_img);
		iv9 = (ImageButton) findViewById(R.id.nine_pager_img);
		iv10 = (ImageButton) findViewById(R.id.ten_pager_img);

		meIB.setOnTouchListener(this);
		iv7.setOnTouchListener(this);
		iv8.setOnTouchListener(this);
		iv9.setOnTouchListener(this);
		iv10.setOnTouchListener(this);

		tv1 = (TextView) findViewById(R.id.first_pager_tv);
		tv2 = (TextView) findViewById(R.id.second_pager_tv);
		tv3 = (TextView) findViewById(R.id.thread_pager_tv);
		tv4 = (TextView) findViewById(R.id.forth_pager_tv);
		tv5 = (TextView) findViewById(R.id.fifth_pager_tv);
		// 设置第一个图片颜色
		iv1.setImageResource(R.drawable.icon_home_pre);
		tv1.setTextColor(resources.getColor(R.color.mainbottom_color_pre));
		isJumpLunBo();
	}

	/**
	 * 
	 * 判断是否启动轮播图样式
	 * */
	public void isJumpLunBo() {
		// Only the HomeFragment branch asks for caching, so HomeFragmentStyleTwo is rebuilt on
		// each switch to it. It is also not one of the tab classes that clear the back list.
		if (Const.IS_LUNBO_STYLE) {
			switchFragment(HomeFragmentStyleTwo.class, null, true, false);
		} else {
			switchFragment(HomeFragment.class, null, true, true);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// All five large buttons swap meIB's image, whichever one was touched: pressed on
		// ACTION_DOWN, normal on ACTION_UP. The fragment switch happens on the down event, and
		// returning false leaves the event unconsumed.
		switch (v.getId()) {
		case R.id.six_pager_img:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				meIB.setImageResource(R.drawable.me_icon_press);
				resetView();
				isJumpLunBo();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				meIB.setImageResource(R.drawable.me_icon);
			}
			break;
		case R.id.seven_pager_img:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				meIB.setImageResource(R.drawable.me_icon_press);
				resetView();
				switchFragment(MyFragment2.class, null, true, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				meIB.setImageResource(R.drawable.me_icon);
			}
			break;
		case R.id.eight_pager_img:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				meIB.setImageResource(R.drawable.me_icon_press);
				resetView();
				switchFragment(MeInfoFragment.class, null, true, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				meIB.setImageResource(R.drawable.me_icon);
			}
			break;
		case R.id.nine_pager_img:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				meIB.setImageResource(R.drawable.me_icon_press);
				resetView();
				switchFragment(GuideFragment2.class, null, true, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				meIB.setImageResource(R.drawable.me_icon);
			}
			break;
		case R.id.ten_pager_img:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				meIB.setImageResource(R.drawable.me_icon_press);
				resetView();
				switchFragment(ServeFragment2.class, null, true, true);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				meIB.setImageResource(R.drawable.me_icon);
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Clears every tab first, so only the tapped one ends up highlighted. It reads
		// currentFragment before the switch replaces it.
		resetView();
		switch (v.getId()) {
		case R.id.first_pager:
			iv1.setImageResource(R.drawable.icon_home_pre);
			tv1.setTextColor(resources.getColor(R.color.mainbottom_color_pre));
			isJumpLunBo();

			break;
		case R.id.second_pager:
			iv2.setImageResource(R.drawable.icon_zhaosheng_pre);
			tv2.setTextColor(resources.getColor(R.color.mainbottom_color_pre));
			// Tab fragments are not cached here, so each tap builds a new instance unless that
			// class is already on screen.
			switchFragment(MyFragment2.class, null, true, false);
			break;
		case R.id.thread_pager:
			iv3.setImageResource(R.drawable.icon_wo_pre);
			tv3.setTextColor(resources.getColor(R.color.mainbottom_color_pre));
			switchFragment(MeInfoFragment.class, null, true, false);
			break;
		case R.id.forth_pager:
			iv4.setImageResource(R.drawable.icon_guide_pre);
			tv4.setTextColor(resources.getColor(R.color.mainbottom_color_pre));
			switchFragment(GuideFragment2.class, null, true, false);
			break;
		case R.id.fifth_pager:
			iv5.setImageResource(R.drawable.icon_serve_pre);
			tv5.setTextColor(resources.getColor(R.color.mainbottom_color_pre));
			switchFragment(ServeFragment2.class, null, true, false);
			break;
		}
	}

	/**
	 * 初始化布局初始
	 * */
	public void resetBottomView() {
		// Highlights the home tab without switching fragments; setBottomLan below does exactly the
		// same.
		resetView();
		iv1.setImageResource(R.drawable.icon_home_pre);
		tv1.setTextColor(resources.getColor(R.color.mainbottom_color_pre));
	}

	public void setBottomLan() {
		resetView();
		iv1.setImageResource(R.drawable.icon_home_pre);
		tv1.setTextColor(resources.getColor(R.color.mainbottom_color_pre));
	}

	private void initEvent() {
		layoutFP1.setOnClickListener(this);
		layoutSP2.setOnClickListener(this);
		layoutTP3.setOnClickListener(this);
		layoutFP4.setOnClickListener(this);
		layoutFP5.setOnClickListener(this);
	}

	/**
	 * 切换显示的Fragment,参数一:传入所要显示的Fragment class 参数二:传递给新的Fragment的数据信息。 例如列表页需要显示的分类等数据
	 * 参数三:是否把当前切换的Fragment放入后退栈中
	 * 参数四:是否把新的Fragment放入fragments缓冲集合
	 */
	public void switchFragment(Class<? extends BaseFragment> clzz,
			Bundle bundle, boolean isAdd2BackStack, boolean isAdd2Cache) {
		if (clzz == null)
			return;
		// Asking for the class already on screen does nothing, even when a bundle is passed, so
		// new arguments cannot reach it this way.
		if (currentFragment != null && currentFragment.getClass() == clzz) {
			// 重复切换同一个fragment,则不做处理
			return;
		} else {
			BaseFragment theBaseFragment = null;
			boolean hasInList = false;
			// 在缓存中查找是否已经存在了新Fragment的实例
			// 更新Cache的时机是,新建了Fragment,并isAdd2Cache==true
			if (fragments != null && fragments.size() > 0) {
				// The cache is searched only when isAdd2Cache is true. If several instances match,
				// the last one found is used.
				if (isAdd2Cache) {
					for (BaseFragment f : fragments) {
						if (clzz == f.getClass()) {// 在Cache中找到了新Fragment的实例
							theBaseFragment = f;
							hasInList = true;
						}
					}
				}
			}
			// 如果缓存中还没有,则需要创建新实例
			if (theBaseFragment == null) {
				try {
					// newInstance needs a public no-argument constructor on the fragment class.
					theBaseFragment = clzz.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			// 为新Fragment加入Bundle数据
			if (bundle != null) {
				theBaseFragment.setArguments(bundle);
			}
			// The transaction is committed before the back list and the cache are updated. Both
			// lists hold the same instance that the container now shows.
			transaction = fManager.beginTransaction();
			// 用setTransition来显示切换动画
			transaction.replace(R.id.main_container, theBaseFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// 提交
			transaction.commit();
			// 把Fragment放入LinkedList用于后退用
			if (isAdd2BackStack) {
				// Moving out of or into one of the five tab fragments starts a fresh back history,
				// unless the target is ZhaoshengFragment2. Example: going from MeInfoFragment to
				// ZhaoshengFragment2 keeps the list, so back returns to MeInfoFragment. Going from
				// MeInfoFragment to GuideFragment2 clears it, so back then offers to quit.
				if (currentFragment!=null&&(currentFragment.getClass() == HomeFragment.class
						|| currentFragment.getClass() == GuideFragment2.class
						|| currentFragment.getClass() == MyFragment2.class
						|| currentFragment.getClass() == MeInfoFragment.class
						|| currentFragment.getClass() == ServeFragment2.class
						|| clzz == MyFragment2.class 
						|| clzz == GuideFragment2.class
						|| clzz == HomeFragment.class 
						|| clzz == MeInfoFragment.class
						|| clzz == ServeFragment2.class)&&clzz!=ZhaoshengFragment2.class) {
					backfragments.clear();
				}
				System.out.println("backfragments == "+backfragments.size());
				// 如果fragment已在backfragments中，则需比对
				boolean hasDuplicateFragment = false;
				// index stops at the first entry of the same class, so each class is kept at most
				// once and the newest instance goes to the head. Example: with [X, Y, Z] and a new
				// Y, index 1 is removed and the list becomes [Y, X, Z].
				int index = -1;
				for (BaseFragment f : backfragments) {
					index++;
					if (f.getClass().equals(theBaseFragment.getClass())) {
						// 有重复
						hasDuplicateFragment = true;
						break;
					}
				}
				if (hasDuplicateFragment && index >= 0
						&& index < backfragments.size()) {
					backfragments.remove(index);// 去掉重复项
				}
				backfragments.addFirst(theBaseFragment);// 添加最新的项
			}
			// 把新建的Fragment加入缓存Cache
			if (!hasInList && isAdd2Cache) {
				// Only newly built instances are added, so the cache holds at most one instance
				// per class requested with isAdd2Cache.
				fragments.add(theBaseFragment);
			}
			// Updated last, so the checks above still compare against the fragment being left.
			currentFragment = theBaseFragment;
		}
	}

	private void resetView() {
		iv1.setImageResource(R.drawable.icon_home_nor);
		// While MSG_FLAG is set, the second tab keeps its prompt icon unless the fragment being
		// left is MyFragment2. This needs currentFragment to be non-null, which initView's first
		// switch provides.
		if (MSG_FLAG) {
			if (currentFragment.getClass() == MyFragment2.class) {
				iv2.setImageResource(R.drawable.icon_zhaosheng_nor);
			}
		} else {
			iv2.setImageResource(R.drawable.icon_zhaosheng_nor);
		}
		iv3.setImageResource(R.drawable.icon_wo_nor);
		iv4.setImageResource(R.drawable.icon_guide_nor);
		iv5.setImageResource(R.drawable.icon_serve_nor);
		tv1.setTextColor(resources.getColor(R.color.mainbottom_color_nor));
		tv2.setTextColor(resources.getColor(R.color.mainbottom_color_nor));
		tv3.setTextColor(resources.getColor(R.color.mainbottom_color_nor));
		tv4.setTextColor(resources.getColor(R.color.mainbottom_color_nor));
		tv5.setTextColor(resources.getColor(R.color.mainbottom_color_nor));
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * 后退的处理.
	 */
	public void handleBack() {
		if (this.currentFragment != null) {
			// The fragment being left is told first, whether or not the list allows a step back.
			currentFragment.onBeSwitched();
		}

		// The head is what is on screen, so going back needs at least two entries: the head is
		// dropped and the next one is shown again. The bottom-tab highlight is not changed here.
		if (backfragments != null && backfragments.size() > 1) {
			backfragments.removeFirst();
			this.currentFragment = backfragments.getFirst();
			transaction = fManager.beginTransaction();
			// 用setTransition来显示切换动画
			transaction.replace(R.id.main_container, this.currentFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// 提交
			transaction.commit();
			if (lastBackPress != 0)
				lastBackPress = 0;
		} else {
			// 实现按手机退回键要提示是否退出
			if (this.currentFragment.getClass() == LoginFragment.class) {
				Bundle bundle = new Bundle();
				bundle.putInt("login2Home", 1);
				isJumpLunBo();
			} else {
				// Yes calls SysApplication's exit; No only closes the dialog.
				new AlertDialog.Builder(mContext).setTitle("是否退出应用程序！")
						.setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SysApplication.getInstance().exit();
					}
				}).setNegativeButton("否", null).show();
			}
		}
	}
}
