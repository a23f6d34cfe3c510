/*
 * Binds chat messages into rows with a left half for other people's messages and a right half for
 * the current user's, chosen by comparing the message uid with the stored userid. Within a half,
 * type "-1" shows text, "0" shows a picture that opens ImageActivity, and any other type shows a
 * speaker icon that plays the attachment. Audio goes through the one shared MediaPlayer on a
 * background thread, and its prepared and completion callbacks flip the message's isplay flag and
 * call notifyDataSetChanged to redraw the icon. When the stored admin value is "1", tapping an
 * avatar opens StuInfoActivity2 for that user.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.Msg;
import com.elrinex.myview.CircularImage;
import com.elrinex.school.ImageActivity;
import com.elrinex.school.StuInfoActivity2;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class MsglistAda extends BaseAdapter {
	private ArrayList<Msg> ml;
	/**
	 * One player serves every voice row; each tap resets it, so starting a clip stops any clip
	 * already playing.
	 */
	private MediaPlayer mp = new MediaPlayer();
	private Context mContext;
	/**
	 * Created on the constructing thread; the background playback threads post their toasts
	 * through it, because a Toast needs a thread with a looper.
	 */
	private Handler mHandler;
	private LayoutInflater mInflater;
	private FinalBitmap fb;

	public MsglistAda(ArrayList<Msg> ml, Context m) {
		this.ml = ml;
		this.mContext = m;
		fb = FinalBitmap.create(m);
		mHandler = new Handler();
		mInflater = LayoutInflater.from(m);

	}

	@Override
	public int getCount() {
		return ml.size();
	}

	@Override
	public Object getItem(int position) {
		return ml.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parant) {
		// Final so the click listeners built below can capture this row's message; since listeners
		// are set again on every bind, a recycled view acts on the message it now shows.
		final Msg m = ml.get(position);

		// 新建一个holder类
		ViewHolder viewHolder;
		// 判断view对象是否为空
		if (view == null) {
			viewHolder = new ViewHolder();
			// 对holder类中的控件进行对象创建
			view = LayoutInflater.from(mContext)
					.inflate(R.layout.msg_item, null);
			viewHolder.left = view.findViewById(R.id.rl_left);
			viewHolder.right = view.findViewById(R.id.rl_right);
			viewHolder.time = (TextView) view.findViewById(R.id.msgtime);
			viewHolder.name = (TextView) view.findViewById(R.id.msgname);
			viewHolder.body = (TextView) view.findViewById(R.id.msgbody);
			viewHolder.head = (CircularImage) view.findViewById(R.id.msghead);
			viewHolder.pic = (ImageView) view.findViewById(R.id.msgpic);
			viewHolder.labal = (ImageView) view.findViewById(R.id.labal);
			viewHolder.namer = (TextView) view.findViewById(R.id.msgnamer);
			viewHolder.bodyr = (TextView) view.findViewById(R.id.msgbodyr);
			viewHolder.headr = (CircularImage) view.findViewById(R.id.msgheadr);
			viewHolder.picr = (ImageView) view.findViewById(R.id.msgpicr);
			viewHolder.labar = (ImageView) view.findViewById(R.id.labar);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// A match puts the message in the right half; otherwise the else branch fills the left
		// half.
		if (m.getUid().equals(
				Utils.getString(mContext, "userid", ""))) {
			// 从本地获取id并判断给定的信息是否为本人的信息
			if (!m.getPic().equals("")) {
				fb.display(viewHolder.headr, m.getPic());
			} else {
				viewHolder.headr.setImageResource(R.drawable.yonghu);
			}

			// 不是使其创建对象不可见
			viewHolder.left.setVisibility(View.GONE);
			// 是使其显示对象，设置头像和发送的信息
			viewHolder.right.setVisibility(View.VISIBLE);
			viewHolder.time.setText(m.getTime());
			viewHolder.namer.setText(m.getLogin());

			if (Utils.getString(mContext, "admin", "").equals("1")) {
				// 判断是否为管理员用户
				viewHolder.headr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mContext, StuInfoActivity2.class);
						i.putExtra("userid", m.getUid());
						mContext.startActivity(i);

					}
				});

			}
			// 判断信息的类型，设置给定类型的信息显示与否。
			if (m.getType().equals("-1")) {
				viewHolder.picr.setVisibility(View.GONE);
				viewHolder.labar.setVisibility(View.GONE);
				viewHolder.bodyr.setVisibility(View.VISIBLE);
				viewHolder.bodyr.setText(m.getMbody());
			} else if (m.getType().equals("0")) {
				viewHolder.labar.setVisibility(View.GONE);
				viewHolder.bodyr.setVisibility(View.GONE);
				viewHolder.picr.setVisibility(View.VISIBLE);
				Log.d("schoollllll", m.getPic());

				// 设置小图片是否为空，若为空则让其为大图片,否则让其为小图片
				String smallIcon = m.getSmall();

				// Falls back to the full attachment when no small version is given; a tap always
				// opens the full attachment URL.
				if (smallIcon == null || smallIcon.length() == 0) {
					fb.display(viewHolder.picr, m.getAttach());
				} else {
					fb.display(viewHolder.picr, m.getSmall());
				}
				viewHolder.picr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mContext, ImageActivity.class);
						i.putExtra("url", m.getAttach());
						mContext.startActivity(i);
					}
				});
			} else {
				viewHolder.bodyr.setVisibility(View.GONE);
				viewHolder.picr.setVisibility(View.GONE);
				viewHolder.labar.setVisibility(View.VISIBLE);
				// isplay is set to "1" in the prepared callback and back to null on completion, so
				// laba2 is shown from prepare until the clip ends.
				if (m.getIsplay() == null) {
					viewHolder.labar.setImageResource(R.drawable.laba1);
				} else {
					viewHolder.labar.setImageResource(R.drawable.laba2);
				}

				viewHolder.labar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// prepare() blocks until the data source is ready, so the whole reset,
						// setDataSource and prepare sequence runs off the UI thread.
						new Thread() {
							@Override
							public void run() {

								try {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, "加载中。。",
													Toast.LENGTH_SHORT).show();
										}
									});
									Log.d("path", m.getAttach());
									// reset returns the shared player to the idle state that
									// setDataSource needs, whatever state the previous clip left
									// it in.
									mp.reset();

									mp.setDataSource(m.getAttach());
									mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											m.setIsplay("1");// 设为播放过
											mp.start();
											Toast.makeText(mContext, "加载ok",
													Toast.LENGTH_SHORT).show();
											// Re-runs getView so the speaker icon picks up the new
											// isplay value.
											notifyDataSetChanged();
										}
									});
									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											m.setIsplay(null);
											Toast.makeText(mContext, "播放完毕",
													Toast.LENGTH_SHORT).show();
											notifyDataSetChanged();
										}
									});
									// prepare() last: a listener set after it may miss the prepared event.
									mp.prepare();
								} catch (Exception e) {
									e.printStackTrace();
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, "播放异常",
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}.start();
					}
				});
			}
		} else {
			// An empty pic URL shows the default yonghu avatar instead of loading.
			if (!m.getPic().equals("")) {
				fb.display(viewHolder.head, m.getPic());
			} else {
				viewHolder.head.setImageResource(R.drawable.yonghu);
			}

			viewHolder.left.setVisibility(View.VISIBLE);
			viewHolder.right.setVisibility(View.GONE);
			viewHolder.time.setText(m.getTime());
			viewHolder.name.setText(m.getLogin());

			if (Utils.getString(mContext, "admin", "").equals("1")) {
				viewHolder.head.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mContext, StuInfoActivity2.class);
						// The left half passes isuser along with userid.
						i.putExtra("isuser", m.getIsuser());
						i.putExtra("userid", m.getUid());
						mContext.startActivity(i);
					}
				});

			}
			if (m.getType().equals("-1")) {
				viewHolder.pic.setVisibility(View.GONE);
				viewHolder.body.setVisibility(View.VISIBLE);
				viewHolder.labal.setVisibility(View.GONE);
				viewHolder.body.setText(m.getMbody());
			} else if (m.getType().equals("0")) {
				viewHolder.body.setVisibility(View.GONE);
				viewHolder.pic.setVisibility(View.VISIBLE);
				viewHolder.labal.setVisibility(View.GONE);
				fb.display(viewHolder.pic, m.getSmall());
				viewHolder.pic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(mContext, ImageActivity.class);
						i.putExtra("url", m.getAttach());
						mContext.startActivity(i);
					}
				});
			} else {
				viewHolder.body.setVisibility(View.GONE);
				viewHolder.pic.setVisibility(View.GONE);
				viewHolder.labal.setVisibility(View.VISIBLE);
				viewHolder.labal.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						new Thread() {
							@Override
							public void run() {

								try {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, "加载中。。",
													Toast.LENGTH_SHORT).show();
										}
									});
									Log.d("path", m.getAttach());
									mp.reset();
									mp.setDataSource(m.getAttach());
									mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											m.setIsplay("1");
											mp.start();
											notifyDataSetChanged();// 更新视图
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(mContext,
															"加载ok",
															Toast.LENGTH_SHORT)
															.show();
												}
											});
										}
									});

									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
											m.setIsplay(null);
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(mContext,
															"播放完毕",
															Toast.LENGTH_SHORT)
															.show();
												}
											});
											notifyDataSetChanged();
										}
									});
									mp.prepare();

								} catch (Exception e) {
									e.printStackTrace();
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(mContext, "播放异常",
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}.start();
					}
				});
			}
		}
		return view;
	}

	// 设置ViewHolder类
	static final class ViewHolder {
		TextView body;
		ImageView pic;
		TextView name;
		TextView time;
		CircularImage head;
		View left;
		View right;
		ImageView labal;
		TextView bodyr;
		ImageView picr;
		TextView namer;
		CircularImage headr;
		ImageView labar;
	}

}
