/*
 * Shows the picture named by the "url" extra in a full-screen window with no title, loaded through
 * FinalBitmap, and closes when the picture is tapped.
 */
package com.elrinex.school;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.king.school.R;

import net.tsz.afinal.FinalBitmap;

/**
 * Shows the picture at the "url" extra full screen. A tap closes it.
 */
public class ImageActivity extends Activity {
	private ImageView iv;
	private FinalBitmap fb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features and flags are set before setContentView, which requestWindowFeature
		// requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		fb = FinalBitmap.create(this);
		iv = (ImageView) findViewById(R.id.image);
		fb.display(iv, getIntent().getStringExtra("url"));
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
