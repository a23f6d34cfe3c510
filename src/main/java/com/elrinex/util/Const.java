/*
 * Holds app-wide settings as static fields: final constants plus mutable flags and values that
 * other classes read and assign directly, with no locking. Storage paths are computed once, when
 * the class loads.
 */
package com.elrinex.util;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

public class Const {
	public static final String old_APP = "2";
	public static final String old_APP_NAME = "示例大学";
	public static final String old_APP_ID = "31";
	
	public static final String old_APP_ICON = null;
	
	public static final String DESCRIPTOR = "com.umeng.share";
	public static final String satrturl = "http://gate.vendor.example/redirect.php";
	public static final String SDCard = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Built at class load from the external storage root plus a school folder, ending in a
	 * separator so a file name can be appended directly.
	 */
	public static String CATCH_DIRECTORY = SDCard + File.separator + "school" + File.separator;
	public static final String appsecret = "APP_SECRET_PLACEHOLDER";
	public static final String pswsecret = "PASSWORD_SECRET_PLACEHOLDER";
	/**
	 * These two counts are strings, while listviewsize and LoadMoreDataSize are ints.
	 */
	public static final String listsize = "10";
	public static final String ImgListSize = "5";//轮播标题显示数量
	public static final int listviewsize = 20; // 本地数据库显示数量
	/**
	 * These start from the old_ constants and can be reassigned at runtime.
	 */
	public static String APP = old_APP;//学校id
	public static String APP_NAME = old_APP_NAME;//学校名称
	public static String APP_ICON = old_APP_ICON;//学校图标
	public static String APP_ID = old_APP_ID;//学校id
	
	/**
	 * Copied from the fields above only during class initialization, so reassigning APP or its
	 * siblings later leaves these unchanged and each set needs its own assignment.
	 */
	public static String schoolid = APP; //学校id
	public static String schoolName = APP_NAME; //学校名称
	public static String schoolIcon = APP_ICON; //学校图标
	public static String school_id = APP_ID; //学校YYXS
	
	public static boolean flag = false;//是否收藏
	public static boolean animFlag = true;
	public static boolean meRefreshFlag = false; //某学校是否收藏
	public static Activity activity = null;
	public static int DOWNLOAD_FLAG = 0;
	public static int MainFlag = 0;
	public static int LoadMoreDataSize = 10;//普通列表加载更多数据量
	public static int loadN = 10;//加载更多数据量
	public static int HomeSwitchLenth = 120;//首页指标高宽
	public static int ZhaoSwitchLenth = 150;//招生指标高宽
	public static boolean SHOW_TOP_TITLE = true;//是否顶部显示摘要
	public static boolean SLIDE_ANIMA_FLAG = false;//slide alpha渐变效果
	
	public static int HOME_STYLE_FLAG = 1;//首页显示样式:1一行三个图标 2一行二个 3一行一个全显示(4竖排)
	public static boolean HOME_STYLE_FORTH_FLAG = true;//详细页下侧图标是否显示轮转效果;
	public static String MAIN_BOTTOM_BIGIMG_SHOW = "3";//主页底部大图显示否;
	public static boolean DRIVER_LINE = false;//上下两层首页分栏,底部大图与上侧图标是否显示分割线;
	public static boolean IS_LUNBO_STYLE = false;//首页轮转效果
	public static String WEB_LINKING = "http://app4.test.vendor.example";//外网访问地址
	public static boolean SHOW_BIGIMG = false;//首页大图显示
}
