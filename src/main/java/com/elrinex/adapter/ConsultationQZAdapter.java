/*
 * Binds group items into list rows showing avatar, name, intro, member count and an unread marker,
 * and on a row tap asks the server to add the current user to that group before opening its
 * conversation. getView fills each recycled row through a ViewHolder and stores the row position
 * on the time label. The row's click listener reads that position back to pick the item and hands
 * it to getIsGroupMem. getIsGroupMem runs the request on a new thread and posts each UI result, a
 * toast or the activity start, through mHandler to the thread that built the adapter.
 */
package com.elrinex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.ChatBean;
import com.elrinex.myview.CircularImage;
import com.elrinex.school.ConversationActivity;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationQZAdapter extends BaseAdapter implements Handler.Callback {
    private ArrayList<ChatBean> chatBeans;
    private FinalBitmap fb;
    private Activity mActivity;
    /**
     * Current user's id, read once in the constructor; it prefixes the preference key for the
     * last-seen message id, so a login change does not reach an adapter that already exists.
     */
    private String userid;
    /**
     * Built in the constructor, so it is bound to the Looper of the constructing thread;
     * Handler(Callback) throws if that thread has none.
     */
    private Handler mHandler;
    public ConsultationQZAdapter(ArrayList<ChatBean> chatBeans,Activity mActivity){
        this.chatBeans = chatBeans;
        this.mActivity = mActivity;
        userid = Utils.getString(mActivity, "userid", "");;
        fb = FinalBitmap.create(mActivity);
        mHandler = new Handler(this);
    }
    @Override
    public int getCount() {
        // A null list yields an empty list view rather than an exception.
        return chatBeans == null ? 0 : chatBeans.size();
    }

    @Override
    public Object getItem(int position) {
        System.out.println("chatbeans.size == "+chatBeans.size()+"  position == "+position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null){
            mHolder = new ViewHolder();
            convertView = View.inflate(mActivity, R.layout.adapter_qzitem_consultation, null);
            mHolder.mHeaderIcon = (CircularImage) convertView.findViewById(R.id.qz_listitem_header_icon);
            mHolder.mShowPrompt = (TextView) convertView.findViewById(R.id.qz_listitem_show);
            mHolder.mName = (TextView) convertView.findViewById(R.id.qz_listitem_name);
            mHolder.mChatContent = (TextView) convertView.findViewById(R.id.qz_listitem_chat);
            mHolder.mTime = (TextView) convertView.findViewById(R.id.qz_listitem_time);
            convertView.setTag(mHolder);
        }else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        final ChatBean chatBean = chatBeans.get(position);
        // Last-seen message id for this group, stored under the string concatenation of user id,
        // group id and the digit 0; user "15" with group "3" gives key "1530", and a missing entry
        // yields an empty string.
        String msgNativeLastID = Utils.getString(mActivity, userid + chatBean.gid + 0, "");
        Log.d("youde", "youde ==msgId= " + chatBean.msgId + "youde ==msgNativeLastID= " + msgNativeLastID
                + "        == " + userid + chatBean.uid);
        // The marker shows only when msgId is non-empty, differs from the stored id and is neither
        // the text "null" nor "0"; msgId "42" against stored "40" shows it, while "42" against
        // "42" hides it. The null test comes first so equals and length never run on null.
        if(chatBean.msgId == null || chatBean.msgId.equals(msgNativeLastID) || chatBean.msgId.length() == 0){
            mHolder.mShowPrompt.setVisibility(View.GONE);
        }else {
            if(chatBean.msgId.equals("null") || chatBean.msgId.equals("0")){
                mHolder.mShowPrompt.setVisibility(View.GONE);
            }else {
                mHolder.mShowPrompt.setVisibility(View.VISIBLE);
            }
        }
        String strPic = chatBean.pic;
        // Empty values and the literal text "null" skip FinalBitmap, which loads the image into
        // the CircularImage asynchronously.
        if(strPic != null && strPic.length() != 0 && !strPic.equals("null")){
            fb.display(mHolder.mHeaderIcon,chatBean.pic);
        }
        mHolder.mName.setText(chatBean.gname);
        if(chatBean.intro == null || chatBean.intro.length() == 0 || chatBean.intro.equals("null")){
            mHolder.mChatContent.setText("");
        }else {
            mHolder.mChatContent.setText(chatBean.intro);
        }
        // Member count with a suffix character; the row position goes into this label's tag
        // because the click listener reads it back from the clicked view rather than capturing
        // position.
        mHolder.mTime.setText(chatBean.count+"人");
        mHolder.mTime.setTag(position);
        // A new listener is attached on every bind and reads the tag at click time, so a row
        // recycled from position 0 to position 7 resolves a tap to item 7.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView)v.findViewById(R.id.qz_listitem_time);
                int j = (Integer) tv.getTag();
                final ChatBean chatBean = chatBeans.get(j);
                getIsGroupMem(chatBean);
            }
        });
        return convertView;
    }
    /**
     * Asks the server to add the current user to the item's group, then opens the group
     * conversation when status is "1" or "2"; any other status does nothing. Each tap starts its
     * own thread for the Utils.getJson call.
     */
    public void getIsGroupMem(final ChatBean chatBean){
        new Thread(){
            @Override
            public void run() {
                // Device id is characters 8 through 23 of the stored UUID, 16 in all; a UUID
                // shorter than 24 characters makes substring throw.
                String device = Utils.getUUID(mActivity).substring(8,24);
                String url = Utils.getString(mActivity, "baseurl", "") + "mgroupuser.php";
                url += "?device="+device;
                url += "&school="+Const.schoolid;
                url += "&act=add";
                url += "&user="+Utils.getString(mActivity, "userid", "");
                url += "&token="+Utils.getString(mActivity, "token", "");
                // Signature is the same 16-character slice of the MD5 of a fixed prefix joined to
                // the device id, so it is identical for every request from one device.
                url += "&sign="+ MD5Calculator.calculateMD5("zhaoshengapp"+device).substring(8,24);
                url += "&gid="+chatBean.gid;
                url += "&ulist="+Utils.getString(mActivity, "userid", "");
                // The logged copy swaps the token value for asterisks so the token stays out of
                // the log.
                Log.d("youde", "url ==add= "+url.replace("&token="+Utils.getString(mActivity, "token", ""), "&token=***"));
                JSONObject jo = Utils.getJson(url);
                // A null result is reported with the same error toast as a response without a
                // readable status.
                if(jo == null){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mActivity, "下载数据错误", Toast.LENGTH_SHORT).show();
                        }
                    });
                }else {
                    try {
                        final String status = jo.getString("status");
                        if(status.equals("1") || status.equals("2")){
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(mActivity,ConversationActivity.class);
                                    // isuser "0" with the group id as yourid, unlike the per-user
                                    // taps in the other adapter that pass "1" and a user id.
                                    i.putExtra("isuser", "0");
                                    i.putExtra("yourid", chatBean.gid);
                                    i.putExtra("name", chatBean.gname);
                                    i.putExtra("pic", chatBean.pic);
                                    i.putExtra("group_number", chatBean.count);
                                    i.putExtra("group_level", chatBean.level);
                                    // Replaces the item's msgId in memory with the value stored
                                    // under user id, uid and the digit 1 (user "15", uid "8" gives
                                    // key "1581"); no notifyDataSetChanged follows, so the row
                                    // shows the change the next time getView binds it.
                                    chatBean.msgId = Utils.getString(mActivity, userid+chatBean.uid+1, "");
                                    mActivity.startActivity(i);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, "下载数据错误", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * mHandler is used only for post in this class, so no Message reaches here; returning false
     * lets Handler fall back to its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Caches a row's child views in the inflated view's tag so a recycled row skips findViewById.
     */
    class ViewHolder{
        CircularImage mHeaderIcon;
        TextView mShowPrompt;
        TextView mName;
        TextView mChatContent;
        TextView mTime;
    }
}
