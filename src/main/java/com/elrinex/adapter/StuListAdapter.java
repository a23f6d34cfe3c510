/*
 * Binds a list of StuTjitem to rows showing school, name, login, a labelled talk count, teacher
 * text and an avatar. The avatar is loaded from the item's picture URL, or a built-in drawable is
 * used when that URL is empty. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.StuTjitem;
import com.elrinex.imageloader.ImageLoader;

import java.util.ArrayList;

public class StuListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<StuTjitem> tl = null;
    /**
     * Holds only the holder of the row being bound and is overwritten on each getView call.
     */
    private ViewHolder viewHolder = null;

    public StuListAdapter(ArrayList<StuTjitem> t, Context c) {
        tl = t;
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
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
            // Inflating with a null parent means the layout's root ignores the layout params
            // declared on it.
            view = inflater.inflate(R.layout.stulist_item, null);
            viewHolder.tv_school = (TextView) view.findViewById(R.id.school);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.name);
            viewHolder.tv_login = (TextView) view.findViewById(R.id.login);
            viewHolder.tv_talk = (TextView) view.findViewById(R.id.talk);
            viewHolder.tv_teacher = (TextView) view.findViewById(R.id.teacher);
            viewHolder.head = (ImageView) view.findViewById(R.id.iv_head);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // getPic must be non-null. An empty string selects the default drawable, which also
        // replaces any image left from a recycled row.
        if (tl.get(position).getPic().equals("")) {
            viewHolder.head.setImageResource(R.drawable.yonghu);
        } else {
            ImageLoader.getInstances().displayImage(tl.get(position).getPic(), viewHolder.head);
        }
        StuTjitem t = tl.get(position);

        viewHolder.tv_school.setText(t.getMschool());
        viewHolder.tv_name.setText(t.getName());
        viewHolder.tv_login.setText(t.getLogin());
        // A count of 5 is shown as "发言数量:5".
        viewHolder.tv_talk.setText("发言数量:" + t.getTalk());
        viewHolder.tv_teacher.setText(t.getTeacher());
        return view;
    }

    class ViewHolder {
        TextView tv_school;
        TextView tv_name;
        TextView tv_login;
        TextView tv_talk;
        TextView tv_teacher;
        ImageView head;
    }
}
