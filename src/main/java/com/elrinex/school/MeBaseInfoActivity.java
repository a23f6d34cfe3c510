/*
 * Shows and edits the signed-in user's profile, reading each value from stored strings whose keys
 * are the user id followed by a field suffix, and writing them back only after the server accepts
 * a change. On submit, getModifyInfoUrl reads the views on the UI thread and builds a GET URL.
 * upLoadInfo then fetches it on a worker thread and reports the outcome to mHandler as a message
 * code. A new avatar comes from the camera or the gallery through a bottom popup: onActivityResult
 * shrinks the image and saves it as a JPEG, then post uploads it as multipart on a worker thread,
 * stores the returned picture address and asks mHandler to redraw it.
 */
package com.elrinex.school;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.myview.CircularImage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Calendar;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MeBaseInfoActivity extends Activity implements OnClickListener {

	private ImageButton mBackIB; // 返回按钮
	private RelativeLayout myHeaderUpLoad; // 上传头像
	private TextView mySex, myBirthday; // 显示性别、生日
	private EditText myNickName, myPhone, mSign, mExamNumber, myEmail, myWeiXin;

	private RelativeLayout submitBn; // 提交
	private TextView mSubmitData;

	private CircularImage myHeaderImg; // 显示头像

	/**
	 * Working copies of the profile values, shared across threads: getModifyInfoUrl writes them on
	 * the UI thread, the upLoadInfo worker stores them, and mHandler case 11 shows them again.
	 */
	private String phone, nickName, email, weiXin, sex, birthday, examNumber,
			sign;

	private Context mContext;
	private PopupWindow mPopupWindow2;
	/**
	 * Prefix for every per-user key, and the user part sent by post; read again in onResume.
	 */
	private String uid;

	/**
	 * Request codes given to startActivityForResult in sharePopup and matched in onActivityResult.
	 */
	private static final int PHOTO_SUCCESS = 1, CAMERA_SUCCESS = 2;

	private FinalBitmap finalBitmap;
	private Calendar calendar;

	/**
	 * The no-title feature is requested before setContentView, as Android requires window features
	 * to be set before content is added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.me_jb_info);

		mContext = this;
		finalBitmap = FinalBitmap.create(mContext);
		calendar = Calendar.getInstance();
		// uid must be loaded before initView, which builds every key from it.
		uid = Utils.getString(mContext, "userid", "");
		initView();
	}

	private void initView() {
		mBackIB = (ImageButton) findViewById(R.id.me_info_btn_back);
		mBackIB.setOnClickListener(this);

		myHeaderUpLoad = (RelativeLayout) findViewById(R.id.me_info_header_rl);
		myHeaderUpLoad.setOnClickListener(this);

		myHeaderImg = (CircularImage) findViewById(R.id.me_header_icon);

		submitBn = (RelativeLayout) findViewById(R.id.me_info_submit_rl);
		submitBn.setOnClickListener(this);

		String pic = Utils.getString(mContext, uid + "headericon", "");
		finalBitmap.display(myHeaderImg, pic);

		String userUsign = Utils.getString(mContext, uid + "userusign", "");
		String userLogin = Utils.getString(mContext, uid + "userlogin", "");
		String userEmail = Utils.getString(mContext, uid + "useremail", "");
		String userWeiXin = Utils.getString(mContext, uid + "userweixin", "");
		String userSex = Utils.getString(mContext, uid + "usersex", "");

		myNickName = (EditText) findViewById(R.id.me_info_input_name);
		mSign = (EditText) findViewById(R.id.me_info_input_signName);

		mySex = (TextView) findViewById(R.id.me_info_input_sex);
		mySex.setOnClickListener(this);

		myBirthday = (TextView) findViewById(R.id.me_info_input_date);
		myBirthday.setOnClickListener(this);

		myPhone = (EditText) findViewById(R.id.me_info_input_phone);

		mExamNumber = (EditText) findViewById(R.id.me_info_input_nick);

		myEmail = (EditText) findViewById(R.id.me_info_input_email);

		myWeiXin = (EditText) findViewById(R.id.me_info_input_weixin);

		phone = Utils.getString(mContext, uid + "usermobile", "");
		nickName = userLogin;
		email = userEmail;
		weiXin = userWeiXin;
		examNumber = Utils.getString(mContext, uid + "usercan_num", "");
		sex = userSex;
		birthday = Utils.getString(mContext, uid + "userbirthday", "");
		sign = userUsign;

		myPhone.setText(phone); // 添加手机号
		myNickName.setText(nickName); // 添加昵称
		myEmail.setText(email); // 添加email
		myWeiXin.setText(weiXin);
		mExamNumber.setText(examNumber);
		mSign.setText(sign);
		// Only the two exact stored values are shown as they are; anything else, including the
		// empty default, shows "未填". That text is non-empty, so a later submit sends it as the sex
		// value.
		if (sex.equals("男")) {
			mySex.setText("男");
		} else if (sex.equals("女")) {
			mySex.setText("女");
		} else {
			mySex.setText("未填");
		}
		myBirthday.setText(birthday);
	}

	/**
	 * Runs after onCreate as well, so on first start the views are filled twice. On every return
	 * to the screen it reloads the stored values, so text edited but not submitted is replaced.
	 * The avatar is not reloaded here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uid = Utils.getString(mContext, "userid", "");
		String userUsign = Utils.getString(mContext, uid + "userusign", "");
		String userLogin = Utils.getString(mContext, uid + "userlogin", "");
		String userEmail = Utils.getString(mContext, uid + "useremail", "");
		String userWeiXin = Utils.getString(mContext, uid + "userweixin", "");
		String userSex = Utils.getString(mContext, uid + "usersex", "");
		phone = Utils.getString(mContext, uid + "usermobile", "");
		nickName = userLogin;
		email = userEmail;
		weiXin = userWeiXin;
		examNumber = Utils.getString(mContext, uid + "usercan_num", "");
		sex = userSex;
		birthday = Utils.getString(mContext, uid + "userbirthday", "");
		sign = userUsign;

		myPhone.setText(phone); // 添加手机号
		myNickName.setText(nickName); // 添加昵称
		myEmail.setText(email); // 添加email
		myWeiXin.setText(weiXin);
		mExamNumber.setText(examNumber);
		mSign.setText(sign);
		if (sex.equals("男")) {
			mySex.setText("男");
		} else if (sex.equals("女")) {
			mySex.setText("女");
		} else {
			mySex.setText("未填");
		}
		myBirthday.setText(birthday);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Cancelled or failed picks fall through and change nothing.
		if (resultCode == RESULT_OK) {
			Bitmap photo;
			switch (requestCode) {
			case PHOTO_SUCCESS:
				Uri originalUri = intent.getData();

				String[] proj = { MediaStore.Images.Media.DATA };
				// Resolves the content URI to a file path through the DATA column; a null cursor
				// shows a toast and leaves the switch.
				Cursor cursor = managedQuery(originalUri, proj, null, null, null);
				if (cursor == null) {
					Toast.makeText(mContext, "文件不对", Toast.LENGTH_SHORT).show();
					break;
				}
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				// Kept in a field rather than a local because it is reassigned below and then read
				// inside the anonymous thread.
				pathp = cursor.getString(column_index);

				Toast.makeText(mContext, pathp, Toast.LENGTH_SHORT).show();

				// Two shrink passes happen here: getimage(String) samples the file against
				// 480x800, then savePicToSdcard samples again against 300x500 and writes a JPEG
				// named by the current milliseconds. If decoding fails, savePicToSdcard returns an
				// empty string, and that is what post receives.
				Bitmap bit = getimage(pathp);
				pathp = savePicToSdcard(bit, Const.CATCH_DIRECTORY,
						System.currentTimeMillis() + ".jpg");

				// The upload runs off the UI thread because post blocks on the network; errors are
				// shown through mHandler.post so the toast runs on the main thread.
				new Thread() {
					public void run() {
						String url = Utils.getString(mContext, "baseurl", "") + "postpic.php";
						try {
							post(pathp, url, "0");
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}
				}.start();

				break;

			case CAMERA_SUCCESS:
				
				// Without an output URI the camera returns only a small bitmap in the "data"
				// extra; it is saved under the external cache directory, and upload errors here
				// are only printed.
				Bundle extras = intent.getExtras();
				if (extras != null) {
					photo = (Bitmap) extras.getParcelable("data");
					final String savedPath = savePicToSdcard(photo, getExternalCacheDir() + "/",
							System.currentTimeMillis()+".jpg");
					Toast.makeText(mContext, savedPath, Toast.LENGTH_SHORT).show();
					
					new Thread() {
						public void run() {
							String url = Utils.getString(mContext, "baseurl", "") + "postpic.php";
							try {
								post(savedPath, url, "0");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}

				break;

			default:
				break;
			}
		}
	}
	
	
	String pathp;

	/**
	 * Blocks until the server answers, so it must be called from a worker thread. Network and
	 * protocol errors propagate to the caller; JSON problems in the reply are caught here. The
	 * returned string is the empty path set below, and both callers ignore it.
	 */
	public String post(String pathToOurFile, String urlServer, String type)
			throws ClientProtocolException, IOException, JSONException {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

		HttpPost httppost = new HttpPost(urlServer);
		File file = new File(pathToOurFile);

		// Characters 8 to 23 of Utils.getUUID; a value shorter than 24 characters makes substring
		// throw.
		String device = Utils.getUUID(mContext).substring(8, 24);
		MultipartEntity mpEntity = new MultipartEntity();
		ContentBody cbFile = new FileBody(file);
		mpEntity.addPart("attach", cbFile);
		mpEntity.addPart("device", new StringBody(device, Charset.forName("UTF-8")));
		mpEntity.addPart("school", new StringBody(Const.schoolid, Charset.forName("UTF-8")));
		// The sign is the same slice (8 to 23) of the MD5 of the fixed prefix plus device. It has
		// to match what getModifyInfoUrl sends for the same device.
		mpEntity.addPart("sign", new StringBody(MD5Calculator.calculateMD5("zhaoshengapp" + device)
				.substring(8, 24), Charset.forName("UTF-8")));
		// Token and user default to empty strings when nothing is stored.
		mpEntity.addPart("token", new StringBody(Utils.getString(mContext, "token", ""),
				Charset.forName("UTF-8")));
		mpEntity.addPart("user", new StringBody(uid, Charset.forName("UTF-8")));

		httppost.setEntity(mpEntity);
		HttpResponse response = httpclient.execute(httppost);

		HttpEntity resEntity = response.getEntity();

		System.out.println(response.getStatusLine());

		String path = "";
		// Status "1" stores the new picture address under the user's key, then message 0 redraws
		// the avatar from it. "-3" sends the user to login. Any other status sends message 1,
		// which mHandler has no case for, so only the toast appears.
		if (resEntity != null) {
			String json = EntityUtils.toString(resEntity, "utf-8");
			try {
				JSONObject jo = new JSONObject(json);
				System.out.println(" pppp == " + jo);
				// A reply without "status", or one that is not JSON, throws and is handled by the
				// catch below as a failure.
				if (jo.getString("status").equals("1")) {
					String pic = jo.getString("pic");
					Utils.saveString(mContext, uid + "headericon", pic);

					mHandler.sendEmptyMessage(0);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "成功", Toast.LENGTH_LONG).show();
						}
					});
				} else if (jo.getString("status").equals("-3")) {
					Utils.jumpToLoginActivity(mContext);
				} else {
					mHandler.sendEmptyMessage(1);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "失败", Toast.LENGTH_LONG).show();
						}
					});
				}

			} catch (Exception e) {
				mHandler.sendEmptyMessage(1);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "失败", Toast.LENGTH_LONG).show();
					}
				});
				e.printStackTrace();
			}
		}
		// Releases the response content before the client's connection manager is shut down; both
		// steps are skipped when execute throws.
		if (resEntity != null) {
			resEntity.consumeContent();
		}
		httpclient.getConnectionManager().shutdown();
		return path;
	}

	/**
	 * Returns the written path, or an empty string when the bitmap is null or writing fails. The
	 * path is joined directly to the file name, so it must end with a separator, e.g. "dir/" plus
	 * "123.jpg".
	 */
	public static String savePicToSdcard(Bitmap bitmap, String path, String fileName) {

		String filePath = "";
		if (bitmap != null) {
			Bitmap bitmap2 = getimage(bitmap);

			filePath = path + fileName;

			File destFile = new File(filePath);
			try {
				OutputStream os = new FileOutputStream(destFile);
				// Writes the downsampled bitmap2 at full quality, not the bitmap that was passed
				// in.
				bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, os);
				os.flush();
				os.close();
			} catch (IOException e) {
				filePath = "";
			}
		}

		return filePath;
	}

	/**
	 * Encodes the image to JPEG in memory, measures it, reads the bounds, then decodes again at a
	 * sample size chosen against 300 wide by 500 tall.
	 */
	private static Bitmap getimage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// The size is compared in whole kilobytes: 1,049,599 bytes gives 1024 and is kept at
		// quality 100, while 1,049,600 bytes gives 1025 and is re-encoded at quality 50.
		if (baos.toByteArray().length / 1024 > 1024) {// 判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);// 这里压缩50%，把压缩后的数据存放到baos中
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this returns null and only fills outWidth and outHeight.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 500f;// 这里设置高度为500f
		float ww = 300f;// 这里设置宽度为300f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// Only one side sets the sample size. A 1200x900 source gives (int)(1200/300) = 4; a square
		// image is scaled by its width.
		if (w >= h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		// Keeps the sample size at least 1.
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		isBm = new ByteArrayInputStream(baos.toByteArray());
		// The first decode used up the stream, so a fresh stream over the same bytes is read here.
		bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
		return bitmap;
	}

	// 压缩图片的方法一
	private Bitmap getimage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		// Only the bounds are read here, so the whole image is never loaded at full size.
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// Same rule as the Bitmap overload but with a 480x800 bound. A 1920x1080 file gives
		// (int)(1920/480) = 4. A 1080x1920 file gives (int)(1920/800) = 2. A 2000x2000 one gives 4.
		if (w >= h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		// decodeFile returns null if the file cannot be decoded, and callers then pass null on to
		// savePicToSdcard.
		return bitmap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.me_info_btn_back:
			// Finishes this screen through the normal back handling.
			super.onBackPressed();
			break;
		case R.id.me_info_submit_rl:
			// Every non-empty field is sent on each submit; only the nickname is left out when it
			// equals the stored one.
			String url = getModifyInfoUrl(); 
			upLoadInfo(url);
			break;
		case R.id.me_info_header_rl:
			sharePopup(v);
			break;
		case R.id.me_info_input_sex:
			// The list always starts with index 0 selected, whatever the current text. A choice
			// changes only the view until it is submitted.
			new AlertDialog.Builder(this)
					.setTitle("请选择")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setSingleChoiceItems(new String[] { "男", "女" }, 0,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										mySex.setText("男");
									} else {
										mySex.setText("女");
									}
									dialog.dismiss();
								}
							}).setNegativeButton("取消", null).show();
			break;
		case R.id.me_info_input_date:
			// Opens at the date captured in onCreate, not at the birthday currently shown.
			DatePickerDialog dialog2 = new DatePickerDialog(this, dateListener,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dialog2.show();

			break;
		}
	}

	/**
	 * 提交信息
	 * 
	 * @param url
	 */
	private void upLoadInfo(String url) {
		// getModifyInfoUrl must already have run on the UI thread, because it reads the views and
		// copies each non-empty value into the fields that are persisted here.
		final String urls = url;
		new Thread() {
			@Override
			public void run() {
				// A null result means no usable reply and shows the network message (55).
				JSONObject jb = Utils.getJson(urls);
				if (jb == null) {
					mHandler.sendEmptyMessage(55);
				} else {
					try {
						String status = jb.getString("status");
						// "msg" is read before the status is checked, so a reply missing it goes
						// to the failure path (33) even when the status is "1".
						String msg = jb.getString("msg");
						System.out.println("msg === " + jb);
						if (status.equals("1")) {
							// Sending 11 before the saves below does not affect what is shown,
							// because case 11 reads the fields, not the stored values.
							mHandler.sendEmptyMessage(11);

							// 提交成功 修改本地缓存
							if (phone != null && phone.trim().length() != 0) {
								Utils.saveString(mContext, uid + "usermobile",
										phone);

							}
							if (nickName != null
									&& nickName.trim().length() != 0) {
								Utils.saveString(mContext, uid + "userlogin",
										nickName);
							}
							if (email != null && email.trim().length() != 0) {
								Utils.saveString(mContext, uid + "useremail",
										email);
							}
							if (weiXin != null && weiXin.trim().length() != 0) {
								Utils.saveString(mContext, uid + "userweixin",
										weiXin);
							}
							if (examNumber != null
									&& examNumber.trim().length() != 0) {
								Utils.saveString(mContext,
										uid + "usercan_num", examNumber);
							}
							if (sex != null && sex.trim().length() != 0) {
								Utils.saveString(mContext, uid + "usersex", sex);
							}
							if (birthday != null
									&& birthday.trim().length() != 0) {
								Utils.saveString(mContext, uid + "userbirthday",
										birthday);
							}
							if (sign != null && sign.trim().length() != 0) {
								Utils.saveString(mContext, uid + "userusign",
										sign);
							}
						} else if (status.equals("-3")) {
							Utils.jumpToLoginActivity(mContext);
						} else if (status.equals("-4")) {
							// "-4" is shown as "已经被使用".
							mHandler.sendEmptyMessage(44);
						} else {
							mHandler.sendEmptyMessage(22);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(33);

					}
				}
			}
		}.start();
	}

	/**
	 * 生成修改个人信息的url
	 * 
	 * @return
	 */
	private String getModifyInfoUrl() {
		// 按规定格式生成url

		String device = Utils.getUUID(this).substring(8, 24);
		// The base address is read from stored settings; the script name is appended to it
		// directly.
		String url = Utils.getString(MeBaseInfoActivity.this, "baseurl",
				"")
				+ "information_modify.php";

		url += "?device=" + device;
		url += "&school=" + Const.schoolid;
		url += "&user=" + Utils.getString(this, "userid", "");
		// User and token are appended without URL encoding; only the form values below pass
		// through encodeParam.
		url += "&token=" + Utils.getString(this, "token", "");
		url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);
		String myPhoneStr = myPhone.getText().toString();
		// getText().toString() never returns null, so only the blank check matters.
		if (myPhoneStr != null && myPhoneStr.trim().length() != 0) { // 如果修改手机号
			url += "&tel=" + encodeParam(myPhoneStr);
			phone = myPhoneStr;
		}
		String oldNick = Utils.getString(mContext, uid + "userlogin", "");
		String myNickNameStr = myNickName.getText().toString();

		// Example: stored "abc" and view "abc" adds no login parameter and leaves nickName as it
		// was loaded.
		if (myNickNameStr != null && myNickNameStr.trim().length() != 0
				&& !myNickNameStr.equals(oldNick)) { // 如果修改昵称
			url += "&login=" + encodeParam(myNickNameStr);
			nickName = myNickNameStr;
		}
		String myEmailStr = myEmail.getText().toString();
		if (myEmailStr != null && myEmailStr.trim().length() != 0) { // 如果修改邮箱
			url += "&email=" + encodeParam(myEmailStr);
			email = myEmailStr;
		}

		String myWeiXinStr = myWeiXin.getText().toString();
		if (myWeiXinStr != null && myWeiXinStr.trim().length() != 0) { // 如果修改微信
			url += "&wechat=" + encodeParam(myWeiXinStr);
			weiXin = myWeiXinStr;
		}

		String mExamNumberStr = mExamNumber.getText().toString();
		if (mExamNumberStr != null && mExamNumberStr.trim().length() != 0) { // 准考证号
			url += "&candidate=" + encodeParam(mExamNumberStr);
			examNumber = mExamNumberStr;
		}

		// The text may be "未填" when no sex was ever stored.
		String mySexStr = mySex.getText().toString();
		if (mySexStr != null && mySexStr.trim().length() != 0) { // 性别
			url += "&sex=" + encodeParam(mySexStr);
			sex = mySexStr;
		}

		// The text is year-month-day without zero padding, as set by dateListener or loaded from
		// storage.
		String myBirthdayStr = myBirthday.getText().toString();
		if (myBirthdayStr != null && myBirthdayStr.trim().length() != 0) { // 生日
			url += "&birthday=" + encodeParam(myBirthdayStr);
			birthday = myBirthdayStr;
		}

		String mSignStr = mSign.getText().toString();
		if (mSignStr != null && mSignStr.trim().length() != 0) { // 签名
			url += "&usign=" + encodeParam(mSignStr);
			sign = mSignStr;
		}

		return url;
	}

	/**
	 * Form-encodes a value as UTF-8, e.g. "a b" becomes "a+b". UTF-8 is always available in Java,
	 * so the catch branch only wraps the checked exception.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 刷新页面
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Created when the activity is constructed on the main thread, so handleMessage runs
		// there. Codes: 0 redraws the avatar, 11 shows success and refills the views, 22 and 33
		// show failure, 44 shows the value as already used, 55 asks the user to check the network.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String pic = Utils.getString(mContext, uid + "headericon", "");
				finalBitmap.display(myHeaderImg, pic);
				break;

			case 11:
				Toast.makeText(MeBaseInfoActivity.this, "修改成功", Toast.LENGTH_SHORT)
						.show();

				myPhone.setText(phone); // 添加手机号
				myNickName.setText(nickName); // 添加昵称
				myEmail.setText(email); // 添加email
				myWeiXin.setText(weiXin);
				mExamNumber.setText(examNumber);
				mSign.setText(sign);
				// The sex view gets the field value directly, without the "未填" mapping used when
				// loading.
				mySex.setText(sex);
				myBirthday.setText(birthday);
				break;

			case 22:
				Toast.makeText(MeBaseInfoActivity.this, "修改失败！", Toast.LENGTH_SHORT)
						.show();
				break;

			case 33:
				Toast.makeText(MeBaseInfoActivity.this, "修改失败！", Toast.LENGTH_SHORT)
						.show();
				break;

			case 44:
				Toast.makeText(MeBaseInfoActivity.this, "已经被使用", Toast.LENGTH_SHORT)
						.show();
				break;

			case 55:
				Toast.makeText(MeBaseInfoActivity.this, "请检查您的网络", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * 照片选择弹层
	 * 
	 * @param v
	 */
	@SuppressWarnings("deprecation")
	private void sharePopup(View v) {
		// The popup is built lazily. Each button dismisses it and clears the reference, so the
		// next tap builds a new one; a dismissal by the back key keeps the old instance for reuse.
		if (mPopupWindow2 == null) {
			// 1 设置布局文件
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mLayoutInflater.inflate(R.layout.token_photo_popwindow,
					null);
			Button tokenPhoto = (Button) view
					.findViewById(R.id.token_photo_popwindow_button1);
			tokenPhoto.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
					// The result arrives in the CAMERA_SUCCESS branch of onActivityResult.
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);// 调用android的相机
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);// 调用android自带的照相机
					startActivityForResult(intent, CAMERA_SUCCESS);
				}
			});
			Button choicePhoto = (Button) view
					.findViewById(R.id.token_photo_popwindow_button2);
			choicePhoto.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;

					// Picks from external images; the result arrives in the PHOTO_SUCCESS branch
					// of onActivityResult.
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, PHOTO_SUCCESS);
				}
			});
			Button closeButton = (Button) view
					.findViewById(R.id.token_photo_popwindow_button3);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
				}
			});
			// 2 设置窗口大小
			mPopupWindow2 = new PopupWindow(view,
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, true);
		}
		// 3 设置动画效果
		mPopupWindow2.setAnimationStyle(R.style.popwin_anim_style);
		// 4 点击外面消失,设置这个需要有background,否则点击外面无效果
		mPopupWindow2.setFocusable(true);
		mPopupWindow2.setOutsideTouchable(false);
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow2.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 5 在底部显示
		mPopupWindow2.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		mPopupWindow2.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		// Returning false lets every touch reach the popup as usual.
		mPopupWindow2.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	/**
	 * 选择时间
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() { // 选择时间
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month,
				int day) {
			// DatePicker months start at 0, so 1 is added; a January date shows month 1.
			myBirthday.setText(year + "-" + (month + 1) + "-" + day);
		}
	};
}
