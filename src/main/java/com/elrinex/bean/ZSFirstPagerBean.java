package com.elrinex.bean;

/**
 *	招生和院系 标题
 */
public class ZSFirstPagerBean {
	public String  id;//过滤约束
	public String  name; //名字
	public String  icon; //图片连接
	public String  school; //学校
	/**
	 * flag is an int and stays 0 until it is set.
	 */
	public int 	flag;// 判断选中还是离开
}
