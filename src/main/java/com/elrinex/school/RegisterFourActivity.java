/*
 * Final registration step: it collects and confirms a password, then posts it in hashed form to
 * the server's register.php, along with the profile fields carried in the intent extras. The
 * request runs on a worker thread, which reports progress and outcome to handleMessage through
 * handler as message codes, so the progress dialog and toasts are driven from the main thread.
 * When the server returns a success status, the user id, token and profile are written to
 * preferences and the activity finishes. Back navigation reopens RegisterThreeActivity with the
 * same extras.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.fragment.MyFragment;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterFourActivity extends Activity implements
        OnClickListener, Callback {
    private EditText passWord1;
    private EditText passWord2;
    private Button mOk4;
    private String role;
    private String province;
    private String city;
    /**
     * Filled from the "mibile_phone" extra; the key must be spelled exactly as
     * RegisterThreeActivity puts it.
     */
    private String mibilePhone;
    private String email;
    private String midSchool;
    private String nick;
    private String realName;
    private ImageButton mIBack;
    private ProgressDialog Loaddialog;
    /**
     * Created in onCreate on the main thread, so messages sent from the register thread are
     * handled there by handleMessage.
     */
    private Handler handler;
    /**
     * 本界面的作用：获取密码，该界面有一些参数是通过intent获取到的比如：
     * role,province,city,mibile_phone,email, mid_school,
     * nick,real_name
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_four);
        Intent intent = getIntent();
        // Passing this as the Callback routes every message to handleMessage; the handler must
        // exist before register can run.
        handler = new Handler(this);
        Loaddialog = new ProgressDialog(this);
        Loaddialog.setMessage("加载中...");
        // Because the dialog cannot be cancelled, it stays up until a handler message or the
        // exception path dismisses it.
        Loaddialog.setCancelable(false);
        Loaddialog.setCanceledOnTouchOutside(false);
        // None of these extras is checked here, so a missing one stays null and register sends
        // whatever the field holds.
        role = intent.getStringExtra("role");
        province = intent.getStringExtra("province");
        city = intent.getStringExtra("city");
        mibilePhone = intent.getStringExtra("mibile_phone");
        email = intent.getStringExtra("email");
        midSchool = intent.getStringExtra("mid_school");
        nick = intent.getStringExtra("nick");
        realName = intent.getStringExtra("real_name");

        passWord1 = (EditText) findViewById(R.id.et_regist_password1);
        passWord2 = (EditText) findViewById(R.id.et_regist_password2);
        mIBack = (ImageButton) findViewById(R.id.regist_4_back);
        mIBack.setOnClickListener(this);
        mOk4 = (Button) findViewById(R.id.btn_regist_4ok);
        mOk4.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_regist_4ok:
                String passStr1 = passWord1.getText().toString();
                // Whitespace-only input counts as empty, but the untrimmed text is what gets
                // compared and sent, so "ab " and "ab" do not match.
                if (!(passStr1 == null || passStr1.trim().length() == 0)) {
                    String passStr2 = passWord2.getText().toString();
                    if (!(passStr2 == null || passStr2.trim().length() == 0)) {

                        // The request is only made when both entries are identical character for
                        // character.
                        if (passStr1.equals(passStr2)) {
                            register(passStr1);
                        } else {
                            Toast.makeText(this, "两次输入的密码不匹配", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    } else {
                        Toast.makeText(this, "请再次输入密码", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.regist_4_back:
                Intent intent = new Intent(this, RegisterThreeActivity.class);
                // Copying all extras back lets RegisterThreeActivity restore province, role,
                // email, phone, school and city, which its onCreate reads from them.
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }

    }

    /**
     * 把密码加密后，连同所有的注册信息(昵称，真实姓名，邮箱，省份，城市，
     * 所在中学，身份)一起传送给服务器，在服务器进行注册
     */
    public void register(final String password) {
        new Thread() {
            @Override
            public void run() {
            	// Message 0 shows the progress dialog on the main thread before the request is
            	// built.
            	handler.sendEmptyMessage(0);
                // The base comes from the "baseurl" preference, so with the empty default the
                // target is just "register.php".
                String url = Utils.getString(getBaseContext(), "baseurl", "")
						+ "register.php";
                try {
                    // The POST target is fixed here. The later url appends only build the string
                    // printed after execution; they change neither where the request goes nor what
                    // it carries.
                    HttpPost httpRequest = new HttpPost(url);
                    // POST的参数
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // Keeps characters 8 to 23 of the device ID, 16 in all. An ID shorter than 24
                    // characters throws, and the catch block then shows the network error toast.
                    String device = Utils.getUUID(getBaseContext()).substring(8,24);
                    url += "&device=" + device;
                    params.add(new BasicNameValuePair("device", device));
                    params.add(new BasicNameValuePair("school", Const.schoolid));
                    url += "&school=" + Const.schoolid;
                    // The sign depends only on the fixed prefix and the device string, hashed and
                    // cut to the same 16-character slice, so one device always sends the same
                    // sign.
                    params.add(new BasicNameValuePair("sign",
                                    MD5Calculator.calculateMD5(
                                            "SIGN_SALT_PLACEHOLDER" + device).substring(8, 24)));
                    url += "&sign="+ MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER" + device).substring(8,24);
                    params.add(new BasicNameValuePair("mobile", mibilePhone));
                    url += "&mobile=" + mibilePhone;
                    // Only a derived value is sent: Const.pswsecret is prefixed to the password,
                    // the digest is taken, and characters 8 to 23 are kept. The same value is
                    // saved as "psw" on success.
                    params.add(new BasicNameValuePair("password",
                            MD5Calculator.calculateMD5(Const.pswsecret + password)
                                    .substring(8, 24)));
                    // 日志中不输出密码
                    url += "&password=******";
                    params.add(new BasicNameValuePair("province", province));
                    url += "&province=" + province;
                    params.add(new BasicNameValuePair("city", city));
                    url += "&city="+city;
                    params.add(new BasicNameValuePair("login", nick));
                    url += "&login="+nick;
                    params.add(new BasicNameValuePair("middle", midSchool));
                    url += "&middle=" + midSchool;
                    params.add(new BasicNameValuePair("name", realName));
                    url += "&name="+realName;
                    params.add(new BasicNameValuePair("email", email));
                    url += "&email=" + email;
                    params.add(new BasicNameValuePair("type", role));
                    url += "&type=" + role;
                    // ip, lat and lng are always sent as empty strings.
                    params.add(new BasicNameValuePair("ip", ""));
                    params.add(new BasicNameValuePair("lat", ""));
                    params.add(new BasicNameValuePair("lng", ""));

                    // The form is URL-encoded as UTF-8, so nickname, name and school text need no
                    // manual escaping here.
                    httpRequest.setEntity(new UrlEncodedFormEntity(params,
                            HTTP.UTF_8));
                    HttpResponse httpResponse = new DefaultHttpClient()
                            .execute(httpRequest);
                    System.out.println("url === "+url);
                    // The body is read only on HTTP 200; any other status sends message 3.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String strResult = EntityUtils.toString(httpResponse
                                .getEntity());
                        // A body that is not JSON, or one that has no "status" field, throws and
                        // ends in the catch block.
                        JSONObject jb = new JSONObject(strResult);
                        String code = jb.getString("status");// 读的服务器的值
                        // Server status maps to messages: "-1" to 5 (failed), "0" to 7 (already
                        // registered), "1" to the success path, and anything else to 3.
                        if (code.equals("-1")) {
                            handler.sendEmptyMessage(5);
                        } else if (code.equals("0")) {
                            handler.sendEmptyMessage(7);
                        } else if (code.equals("1")) {
                            // The database is opened and changeUser is called both before and
                            // after the preference writes, and only on status 1.
                            DBManage db = DBManage.getInstance(getBaseContext());
                            db.open();
                            db.changeUser();
                            Utils.saveString(getBaseContext(), "psw", MD5Calculator.calculateMD5(Const.pswsecret + password).substring(8, 24));
                            Utils.saveString(getBaseContext(), "tel", mibilePhone);
                            Utils.saveString(getBaseContext(), "admin","0");
                            // userid and token come from top-level response fields. If a field is
                            // missing, getString throws and the remaining saves are skipped, while
                            // the earlier ones stay written.
                            Utils.saveString(getBaseContext(), "userid",jb.getString("user"));
                            Utils.saveString(getBaseContext(), "token",jb.getString("token"));
                            String userinfo = jb.getString("userinfo");
                            final JSONObject jb2 = new JSONObject(userinfo);
                            // Profile entries are keyed by user id plus a suffix; for example,
                            // user "42" stores its picture under "42headericon". "userinfo" is a
                            // JSON string that is parsed again into jb2.
                            Utils.saveString(getBaseContext(),jb.getString("user") + "headericon", jb2.getString("pic"));
                            Utils.saveString(getBaseContext(),jb.getString("user") + "userusign", jb2.getString("usign"));
                            Utils.saveString(getBaseContext(),jb.getString("user") + "userlogin", jb2.getString("login"));
                            Utils.saveString(getBaseContext(),jb.getString("user") + "usermobile", jb2.getString("mobile"));
                            Utils.saveString(getBaseContext(),jb.getString("user") + "username", jb2.getString("name"));
                            Utils.saveString(getBaseContext(),jb.getString("user") + "useremail", jb2.getString("email"));
                            Utils.saveString(getBaseContext(),jb.getString("user") + "userweixin", jb2.getString("im"));
                            Utils.saveString(getBaseContext(),jb.getString("user") + "usersex", jb2.getString("sex"));
                            Utils.saveString(getBaseContext(),jb.getString("user") + "usermschool", jb2.getString("mschool"));
                            Utils.saveString(getBaseContext(),jb.getString("user") + "userprovince", jb2.getString("province"));
                            Utils.saveString(getBaseContext(),jb.getString("user") + "usercity", jb2.getString("city"));
                            db.changeUser();
                            // Waits two seconds on the worker thread, with the dialog still
                            // showing, before message 6 closes the screen.
                            sleep(2000);
                            handler.sendEmptyMessage(6);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The catch block runs on the worker thread, so dismissing the dialog and
                    // showing the toast are posted to the main thread through handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Loaddialog.dismiss();
                            Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        }.start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every listed code except 0 dismisses the dialog. Returning true marks the message as
        // handled, whatever its code.
        switch (msg.what) {
            case 0:
                Loaddialog.show();
                break;
        case 1:
                Loaddialog.dismiss();
                break;
            case 2:
                Loaddialog.dismiss();
                Toast.makeText(getBaseContext(), "号码已经注册", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Loaddialog.dismiss();
                Toast.makeText(getBaseContext(), "网络异常", Toast.LENGTH_SHORT).show();
                break;
            case 5:
                Loaddialog.dismiss();
                Toast.makeText(getBaseContext(), "注册失败", Toast.LENGTH_SHORT)
                        .show();
                // A failed registration resets the "registstep" preference to "1".
                Utils.saveString(getBaseContext(), "registstep", "1");
                break;
            case 6:
            	// Success clears the static counter MyFragment.newstrmsgnum before the dialog
            	// closes and the activity finishes.
            	MyFragment.newstrmsgnum=0;
                Loaddialog.dismiss();
                Toast.makeText(getBaseContext(), "注册成功", Toast.LENGTH_SHORT).show();
                finish();
                break;
            case 7:
                Loaddialog.dismiss();
                Toast.makeText(getBaseContext(), "重复注册", Toast.LENGTH_SHORT)
                        .show();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes to RegisterThreeActivity instead of just closing, because that screen finished
        // itself when it moved forward to this one.
        Intent intent = new Intent(this, RegisterThreeActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();

    }
}
