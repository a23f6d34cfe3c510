/*
 * Runs the chat screen for one conversation: it shows messages already stored in the local
 * database and keeps them current from the server. A background thread calls getMsg every few
 * seconds to fetch messages newer than a stored message id, write them to DBManage, and rebuild
 * the list on the UI thread through mHandler. Typed text goes out through Send as a form post.
 * Pictures from the camera or gallery, and recorded audio, go out through post as multipart
 * uploads to post.php. Every path that gets a message accepted saves its mid under the key uid +
 * "+" + yourid + isuser, so the next poll starts after it. The polling flag stops the loop when
 * the screen is left.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.MsgListItem;
import com.elrinex.adapter.MsglistAda;
import com.elrinex.audiorecordtest.MediaRecordFunc;
import com.elrinex.bean.Msg;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.ExtAudioRecorder;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.RecordHelper;
import com.elrinex.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements Handler.Callback only so that mHandler can be built from it. All
 * cross-thread work goes through mHandler.post with Runnables, not through Messages.
 */
public class ConversationActivity extends Activity implements Handler.Callback {

    private Context mContext;
    /**
     * Holds the "admin" preference, defaulting to "". A value of "1", or "0" together with group
     * level "4", shows the group-info button when isuser is "0".
     */
    private String admin;
    private ListView lv;
    private Handler mHandler;
    private ImageButton btn_back;
    private TextView btn_camera;
    private TextView btn_image;
    private Button btn_m;
    private TextView btn_record;
    private Button btn_send;
    private ImageButton btn_more;
    private TextView tv_title;
    /**
     * Both group values come from the launching intent and are only forwarded to
     * GroupInfoActivity2.
     */
    private String groupNumber;
    private String groupLevel;
    private View viewmore;
    private DBManage db;
    /**
     * The default is replaced in onCreate by the intent extra "isuser", so the extra must be
     * present. With a null value the isuser.equals check in onCreate throws.
     */
    private String isuser = "1";
    private String uid;
    /**
     * Never changed here, so every poll sends isold=0.
     */
    private String isold = "0";
    /**
     * The id of the other side of the conversation. It is part of the stored last-mid key and is
     * sent as "id" in every request.
     */
    private String yourid;
    private String name;
    private MsglistAda ma;
    private ExtAudioRecorder extAudioRecorder;
    /**
     * Static and replaced on each onCreate. It is shown before every upload and dismissed on the
     * UI thread by whichever path finishes it.
     */
    public static ProgressDialog Loaddialog;
    private RecordHelper mRecorder;
    private EditText et;
    private String pic;
    /**
     * Backs the adapter. It is only reassigned, together with a new adapter, inside Runnables
     * posted to mHandler, so the list the ListView reads is never changed off the UI thread.
     */
    private ArrayList<Msg> ml = new ArrayList<Msg>();
    /**
     * Volatile so that the polling thread sees the false written on the UI thread by the back
     * button, onBackPressed or onDestroy. The loop then exits after its current sleep.
     */
    private volatile boolean polling = true;

