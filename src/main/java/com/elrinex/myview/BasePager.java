/*
 * Base for the pages held by the school detail screen. Subclasses build their page in initView.
 * Clicks, content switches and teardown do nothing unless a subclass overrides them.
 */
package com.elrinex.myview;

import android.content.Context;
import android.view.View;

public abstract class BasePager implements View.OnClickListener {
	public Context context;
	public boolean hasSuccessData=false;
	
	protected View pagerView;
	private String title;
	
	protected BasePager(Context context){
		this.context=context;
	}
	
	public void onStart(){
		// The view is built only on the first call, and getView returns null until onStart has
		// run.
		if (pagerView==null) {
			pagerView=initView();
		}
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public View getView(){
		return pagerView;
	}
	public void switchContent(int param){
		
	}
	
	public void onDestroy(){
		
	}

	protected abstract View initView();
	public abstract void initData();

	@Override
	public void onClick(View v) {
		
	}
	
}
