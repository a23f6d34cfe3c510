/*
 * Keeps chat data in a local SQLite database with three tables: msglist holds one conversation row
 * per cid, lxr holds contacts by uid, and msg holds single messages identified by mid together
 * with isuser. One shared instance comes from getInstance, and most data methods call open()
 * first, which builds the helper and a writable database on demand, so callers need no separate
 * open step. Writers first run a count(*) query and then update, skip or delete-and-reinsert.
 * getMsgList merges msglist rows into a list field that persists across calls and sorts it newest
 * first by otime.
 */
package com.elrinex.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elrinex.adapter.MsgListItem;
import com.elrinex.bean.LXR;
import com.elrinex.bean.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DBManage {

	/**
	 * Passed to SQLiteOpenHelper; onCreate runs only when this file does not exist yet, and a
	 * higher version would call the empty onUpgrade.
	 */
	private static final String DB_NAME = "powerword.db";
	private static final int DB_VERSION = 1;

	/**
	 * Context from the first getInstance call, used later by open() to build the helper.
	 */
	private Context mMain;
	private SQLiteDatabase mSQLiteDatabase = null;
	private DatabaseHelper mDatabaseHelper = null;
	/**
	 * Created once by getInstance; Context arguments on later calls are ignored.
	 */
	private static DBManage mInstance = null;

	private DBManage(Context context) {
		mMain = context;
	}

	/**
	 * False before the first open() and after closeDB, which makes open() build a new helper.
	 */
	public boolean isOpen() {
		return mSQLiteDatabase == null ? false : mSQLiteDatabase.isOpen();
	}

	/**
	 * Reuses the current connection while it is open; the first getWritableDatabase call creates
	 * the file and runs onCreate, and failures surface as SQLException.
	 */
	public void open() throws SQLException {
		if (!isOpen()) {
			mDatabaseHelper = new DatabaseHelper(mMain);
			mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
		}
	}

	public static DBManage getInstance(Context main) {
		if (mInstance == null) {
			mInstance = new DBManage(main);
		}
		return mInstance;
	}

	/**
	 * Closing the helper also closes its database, so isOpen turns false and the next data call
	 * reopens through open(); exceptions are only printed.
	 */
	public void closeDB() {
		try {
			if (isOpen() && mDatabaseHelper != null) {
				mDatabaseHelper.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 修改到消息变成已读 **/
	public void updateread(String cid) {
		// Sets isread to the string "1" on every msglist row with this cid; an unknown cid changes
		// nothing.
		ContentValues values = new ContentValues();
		values.put("isread", "1");
		String[] data = { cid };
		open();
		mSQLiteDatabase.update("msglist", values, "cid=?", data);
	}

	/**
	 * Updates pic only in msg rows for this uid; msglist and lxr rows keep their stored pic.
	 */
	public void changeheadpic(String pic, String uid) {
		ContentValues values = new ContentValues();
		values.put("pic", pic);
		String[] data = { uid };
		open();
		mSQLiteDatabase.update("msg", values, "uid=?", data);
	}

	/** 清空数据 **/
	public void changeUser() {
		// Empties msg, lxr and msglist and logs the deleted and remaining counts.
		open();
		int a=mSQLiteDatabase.delete("msg", null, null);
		Log.d("hang", "a="+a);
		int b=mSQLiteDatabase.delete("lxr", null, null);
		Log.d("hang", "b="+b);
		int bb=getLxrList().size();
		Log.d("hang", "bb="+bb);
		int c=mSQLiteDatabase.delete("msglist", null, null);
		Log.d("hang", "c="+c);
		
		mSQLiteDatabase.execSQL("delete from msglist");
		// getMsgList keeps its list across calls, so without this reset the cleared conversations
		// would still be returned.
		ml=null;
		int cc=getMsgList().size();
		Log.d("hang", "cc="+cc);
	}

	/**
	 * Every item is stored with the same read flag.
	 */
	public void insertMsgListItem(ArrayList<MsgListItem> ml, String read) {
		for (int i = 0; i < ml.size(); i++) {
			insertMsgListItem(ml.get(i), read);
		}
	}

	public void insertLxrItem(ArrayList<LXR> ml) {
		for (int i = 0; i < ml.size(); i++) {
			insertLxrItem(ml.get(i));
		}
	}

	/** 删除联系人 **/
	public void deleteLxrItem(LXR l) {
		// Removes all rows with this uid; no match deletes nothing.
		String[] data = { l.getUid() };
		open();
		mSQLiteDatabase.delete("lxr", "uid = ?", data);
	}

	/**
	 * count(*) always yields one row, so the result is true when at least one row has this uid.
	 */
	public boolean hasLxr(LXR l) {
		open();
		boolean re = false;
		int count = 0;
		String[] data = { l.getUid() };
		Cursor cursor = mSQLiteDatabase.rawQuery(
				"select count(*) from lxr where uid = ?", data);
		if (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		if (count != 0) {
			re = true;
		}
		return re;
	}

	/**
	 * A message is identified by mid and isuser together, so the same mid with a different isuser
	 * counts as a different message.
	 */
	public boolean hasMsg(Msg m) {
		open();
		boolean re = false;
		int count = 0;
		String[] data = new String[2];
		data[0] = m.getMid();
		Log.d("cccc mid cc", "mid=" + data[0]);
		data[1] = m.getIsuser();
		Log.d("cccc isu ", data[1]);
		Cursor cursor = mSQLiteDatabase.rawQuery(
				"select count(*) from msg where mid = ? and isuser=? ", data);
		if (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		Log.d("cccc size", count + "");
		if (count != 0) {
			re = true;
		}
		return re;
	}

	/**
	 * The item's getId value is matched against the cid column.
	 */
	public boolean hasMsgItem(MsgListItem m) {
		open();
		boolean re = false;
		int count = 0;
		String[] data = { m.getId() };
		Cursor cursor = mSQLiteDatabase.rawQuery(
				"select count(*) from msglist where cid = ? ", data);
		if (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		if (count != 0) {
			re = true;
		}
		return re;
	}

	/**
	 * Returns the highest "new" value among rows with isuser 1, or "" when there are none. new is
	 * a text column, so it is ordered as a number: "10" sorts above "9".
	 */
	public String getMsglastId() {
		open();
		Cursor cursor = mSQLiteDatabase.rawQuery(
				"select new from msglist where isuser = 1 order by cast(new as integer) desc",
				null);
		if (cursor != null && cursor.moveToNext()) {
			return cursor.getString(0);
		}
		cursor.close();
		return "";
	}
	
	/**
	 * Same as getMsglastId but for rows with isuser 0; returns "" when there are none.
	 */
	public String getGMsglastId() {
		open();
		Cursor cursor = mSQLiteDatabase.rawQuery(
				"select new from msglist where isuser = 0 order by cast(new as integer) desc",
				null);
		if (cursor != null && cursor.moveToNext()) {
			return cursor.getString(0);
		}
		cursor.close();
		return "";
	}
	
	/**
	 * Upsert keyed by cid. The update branch leaves pic and small unchanged, while the insert
	 * branch writes them. Both branches set otime to the current millis, so a conversation written
	 * at 2000 sorts above one written at 1000 in getMsgList.
	 */
	public void insertMsgListItem(MsgListItem m, String read) {
		if (hasMsgItem(m)) {
			ContentValues values = new ContentValues();
			values.put("isuser", m.getIsuser());
			values.put("new", m.getNewnum());
			values.put("cid", m.getId());
			values.put("mbody", m.getMbody());
			values.put("type", m.getType());
			values.put("attach", m.getAttach());
			values.put("time", m.getTime());
			values.put("count", m.getCount());
			values.put("login", m.getLogin());
			values.put("memo", m.getMemo());
			values.put("isread", read);
			values.put("otime", System.currentTimeMillis());
			
			String[] data = { m.getId() };
			open();
			mSQLiteDatabase.update("msglist", values, "cid=?", data);
		} else {
			ContentValues values = new ContentValues();
			values.put("isuser", m.getIsuser());
			values.put("new", m.getNewnum());
			values.put("cid", m.getId());
			values.put("mbody", m.getMbody());
			values.put("type", m.getType());
			values.put("attach", m.getAttach());
			values.put("time", m.getTime());
			values.put("count", m.getCount());
			values.put("login", m.getLogin());
			values.put("pic", m.getPic());
			values.put("memo", m.getMemo());
			values.put("small", m.getSmall());
			values.put("isread", read);
			values.put("otime", System.currentTimeMillis());
			open();
			mSQLiteDatabase.insert("msglist", null, values);
		}

	}

	/**
	 * Matches the item's login against lxr.login, not against uid.
	 */
	public boolean hasThisLxr(MsgListItem m) {
		boolean re = false;
		open();
		int count = 0;
		String[] data = { m.getLogin() };
		Cursor cursor = mSQLiteDatabase.rawQuery(
				"select count(*) from lxr where login = ?", data);
		if (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		if (count != 0) {
			re = true;
		}
		return re;
	}

	/**
	 * Each message is inserted only when no row with the same mid and isuser exists.
	 */
	public void insertMsgList(ArrayList<Msg> ml) {
		open();
		for (int i = 0; i < ml.size(); i++) {
			insertMsg(ml.get(i));
		}
	}

	/**
	 * hasMsg runs open() before the insert uses mSQLiteDatabase; an existing message is skipped,
	 * not updated.
	 */
	public void insertMsg(Msg m) {
		if (!hasMsg(m)) {
			ContentValues values = new ContentValues();
			values.put("mid", m.getMid());
			values.put("uid", m.getUid());
			values.put("mbody", m.getMbody());
			values.put("attach", m.getAttach());
			values.put("small", m.getSmall());
			values.put("type", m.getType());
			values.put("time", m.getTime());
			values.put("login", m.getLogin());
			values.put("memo", m.getMemo());
			values.put("pic", m.getPic());
			values.put("yourid", m.getYourid());
			values.put("isuser", m.getIsuser());
			mSQLiteDatabase.insert("msg", null, values);
		}

	}

	/**
	 * Deletes every row with this uid before inserting, so afterwards the uid has a single row
	 * holding the new values.
	 */
	public void insertLxrItem(LXR m) {
		if (hasLxr(m)) {
			String[] data = { m.getUid() };
			open();
			mSQLiteDatabase.delete("lxr", "uid = ?", data);
		}
		ContentValues values = new ContentValues();
		values.put("id", m.getId());
		values.put("uid", m.getUid());
		values.put("memo", m.getMemo());
		values.put("login", m.getLogin());
		values.put("pic", m.getPic());
		values.put("usign", m.getUsign());
		open();
		mSQLiteDatabase.insert("lxr", null, values);
	}

	/**
	 * select * reads columns by position, so indices 0 to 11 follow the msg column order in
	 * onCreate.
	 */
	public ArrayList<Msg> getMsgaList(String isuser, String yourid) {
		ArrayList<Msg> ml = new ArrayList<Msg>();
		String[] data = { isuser, yourid };
		open();
		Cursor cursor = mSQLiteDatabase.rawQuery(
				"select * from msg where isuser = ? and yourid =?", data);
		while (cursor != null && cursor.moveToNext()) {
			Msg m = new Msg();
			m.setMid(cursor.getString(0));
			m.setUid(cursor.getString(1));
			m.setMbody(cursor.getString(2));
			m.setAttach(cursor.getString(3));
			m.setSmall(cursor.getString(4));
			m.setType(cursor.getString(5));
			m.setTime(cursor.getString(6));
			m.setLogin(cursor.getString(7));
			m.setMemo(cursor.getString(8));
			m.setPic(cursor.getString(9));
			m.setYourid(cursor.getString(10));
			m.setIsuser(cursor.getString(11));
			ml.add(m);
		}
		return ml;
	}

	/**
	 * Indices 0 to 5 follow the lxr column order in onCreate: id, uid, memo, login, pic, usign.
	 */
	public ArrayList<LXR> getLxrList() {
		ArrayList<LXR> ml = new ArrayList<LXR>();
		open();
		Cursor cursor = mSQLiteDatabase.rawQuery("select * from lxr", null);
		while (cursor != null && cursor.moveToNext()) {
			LXR m = new LXR();
			m.setId(cursor.getString(0));
			m.setUid(cursor.getString(1));
			m.setMemo(cursor.getString(2));
			m.setLogin(cursor.getString(3));
			m.setPic(cursor.getString(4));
			m.setUsign(cursor.getString(5));
			ml.add(m);
		}
		cursor.close();
		return ml;
	}

	/**
	 * Result list reused by getMsgList across calls; changeUser sets it to null so the next call
	 * starts empty.
	 */
	private ArrayList<MsgListItem> ml;

	/**
	 * Rows whose cid is already in the list replace that entry, and new ones are appended. Entries
	 * whose rows were deleted stay until the list is reset. Indices 0 to 14 follow msglist's
	 * column order, from _id to otime.
	 */
	public ArrayList<MsgListItem> getMsgList() {
		if (ml == null) {
			ml = new ArrayList<MsgListItem>();
		}
		open();
		Cursor cursor = mSQLiteDatabase
				.rawQuery(
						"select * from msglist where isuser =0 or isuser=1 order by otime desc",
						null);
		while (cursor != null && cursor.moveToNext()) {
			MsgListItem m = new MsgListItem();
			m.set_id(cursor.getString(0));
			m.setIsuser(cursor.getString(1));
			m.setNewnum(cursor.getString(2));
			m.setId(cursor.getString(3));
			m.setMbody(cursor.getString(4));
			m.setType(cursor.getString(5));
			m.setAttach(cursor.getString(6));
			m.setTime(cursor.getString(7));
			m.setCount(cursor.getString(8));
			m.setLogin(cursor.getString(9));
			m.setPic(cursor.getString(10));
			m.setMemo(cursor.getString(11));
			m.setSmall(cursor.getString(12));
			m.setIsread(cursor.getString(13));
			m.setOtime(cursor.getString(14));

			if(!hasThisMsgaItme(m))
			{
				ml.add(m);
			}
		}

		cursor.close();
		// Sorting again is needed because replacements and appends do not keep the query's otime
		// order.
		Collections.sort(ml, comparator);
		return ml;
	}

	/**
	 * Sorts by otime, newest first: for lhs 1000 and rhs 2000, r > l returns 1, so lhs goes after
	 * rhs. A null or non-numeric otime makes Long.valueOf throw NumberFormatException.
	 */
	Comparator<MsgListItem> comparator = new Comparator<MsgListItem>() {
		public int compare(MsgListItem lhs, MsgListItem rhs) {
			long l = Long.valueOf(lhs.getOtime());
			long r = Long.valueOf(rhs.getOtime());
			// 倒序排列
			return r > l ? 1 : (r < l ? -1 : 0);

		}
	};

	/**
	 * Scans ml for the first entry with the same id, replaces it with m and returns true so
	 * getMsgList does not append a duplicate. ml must not be null; getMsgList sets it before
	 * calling.
	 */
	private boolean hasThisMsgaItme(MsgListItem m) {
		boolean ok=false;
		
		for (int i = 0; i < ml.size(); i++) {
			if(m.getId().equals(ml.get(i).getId())){
				ok=true;
				ml.set(i, m);
				break;
			}
		}
		return ok;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * The column order here fixes the cursor indices used by getMsgaList, getLxrList and
		 * getMsgList; only _id and otime are INTEGER, the rest are text.
		 */
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table msglist(_id INTEGER PRIMARY KEY autoincrement, isuser text,new text,cid text,mbody text,type text,attach text,time text,count text,login text,pic text,memo text,small text,isread text,otime INTEGER)");
			db.execSQL("create table lxr(id text,uid text,memo text,login text,pic text,usign text)");
			db.execSQL("create table msg(mid text,uid text,mbody text,attach text,small text,type text,time text,login text,memo text,pic text,yourid text,isuser text)");
		}

		/**
		 * Empty, so a version change leaves the existing tables as they are.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