    /**
     * Request codes that onActivityResult uses to tell camera, gallery and group-info results
     * apart.
     */
    private static final int CAMERA_SUCCESS = 2;
    private static final int PHOTO_SUCCESS = 1;
    private static final int INFO_SUCCESS = 3;
    private View BottomView = null;
    private Button btn_luyin;
    private Button btn_sendluyin;
    /**
     * 0 means text input and 1 means hold-to-record voice input. It is toggled by btn_luyin and
     * applied by initInput.
     */
    private int inputtype;
    /**
     * Set on the UI thread in onActivityResult and then read by the upload thread that is started
     * right after.
     */
    String pathp;
    /**
     * One shared recorder instance. completRecord uploads the fixed file Const.CATCH_DIRECTORY +
     * "FinalAudio.amr" once recording stops.
     */
    MediaRecordFunc mRecord;
    private ImageView tips;
    private String pathr = Const.CATCH_DIRECTORY + "record" + File.separator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputtype = 0;
        mContext = this;
        admin = Utils.getString(mContext, "admin", "");
        setContentView(R.layout.activity_conversation);
        mRecord = MediaRecordFunc.getInstance();
        tv_title = (TextView) findViewById(R.id.title);
        et = (EditText) findViewById(R.id.sendet);
        tips = (ImageView) findViewById(R.id.lytips);
        Intent intent = getIntent();
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the flag before finish lets the polling thread end instead of going on
                // posting to a finished screen.
                polling = false;
                finish();
            }
        });
        btn_sendluyin = (Button) findViewById(R.id.sendlunyin);
        btn_luyin = (Button) findViewById(R.id.luyin);
        btn_luyin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips between text and voice mode. Example: starting at 0, one tap gives 1
                // (voice), the next tap gives 0 again.
                if (inputtype == 0) {
                    inputtype = 1;
                } else {
                    inputtype = 0;
                }
                initInput();
            }
        });
        // Applies the initial text mode (inputtype 0) before the touch listener is attached.
        initInput();
        // Hold to record. ACTION_DOWN shows the tips image and starts recording, and ACTION_UP
        // hides it and stops and uploads through completRecord. Returning true for ACTION_DOWN is
        // what makes the view deliver the later ACTION_UP.
        btn_sendluyin.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tips.setVisibility(View.VISIBLE);
                        mRecord.startRecordAndFile();
                        break;
                    case MotionEvent.ACTION_UP:
                        tips.setVisibility(View.GONE);
                        completRecord();
                        break;
                }
                return true;
            }
        });
        // All conversation identity comes from the launching intent. name and pic also label the
        // conversation-list row written after each send or poll.
        isuser = intent.getStringExtra("isuser");
        yourid = intent.getStringExtra("yourid");
        name = intent.getStringExtra("name");
        pic = intent.getStringExtra("pic");
        groupLevel = intent.getStringExtra("group_level");
        groupNumber = intent.getStringExtra("group_number");
        tv_title.setText(name);
        mRecorder = new RecordHelper();
        extAudioRecorder = ExtAudioRecorder.getInstanse(false);
        // A non-cancelable wait dialog, so the user cannot dismiss it while an upload or send
        // thread is still running.
        Loaddialog = new ProgressDialog(mContext);
        Loaddialog.setMessage("请稍候...");
        Loaddialog.setCancelable(false);
        Loaddialog.setCanceledOnTouchOutside(false);
        uid = Utils.getString(mContext, "userid", "");
        // Built on the UI thread in onCreate, so every Runnable posted from worker threads runs on
        // the UI thread.
        mHandler = new Handler(this);
        db = DBManage.getInstance(getApplicationContext());
        lv = (ListView) findViewById(R.id.lv);
        // The header row is added before setAdapter. It shifts message positions by one, which is
        // why ml.size() selects the last message.
        BottomView = LayoutInflater.from(this).inflate(R.layout.header, null);
        lv.addHeaderView(BottomView);
        BottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, MoreMsgActivity.class);
                // Passes the newest known mid so MoreMsgActivity can load older history. Example
                // key: uid "12", yourid "7", isuser "1" gives "12+71".
                String last = Utils.getString(mContext, uid + "+" + yourid + isuser, "");
                i.putExtra("last", last);
                i.putExtra("isuser", isuser);
                i.putExtra("yourid", yourid);
                startActivity(i);
            }
        });
        btn_more = (ImageButton) findViewById(R.id.btn_qun);
        viewmore = findViewById(R.id.view_more);
        btn_record = (TextView) findViewById(R.id.btn_record);
        btn_record.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog opens first and recording starts right after. The button labelled as
                // the positive one stops without uploading, and the negative one stops and uploads
                // through completRecord.
                AlertDialog recordDialog = new AlertDialog.Builder(mContext)
                        .setTitle("消息").setMessage("录音中...").setCancelable(false)
                        .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mRecord.stopRecordAndFile();
                                Toast.makeText(mContext, "取消", Toast.LENGTH_SHORT).show();
                            }
                        }).setNegativeButton("完成", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                completRecord();
                            }
                        }).show();
                recordDialog.setCanceledOnTouchOutside(false);
                mRecord.startRecordAndFile();
            }
        });
        btn_image = (TextView) findViewById(R.id.btn_image);
        btn_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The gallery pick comes back in onActivityResult as PHOTO_SUCCESS with a content
                // Uri in getData.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, PHOTO_SUCCESS);
            }
        });
        btn_camera = (TextView) findViewById(R.id.btn_camera);
        btn_camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No output Uri is given, so the camera returns only a small Bitmap in the "data"
                // extra, which the CAMERA_SUCCESS branch reads.
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(i, CAMERA_SUCCESS);
            }
        });
        btn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, GroupInfoActivity2.class);
                i.putExtra("gid", yourid);
                i.putExtra("groupName", name);
                i.putExtra("groupPic", pic);
                i.putExtra("groupNumber", groupNumber);
                i.putExtra("grouplevel", groupLevel);
                i.putExtra("isuser", isuser);
                startActivityForResult(i, INFO_SUCCESS);
            }
        });
        // The group-info button only appears when isuser is "0". Examples: admin "1" shows it;
        // admin "0" with group_level "4" shows it; admin "0" with level "2" or no level hides it.
        if (isuser.equals("0")) {
            if (admin.equals("0") && groupLevel != null && groupLevel.equals("4")) {
                btn_more.setVisibility(View.VISIBLE);
            } else if (admin.equals("1")) {
                btn_more.setVisibility(View.VISIBLE);
            } else {
                btn_more.setVisibility(View.GONE);
            }
        } else {
            btn_more.setVisibility(View.GONE);
        }
        btn_m = (Button) findViewById(R.id.addmore);
        btn_m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the extra-actions panel (camera, gallery, record) between VISIBLE and
                // GONE.
                int visibility = viewmore.getVisibility();
                if (visibility == View.GONE) {
                    viewmore.setVisibility(View.VISIBLE);
                } else {
                    viewmore.setVisibility(View.GONE);
                }
            }

        });
        btn_send = (Button) findViewById(R.id.send);
        et.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Waits a second after the text box gains focus, then scrolls to the last
                    // message. Example: with 5 messages plus the header at position 0,
                    // setSelection(5) is the newest one.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lv.setSelection(ml.size());
                        }
                    }, 1000);
                }
            }
        });
        // Shows stored history at once, before the first network poll returns.
        ml = db.getMsgaList(isuser, yourid);
        ma = new MsglistAda(ml, mContext);
        lv.setAdapter(ma);
        ma.notifyDataSetChanged();
        lv.setSelection(ml.size());
        // The poll loop calls getMsg, then sleeps for the "mloop" preference in seconds, default
        // "3", so 3 gives 3000 ms. A non-numeric value makes Integer.valueOf throw, which this
        // catch does not handle, and the thread ends. An interrupt is only logged, and the loop
        // goes on.
        new Thread() {
            public void run() {
                while (polling) {
                    getMsg();
                    try {
                        String loop = Utils.getString(mContext, "mloop", "3");
                        int seconds = Integer.valueOf(loop);
                        this.sleep(seconds * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            ;
        }.start();
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only an exactly empty box is refused; text made only of spaces is still sent.
                if (et.getText().toString().equals("")) {
                    Toast.makeText(mContext, "请输入内容", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is shown on the UI thread before the network thread starts. Send
                    // dismisses it on every outcome.
                    Loaddialog.show();
                    new Thread() {
                        @Override
                        public void run() {
                            Send();
                        }
                    }.start();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 结果码不等于取消时候
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAMERA_SUCCESS:
                    // Without extras nothing is saved or sent, and the dialog is never shown.
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Bitmap image = (Bitmap) extras.getParcelable("data");
                        // The path is built by plain concatenation, so the directory ends with
                        // "/". On a failed save the returned path is "".
                        final String photoPath = savePicToSdcard(image, getExternalCacheDir() + "/", System.currentTimeMillis() + ".jpg");
                        Toast.makeText(mContext, photoPath, Toast.LENGTH_SHORT).show();
                        Loaddialog.show();
                        new Thread() {
                            @Override
                            public void run() {
                                String url = Utils.getString(mContext, "baseurl", "") + "post.php";
                                try {
                                    // Failures are reported here. On success post itself rebuilds
                                    // the list and dismisses the dialog.
                                    post(photoPath, url, "0");
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Loaddialog.dismiss();
                                            Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                    break;
                case PHOTO_SUCCESS:
                    // Resolves the gallery content Uri to a file path through the DATA column. A
                    // null cursor is reported as a bad file and nothing is sent.
                    Uri originalUri = intent.getData();
                    String[] proj = {MediaStore.Images.Media.DATA};

                    Cursor cursor = managedQuery(originalUri, proj, null, null,
                            null);

                    if (cursor == null) {
                        Toast.makeText(mContext, "文件不对", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                        cursor.moveToFirst();
                        // pathp first holds the source image path and is then replaced by the path
                        // of the rescaled copy, which is what gets uploaded.
                        pathp = cursor.getString(column_index);
                        Toast.makeText(mContext, pathp, Toast.LENGTH_SHORT).show();
                        // Decodes the source subsampled to roughly 480x800 bounds. savePicToSdcard
                        // then rescales it again to a 300x500 box before writing.
                        Bitmap bit = getimage(pathp);
                        pathp = savePicToSdcard(bit, Const.CATCH_DIRECTORY, System.currentTimeMillis() + ".jpg");
                        Loaddialog.show();
                        new Thread() {
                            @Override
                            public void run() {
                                String url = Utils.getString(mContext, "baseurl", "") + "post.php";
                                try {
                                    post(pathp, url,"0");
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Loaddialog.dismiss();
                                            Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                    break;
                case INFO_SUCCESS:
                    // GroupInfoActivity2 must set "type" when it returns RESULT_OK, because a null
                    // value throws here. "del" closes the chat, and "edt" replaces the title only
                    // when the new name is non-empty.
                    String type = intent.getStringExtra("type");
                    if (type.equals("del")) {
                        finish();
                    }
                    if (type.equals("edt")) {
                        String name = intent.getStringExtra("name");
                        if (!name.equals("")) {
                            tv_title.setText(name);
                        }
                    }
                    break;
            }

        }

    }

    /**
     * 保存bitamp为文件
     *
     * @param bitmap
     * @param path   路径
     * @return 保存成功则返回文件路径, 失败返回""
     */
    public static String savePicToSdcard(Bitmap bitmap, String path, String fileName) {
        // Returns "" when the bitmap is null or the write throws IOException. Otherwise the bitmap
        // is first shrunk by getimage(Bitmap) and written as a quality-100 JPEG to path +
        // fileName.
        String filePath = "";
        if (bitmap != null) {
            bitmap = getimage(bitmap);
            OutputStream os;
            filePath = path + fileName;
            File destFile = new File(filePath);
            try {
                os = new FileOutputStream(destFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                os.close();
            } catch (IOException e) {
                filePath = "";
            }
        }
        return filePath;
    }

    /**
     * Round-trips the bitmap through JPEG bytes so that it can decode a smaller version. It reads
     * only the bounds first, then picks an inSampleSize that fits the longer side into a 300 wide
     * by 500 high box.
     */
    private static Bitmap getimage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Integer division in KB means the second pass at quality 50 only starts from 1025 KB
        // (1,049,600 bytes) up. Example: 1,049,599 bytes gives 1024 and keeps quality 100.
        if (baos.toByteArray().length / 1024 > 1024) {// 判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, 50, baos);// 这里压缩50%，把压缩后的数据存放到baos中
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos
                .toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode only fills outWidth and outHeight and returns
        // null.
        newOpts.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 500f;// 这里设置高度为500f
        float ww = 300f;// 这里设置宽度为300f
        int be = 1;// be=1表示不缩放
        // Examples: 1200x900 is wider and over 300, so be = 4; 720x1280 is taller and over 500, so
        // be = (int) 2.56 = 2. A square image takes neither branch and stays at 1.
        if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        // Keeps the sample size at least 1, the value that means no scaling.
        if (be <= 0)
            be = 1;
        newOpts.inSampleSize = be;// 设置缩放比例
        // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
        isBm = new ByteArrayInputStream(baos.toByteArray());
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        return bitmap;
    }
    /**
     * Uploads the file at pathToOurFile with the conversation fields to urlServer. When status is
     * "1" it stores the returned message and list row, saves the mid, rebuilds the list on the UI
     * thread and returns the server's "attach" path. Any other status or parse failure becomes an
     * IOException for the caller. When the response has no entity it returns "" and touches
     * neither the database nor the UI.
     */
    public String post(String pathToOurFile, String urlServer, String type) throws ClientProtocolException, IOException, JSONException {
        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(urlServer);
        File file = new File(pathToOurFile);
        // device is characters 8 to 23 of the UUID, 16 characters in all. The same slice is used
        // in Send and getMsg, and a UUID shorter than 24 characters throws here.
        String device = Utils.getUUID(mContext).substring(8, 24);
        MultipartEntity mpEntity = new MultipartEntity();
        ContentBody cbFile = new FileBody(file);
        mpEntity.addPart("attach", cbFile);
        mpEntity.addPart("device", new StringBody(device, Charset.forName(HTTP.UTF_8)));
        mpEntity.addPart("school", new StringBody(Const.schoolid, Charset.forName(HTTP.UTF_8)));
        // The sign is characters 8 to 23 of the MD5 of a fixed prefix plus device. Send and getMsg
        // derive it the same way.
        mpEntity.addPart("sign", new StringBody(MD5Calculator.calculateMD5("your-sign-salt" + device).substring(8, 24), Charset.forName(HTTP.UTF_8)));
        mpEntity.addPart("token", new StringBody(Utils.getString(mContext, "token", ""), Charset.forName(HTTP.UTF_8)));
        // Attachments carry an empty body. type is "0" from the image paths and "1" from
        // completRecord.
        mpEntity.addPart("mbody", new StringBody("", Charset.forName(HTTP.UTF_8)));
        mpEntity.addPart("type", new StringBody(type, Charset.forName(HTTP.UTF_8)));
        mpEntity.addPart("isuser", new StringBody(isuser, Charset.forName(HTTP.UTF_8)));
        mpEntity.addPart("id", new StringBody(yourid, Charset.forName(HTTP.UTF_8)));
        mpEntity.addPart("user", new StringBody(uid, Charset.forName(HTTP.UTF_8)));
        httppost.setEntity(mpEntity);
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity resEntity = response.getEntity();
        String path = "";
        if (resEntity != null) {
            String json = EntityUtils.toString(resEntity, "utf-8");
            try {
                JSONObject jo = new JSONObject(json);
                if (jo.getString("status").equals("1")) {
                    JSONObject j = jo.getJSONObject("msg");
                    path = j.getString("attach");
                    Msg m = new Msg();
                    MsgListItem mi = new MsgListItem();
                    m.setMid(j.getString("mid"));
                    mi.setId(yourid);
                    m.setUid(j.getString("uid"));
                    m.setMbody(j.getString("mbody"));
                    // The list row shows a fixed label, one for pictures and one for audio,
                    // instead of the empty body.
                    if (type.equals("0")) {
                        mi.setMbody("一个图片");
                    } else {
                        mi.setMbody("一段语音");
                    }
                    m.setAttach(j.getString("attach"));
                    mi.setAttach(j.getString("attach"));
                    m.setSmall(j.getString("small"));
                    mi.setSmall(j.getString("small"));
                    m.setType(j.getString("type"));
                    mi.setType(j.getString("type"));
                    m.setTime(j.getString("time"));
                    mi.setTime(j.getString("time"));
                    m.setLogin(j.getString("login"));
                    // The list row takes this conversation's name and pic, not the sender's login
                    // and pic that the message itself stores.
                    mi.setLogin(name);
                    m.setMemo(j.getString("memo"));
                    mi.setMemo(j.getString("memo"));
                    m.setPic(j.getString("pic"));
                    mi.setPic(pic);
                    m.setIsuser(isuser);
                    mi.setIsuser(isuser);
                    m.setYourid(yourid);
                    db.insertMsg(m);
                    // Moves the last-mid key to this message, so the next poll asks only for
                    // messages after it.
                    Utils.saveString(mContext, uid + "+" + yourid + isuser, j.getString("mid"));
                    if (isuser.equals("0")) {
                        db.insertMsgListItem(mi, "1");
                    } else if (isuser.equals("1")) {
                        db.insertMsgListItem(mi, "1");
                    }
                    // A new adapter over a fresh database read replaces the old one, which keeps
                    // ml and the adapter in step. It also clears the text box and dismisses the
                    // dialog.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ml = db.getMsgaList(isuser, yourid);
                            ma = new MsglistAda(ml, mContext);
                            lv.setAdapter(ma);
                            ma.notifyDataSetChanged();
                            lv.setSelection(ml.size());
                            Loaddialog.dismiss();
                            et.setText("");
                        }
                    });
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Loaddialog.dismiss();
                        }
                    });
                } else {
                    // Turns a refused upload into an exception. The catch below wraps it again, so
                    // callers see one failure path for both refusals and bad JSON.
                    throw new IOException("post.php status " + jo.getString("status"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // the callers dismiss the dialog and show the failure
                throw new IOException(e);
            }
        }
        if (resEntity != null) {
            // Releases the response content, then shuts down this call's own client, since each
            // upload creates its own.
            resEntity.consumeContent();
        }
        httpclient.getConnectionManager().shutdown();
        return path;
    }

    /**
     * Sends the typed text form-encoded to post.php, with type "-1" and an empty attach. Runs on a
     * worker thread. On success it mirrors post's database and UI steps. A non-"1" status, a
     * non-200 reply or any exception ends in the failure toast, with the dialog dismissed.
     */
    private void Send() {
        String url;
        String strResult;
        JSONObject jb;
        String code;
        try {
            url = Utils.getString(mContext, "baseurl", "") + "post.php";
            HttpPost httpRequest = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String device = Utils.getUUID(mContext).substring(8, 24);
            params.add(new BasicNameValuePair("device", device));
            params.add(new BasicNameValuePair("school", Const.schoolid));
            params.add(new BasicNameValuePair("sign", MD5Calculator.calculateMD5("your-sign-salt" + device).substring(8, 24)));
            params.add(new BasicNameValuePair("attach", ""));
            params.add(new BasicNameValuePair("token", Utils.getString(mContext, "token", "")));
            params.add(new BasicNameValuePair("mbody", et.getText().toString()));
            params.add(new BasicNameValuePair("type", "-1"));
            params.add(new BasicNameValuePair("isuser", isuser));
            params.add(new BasicNameValuePair("id", yourid));
            params.add(new BasicNameValuePair("user", uid));
            // The logged query masks the token as *** but keeps the other fields.
            Log.d("youde", "send--url == "+url+"&device="+device+"&school="+Const.schoolid+"&sign="+MD5Calculator.calculateMD5("your-sign-salt" + device).substring(8, 24)+
                    "&attach=&token=***&mbody="+et.getText().toString()+"&type=-1&isuser="+isuser+"&id="+yourid+"&user="+uid);
            httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                strResult = EntityUtils.toString(httpResponse.getEntity());
                Log.d("post", strResult);
                jb = new JSONObject(strResult);
                code = jb.getString("status");
                Log.d("youde", "send--msg == "+jb.toString());
                if (code.equals("1")) {
                    JSONObject j = jb.getJSONObject("msg");
                    Log.d("cccc send", j.toString());
                    Msg m = new Msg();
                    MsgListItem mi = new MsgListItem();
                    m.setMid(j.getString("mid"));
                    mi.setId(yourid);
                    m.setUid(j.getString("uid"));
                    m.setMbody(j.getString("mbody"));
                    // For text, the list row previews the message body itself.
                    mi.setMbody(j.getString("mbody"));
                    m.setAttach(j.getString("attach"));
                    mi.setAttach(j.getString("attach"));
                    m.setSmall(j.getString("small"));
                    mi.setSmall(j.getString("small"));
                    m.setType(j.getString("type"));
                    mi.setType(j.getString("type"));
                    m.setTime(j.getString("time"));
                    mi.setTime(j.getString("time"));
                    m.setLogin(j.getString("login"));
                    mi.setLogin(name);
                    m.setMemo(j.getString("memo"));
                    mi.setMemo(j.getString("memo"));
                    m.setPic(j.getString("pic"));
                    mi.setPic(pic);
                    m.setIsuser(isuser);
                    mi.setIsuser(isuser);
                    m.setYourid(yourid);
                    db.insertMsg(m);
                    // Same last-mid key as post and getMsg, so a sent message is not fetched again
                    // as new.
                    Utils.saveString(mContext, uid + "+" + yourid + isuser, j.getString("mid"));
                    if (isuser.equals("0")) {
                        db.insertMsgListItem(mi, "1");
                    } else if (isuser.equals("1")) {
                        db.insertMsgListItem(mi, "1");
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ml = db.getMsgaList(isuser, yourid);
                            ma = new MsglistAda(ml, mContext);
                            lv.setAdapter(ma);
                            ma.notifyDataSetChanged();
                            lv.setSelection(ml.size());
                            Loaddialog.dismiss();
                            et.setText("");
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Loaddialog.dismiss();
                            Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                // Sends a non-200 reply to the same catch, which shows the failure toast.
                throw new IOException("post.php HTTP " + httpResponse.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Loaddialog.dismiss();
                    Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back path clears the flag too, in the same way as the title-bar back
        // button.
        polling = false;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Also covers exits that skip both back paths, such as finish after a "del" group-info
        // result.
        polling = false;
        super.onDestroy();
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Case 0 shows the text box and hides the hold-to-record button. Case 1 does the reverse and
     * hides the keyboard. Any other value changes nothing.
     */
    private void initInput() {
        switch (inputtype) {
            case 0:
                btn_luyin.setBackgroundResource(R.drawable.ly);
                btn_sendluyin.setVisibility(View.GONE);
                et.setVisibility(View.VISIBLE);
                break;

            case 1:
                btn_luyin.setBackgroundResource(R.drawable.txt);
                btn_sendluyin.setVisibility(View.VISIBLE);
                et.setVisibility(View.GONE);
                Utils.hideKeyborad(this, mContext, et);
                break;
        }
    }

    /**
     * Runs on the polling thread. It requests up to 30 messages after the stored last mid and
     * stores each one. It moves the last-mid keys to the newest, updates the conversation-list row
     * and rebuilds the list on the UI thread. Every failure goes to the catch, which only logs.
     */
    private void getMsg() {
        String device = Utils.getUUID(mContext).substring(8, 24);
        String url = Utils.getString(mContext, "baseurl", "") + "message.php";
        url = url + "?device=" + device;
        url = url + "&school=" + Const.schoolid;
        // The first open of a conversation has no stored mid and sends an empty last.
        url = url + "&last=" + Utils.getString(mContext, uid + "+" + yourid + isuser, "");
        url = url + "&size=" + "30";
        url = url + "&isold=" + isold;
        url = url + "&isuser=" + isuser;
        url = url + "&id=" + yourid;
        url = url + "&user=" + uid;
        // The token travels in the query string, and the log line below replaces it with ***
        // before printing.
        url = url + "&token=" + Utils.getString(mContext, "token", "");
        url = url + "&sign=" + MD5Calculator.calculateMD5("your-sign-salt" + device).substring(8, 24);
        Log.d("youde", "getmsg =url= "+url.replace("&token=" + Utils.getString(mContext, "token", ""), "&token=***"));
        JSONObject jb = Utils.getJson(url);
        Log.d("schoollllll", jb + "");
        JSONArray ja;
        try {
            // Utils.getJson may give null, which is checked before status. Only status "1" is
            // treated as new data.
            if (jb != null && jb.getString("status").equals("1")) {
                ja = jb.getJSONArray("list");
                //ml is the shown adapter's list: it changes on the UI thread only, when it is reloaded from the DB below
                ArrayList<Msg> nl = new ArrayList<Msg>();
                // Each message is tagged with this conversation's isuser and yourid so
                // getMsgaList(isuser, yourid) finds it. If a field is missing, earlier messages
                // are already inserted but the last-mid keys below are not moved.
                for (int i = 0; i < ja.length(); i++) {
                    Msg m = new Msg();
                    JSONObject j = ja.getJSONObject(i);
                    m.setMid(j.getString("mid"));
                    m.setUid(j.getString("uid"));
                    m.setMbody(j.getString("mbody"));
                    m.setAttach(j.getString("attach"));
                    m.setSmall(j.getString("small"));
                    m.setType(j.getString("type"));
                    m.setTime(j.getString("time"));
                    m.setLogin(j.getString("login"));
                    m.setMemo(j.getString("memo"));
                    m.setPic(j.getString("pic"));
                    m.setIsuser(isuser);
                    m.setYourid(yourid);
                    db.insertMsg(m);
                    nl.add(m);
                }
                Log.d("ccccccc get", ja.toString());
                // An empty list makes nl.get(-1) throw, which the catch below handles, so an empty
                // reply changes nothing. The last element is taken as the newest, and its mid goes
                // to both keys.
                Utils.saveString(mContext, "cid+" + yourid, nl.get(nl.size() - 1).getMid());
                Utils.saveString(mContext, uid + "+" + yourid + isuser, nl.get(nl.size() - 1).getMid());
                db.insertMsgList(nl);
                Msg sm = nl.get(nl.size() - 1);
                MsgListItem smi = new MsgListItem();
                smi.setAttach(sm.getAttach());
                // count and newnum are written as "0" for this conversation's row because it is
                // the one on screen.
                smi.setCount("0");
                smi.setId(yourid);
                smi.setIsuser(isuser);
                smi.setLogin(name);
                smi.setMbody(sm.getMbody());
                smi.setMemo(sm.getMemo());
                smi.setNewnum("0");
                smi.setPic(pic);
                smi.setSmall(sm.getSmall());
                smi.setTime(sm.getTime());
                smi.setType(sm.getType());
                if (isuser.equals("0")) {
                    db.insertMsgListItem(smi, "1");
                } else if (isuser.equals("1")) {
                    db.insertMsgListItem(smi, "1");
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The same rebuild as after a send. It also dismisses Loaddialog, so a
                        // poll that finishes during an upload hides that dialog early.
                        ml = db.getMsgaList(isuser, yourid);
                        ma = new MsglistAda(ml, mContext);
                        lv.setAdapter(ma);
                        ma.notifyDataSetChanged();
                        lv.setSelection(ml.size());
                        Loaddialog.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            // An empty list or a bad reply only logs "no new". The loop keeps polling at the same
            // interval.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("school", "conversiton no new ");
                }
            });
        }
    }

    /**
     * Stops the recorder on the UI thread before the upload starts, so the fixed audio file is
     * complete. Then it posts it with type "1". Success gives a toast on top of the refresh post
     * already did, and any exception gives a failure toast.
     */
    private void completRecord() {
        mRecord.stopRecordAndFile();
        Loaddialog.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    String url = Utils.getString(mContext, "baseurl", "") + "post.php";
                    String fileBasePath = Const.CATCH_DIRECTORY;
                    String pathToOurFile = fileBasePath +  "FinalAudio.amr" ;
                    Log.d("post", pathToOurFile);
                    post(pathToOurFile, url, "1");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Loaddialog.dismiss();
                            Toast.makeText(mContext, "成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Loaddialog.dismiss();
                            Toast.makeText(mContext, "失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }
    /**
     * Decodes the file at srcPath subsampled so that its longer side fits a 480 wide by 800 high
     * box. Examples: 3000x4000 gives be = 5, about 600x800; 4000x3000 gives be = (int) 8.33 = 8,
     * about 500x375; a square image decodes at full size.
     */
    private Bitmap getimage(String srcPath) {
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        newOpts.inJustDecodeBounds = true;//只读边,不读内容
        // This bounds-only decode returns null and only fills outWidth and outHeight, so the file
        // is read twice.
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 800f;//这里设置高度为800f
        float ww = 480f;//这里设置宽度为480f
        int be = 1;
        if (w > h && w > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (newOpts.outWidth / ww);
        } else if (w < h && h > hh) {//如果高度高的话根据高度固定大小缩放
            be = (int) (newOpts.outHeight / hh);
        }
        if (be <= 0)
            be = 1;
        newOpts.inSampleSize = be;//设置缩放比例
        bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
        return bitmap;//压缩好比例大小后再进行质量压缩
    }

}
