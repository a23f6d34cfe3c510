/*
 * Holds one article of a portal column as strings: title, summary, picture, article id, time and
 * view count. The title field and its accessors are spelled titile, so callers use getTitile and
 * setTitile.
 */
package com.elrinex.bean;

/**
 * 门户栏目里的一篇文章 (portallist.php list[].portal[])
 */
public class Portal {
	private String titile;//标题
	private String subtitle;//摘要
	private String pic;//图片
	private String cid;//文章id
	private String time;//时间
	/**
	 * Text, so adding to the count means parsing it first.
	 */
	private String view;//浏览次数

	public String getTitile() {
		return titile;
	}

	public void setTitile(String titile) {
		this.titile = titile;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}
}
