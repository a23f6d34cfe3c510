/*
 * Groups a portal column id, its article count and its Portal list behind getters and setters; the
 * list starts empty, and setPlist swaps in the caller's reference itself.
 */
package com.elrinex.bean;

import java.util.ArrayList;

/**
 * 记录portal 列表子项目
 */
public class ProtalListItem {
	private String id;//栏目id
	private int conunt; //栏目携带文章数目
	private ArrayList<Portal> Plist = new ArrayList<Portal>();
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getConunt() {
		return conunt;
	}
	public void setConunt(int conunt) {
		this.conunt = conunt;
	}
	public ArrayList<Portal> getPlist() {
		return Plist;
	}
	public void setPlist(ArrayList<Portal> plist) {
		Plist = plist;
	}
	
}
