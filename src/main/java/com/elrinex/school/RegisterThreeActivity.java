/*
 * Collects a nickname and a real name, then asks the server's checkloginname.php on a worker
 * thread whether the nickname is free. If it is, everything is forwarded to RegisterFourActivity.
 * Earlier answers arrive as intent extras and are passed on. The worker thread reports back
 * through handler with message codes, so toasts and navigation happen on the main thread.
 */
package com.elrinex.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterThreeActivity extends Activity implements OnClickListener {
    private String role;
    private String province;
    private String mobilePhone;
    private String email;
    private String midSchool;
    private String nick;
    private String name;
    private String city;
    private Button okBn;
    private ImageButton mIBack;
    private EditText registerNick;
    private EditText registerName;
    /**
     * Created on the main thread along with the activity, so handleMessage runs there. Codes: 0
     * means the nickname is free, 1 a network or unexpected reply, 11 a taken nickname, and 22 a
     * failed check.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(RegisterThreeActivity.this, "昵称可以使用",
                            Toast.LENGTH_SHORT).show();
                    // onClick stored nick and name in fields before the check began, so they are
                    // available here. The "mibile_phone" and "real_name" keys must match what
                    // RegisterFourActivity reads.
                    Intent i = new Intent(RegisterThreeActivity.this,
                            RegisterFourActivity.class);
                    i.putExtra("role", role);
                    i.putExtra("province", province);
                    i.putExtra("city", city);
                    i.putExtra("mibile_phone", mobilePhone);
                    i.putExtra("email", email);
                    i.putExtra("mid_school", midSchool);
                    i.putExtra("nick", nick);
                    i.putExtra("real_name", name);
                    startActivity(i);
                    // Since this screen finishes, RegisterFourActivity's back action has to
                    // recreate it from the extras it passes back.
                    finish();
                    break;
                case 1:
                    Toast.makeText(RegisterThreeActivity.this, "请检查网络",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    Toast.makeText(RegisterThreeActivity.this, "昵称重复",
                            Toast.LENGTH_SHORT).show();
                    break;  
                case 22:
                    Toast.makeText(RegisterThreeActivity.this, "校验错误",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    /**
     * 这个界面的主要作用：获取nick,realname ,可以从服务器判断输入的nick是否重复，获取城市和身份的信息
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_three);
        Intent intent = getIntent();
        province = intent.getStringExtra("province");
        role = intent.getStringExtra("role");
        email = intent.getStringExtra("email");
        // Nickname and real name are not read from extras, so returning from RegisterFourActivity
        // shows both text fields empty.
        mobilePhone = intent.getStringExtra("mibile_phone");
        midSchool = intent.getStringExtra("mid_school");
        city = intent.getStringExtra("city");
        registerNick = (EditText) findViewById(R.id.et_regist_nike);
        registerName = (EditText) findViewById(R.id.et_name);
        mIBack = (ImageButton) findViewById(R.id.regist_one_back);
        mIBack.setOnClickListener(this);
        okBn = (Button) findViewById(R.id.btn_regist_3ok);
        okBn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.regist_one_back:
                Intent intent = new Intent(this, RegisterTwoActivity.class);
                // Goes back to RegisterTwoActivity carrying every extra received, so the values
                // collected so far travel with it.
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
                break;
            case R.id.btn_regist_3ok:
                nick = registerNick.getText().toString();
                // Whitespace-only input is rejected, but the untrimmed text is what gets checked
                // and forwarded.
                if (!(nick == null || nick.trim().length() == 0)) {
                    name = registerName.getText().toString();
                    if (!(name == null || name.trim().length() == 0)) {
                        // This only starts the check; navigation happens later, when handler
                        // receives message 0.
                        isRepeat(nick);
                        break;
                    } else {
                        Toast.makeText(this, "名字不能为空", Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }

        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, RegisterTwoActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    public String getURL(String nickName) {
        // Uses characters 8 to 23 of the device ID, so the ID must be at least 24 characters long
        // or substring throws.
        String device = Utils.getUUID(this).substring(8,24);
        String url = Utils.getString(this, "baseurl", "") + "checkloginname.php";
        url += "?device=" + device;
        url += "&school=" + Const.schoolid;
        // The sign is the fixed prefix plus the device string, hashed and cut to 16 characters,
        // giving the same value RegisterFourActivity sends.
        url += "&sign=" + MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER" + device).substring(8, 24);
        // Only the nickname is escaped with Utils.encodeParam; device, school and sign are
        // appended unchanged.
        url += "&login=" + Utils.encodeParam(nickName);
        return url;
    }
    /**
     * 连接后台验证nick是否重复,注意这里涉及到联网得另起线程。
     */
    public void isRepeat(final String nickName) {
        new Thread() {
            @Override
            public void run() {
                String url = getURL(nickName);
                // A null result is treated as a network error and sends message 1.
                JSONObject jo = Utils.getJson(url);
                if (jo == null) {
                    handler.sendEmptyMessage(1);
                } else {
                    try {
                        String status = jo.getString("status");
                        // Status "1" means the nickname is free, "-1" taken, and "0" a failed
                        // check; any other value, or a missing field, is reported as message 1.
                        if (status.equals("1")) {
                            handler.sendEmptyMessage(0);
                        }
                        else if(status.equals("-1")){
                            handler.sendEmptyMessage(11);
                        }else if(status.equals("0")){
                            handler.sendEmptyMessage(22);
                        }else{
                            handler.sendEmptyMessage(1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(1);
                    }
                }
            }

        }.start();
    }
}
