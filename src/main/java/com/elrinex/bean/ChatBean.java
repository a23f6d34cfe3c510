package com.elrinex.bean;

/**
 * Plain holder filled field by field. flag starts at -1 and flagTag at 0 until they are assigned.
 */
public class ChatBean {
	//消息id
	public String msgId;
	//消息时间
	public String msgTime;
	//消息文本
	public String msgContent;
	//消息附件
	public String msgAttach;
	//消息标记
	public int flag = -1;
	//消息标记 - 是否显示消息时间标签
	public int flagTag = 0;
	//小组id
	public String gid;
	//发送者用户id
	public String uid;
	//发送者图片
	public String pic;
	// 登录名
	public String loginname;
	// 积分
	public String count;
	// 级别
	public String level;
	// 讨论数目
	public String talkcount;
	public String sign;
	// 组名
	public String gname;
	// 小组介绍
	public String intro;
	// 固定电话
	public String mTel;
	// 手机号
	public String mMobile;
}
