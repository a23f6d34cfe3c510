/*
 * Lets the user pick a registration role. It starts RegisterTwoActivity with that role's code in
 * the "role" extra and closes itself, so this screen does not stay behind it. The stored "pattern"
 * preference is read once in onCreate and decides whether the teacher choice is offered.
 */
package com.elrinex.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.king.school.R;
import com.elrinex.util.Utils;

public class RegisterActivityOne extends Activity implements OnClickListener {
	private Intent intent;
	private Button mSocailBn;
	private Button mParentBn;
	private Button mTeacherBn;
	private Button mStudentBn;
	private ImageButton mRegistOneBack;
	private String flag;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because the framework rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_one);
        // The empty default keeps flag non-null, so the equals check in initView cannot throw when
        // the preference was never saved.
        flag=Utils.getString(this, "pattern", "");
        initView();
    }

    private void initView() {
        mParentBn = (Button) findViewById(R.id.regist_one_parent);
        mParentBn.setOnClickListener(this);
        mTeacherBn = (Button) findViewById(R.id.regist_one_teacher);
        mTeacherBn.setOnClickListener(this);
        // Only the exact value "1" hides the teacher button; any other value, including the empty
        // default, shows it.
        if(flag.equals("1")){
        	mTeacherBn.setVisibility(View.GONE);
        }else{
        	mTeacherBn.setVisibility(View.VISIBLE);
        }
        mStudentBn = (Button) findViewById(R.id.regist_one_student);
        mStudentBn.setOnClickListener(this);
        mSocailBn = (Button) findViewById(R.id.regist_one_socialpop);
        mSocailBn.setOnClickListener(this);
        mRegistOneBack = (ImageButton) findViewById(R.id.regist_one_back);
        mRegistOneBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A fresh intent is built on every click, even for the back button, where it is never
        // started.
        intent = new Intent(this,RegisterTwoActivity.class);
        switch (v.getId()) {
            case R.id.regist_one_teacher:
                // Role codes passed on are student "1", parent "2", teacher "3" and social "4";
                // this extra is the only one sent forward.
                intent.putExtra("role", "3");
                startActivity(intent);
                finish();
                break;
            case R.id.regist_one_parent:
                intent.putExtra("role", "2");
                startActivity(intent);
                finish();
                break;
            case R.id.regist_one_student:
                intent.putExtra("role", "1");
                startActivity(intent);
                finish();
                break;
            case R.id.regist_one_socialpop:
                intent.putExtra("role", "4");
                startActivity(intent);
                finish();
                break;
            case R.id.regist_one_back:
                finish();
                break;
            default:
                break;
        }
    }
    @Override
    public void onBackPressed() {
       finish();
    }
}
