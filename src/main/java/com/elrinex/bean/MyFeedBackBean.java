/*
 * Plain holder for one feedback entry: four public string fields.
 */
package com.elrinex.bean;

/**
 * 我的反馈
 */
public class MyFeedBackBean {
	public String feedback;
	public String id;
	public String pic;
	public String text;
}
