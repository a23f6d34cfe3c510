/*
 * Binds StuTjitem entries to roster rows with a circular avatar, the getMschool text, a nickname
 * with uid, a signature and a role label. The role label comes from a three-digit role code. The
 * avatar uses the picture URL or falls back to a default drawable when that URL is empty. Rows are
 * recycled through a ViewHolder stored in each view's tag.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.StuTjitem;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.myview.CircularImage;

import java.util.ArrayList;

public class StuListAdapter2 extends BaseAdapter {
    private Context mContext;
    private ArrayList<StuTjitem> tl = null;
    private ViewHolder viewHolder = null;

    public StuListAdapter2(ArrayList<StuTjitem> t, Context c) {
        tl = t;
        mContext = c;
    }

    @Override
    public int getCount() {
        // The list passed to the constructor must be non-null.
        return tl.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the StuTjitem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.stulist_item2, null);
            // This field fills the student_number_tv1 view, and below it is set from getMschool.
            viewHolder.tv_school = (TextView) view.findViewById(R.id.student_number_tv1);
            viewHolder.tv_login = (TextView) view.findViewById(R.id.student_nick_tv1);
            viewHolder.tv_sign = (TextView) view.findViewById(R.id.student_sign_tv1);
            viewHolder.BSTV = (TextView) view.findViewById(R.id.student_biaoshi_tv1);
            viewHolder.head = (CircularImage) view.findViewById(R.id.student_iv_head);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // An empty picture URL falls back to the bundled drawable. getPic must not be null.
        if (tl.get(position).getPic().equals("")) {
            viewHolder.head.setImageResource(R.drawable.yonghu);
        } else {
            ImageLoader.getInstances().displayImage(tl.get(position).getPic(), viewHolder.head);
        }
        StuTjitem t = tl.get(position);

        // "000" maps to student, "001" to parent, "002" to teacher and "003" to public. For null
        // or any other code the label is not set, so a recycled row keeps the label of the row it
        // showed before.
        String role = t.getRole();
        if (role != null && role.equals("000")) {
            viewHolder.BSTV.setText("学生");
        } else if (role != null && role.equals("001")) {
            viewHolder.BSTV.setText("家长");
        } else if (role != null && role.equals("002")) {
            viewHolder.BSTV.setText("教师");
        } else if (role != null && role.equals("003")) {
            viewHolder.BSTV.setText("社会");
        }
        viewHolder.tv_school.setText(t.getMschool());
        // A login of "abc" with uid 42 shows as "昵称：abc  (42)".
        viewHolder.tv_login.setText("昵称：" + t.getLogin() + "  (" + t.getUid() + ")");
        // getTeacher holds the signature, shown under the "签名：" label.
        viewHolder.tv_sign.setText("签名：" + t.getTeacher());

        return view;
    }

    class ViewHolder {
        TextView tv_school;
        TextView tv_login;
        TextView tv_sign;
        TextView BSTV;
        CircularImage head;
    }
}
