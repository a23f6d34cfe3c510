/*
 * Holds one contact as strings from the lxr table or friend list entries, plus a boolean ischeck
 * that marks whether the contact is picked while adding group members.
 */
package com.elrinex.bean;

/**
 * 联系人 (本地 lxr 表, friend.php list[])
 */
public class LXR {
	private String id;
	private String uid;//联系人用户id
	private String memo;//备注
	private String login;//昵称
	private String pic;//头像
	private String usign;//签名
	/**
	 * A primitive that defaults to false, so every newly built contact starts unpicked until
	 * setIscheck changes it.
	 */
	private boolean ischeck;//添加群成员时是否选中

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getUsign() {
		return usign;
	}

	public void setUsign(String usign) {
		this.usign = usign;
	}

	public boolean isIscheck() {
		return ischeck;
	}

	public void setIscheck(boolean ischeck) {
		this.ischeck = ischeck;
	}
}
