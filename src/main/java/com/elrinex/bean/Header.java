package com.elrinex.bean;

/**
 *	招生和院系 标题
 */
public class Header {
	/**
	 * id is passed as the column id when each ListFragment page is built.
	 */
	public String  id;//过滤约束
	public String  name; //显示名字
}
