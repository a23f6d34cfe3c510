/*
 * Base for screens hosted in MainActivity2. onCreateView inflates the subclass's setLayout()
 * resource into the shared view field. onActivityCreated then calls initView,
 * setTitleAndBottomContent, handleMsg with the fragment arguments, and initData, in that order, so
 * subclasses can rely on views existing before data loads.
 */
package com.elrinex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrinex.school.MainActivity2;

public abstract class BaseFragment extends Fragment {

	/**
	 * Static, so every subclass instance shares one reference, overwritten each time any of them
	 * reaches onActivityCreated.
	 */
	public static MainActivity2 mainActivity;
	protected View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view=inflater.inflate(setLayout(), container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity=(MainActivity2) getActivity();
		initView(savedInstanceState);
		setTitleAndBottomContent();
		handleMsg(getArguments());
		initData();
	}
	
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public abstract void initData();

	public abstract void handleMsg(Bundle arguments);

	/**
	 * 设置 头部分和底部内容
	 */
	public abstract void setTitleAndBottomContent();

	public abstract void initView(Bundle savedInstanceState);

	public abstract int setLayout();

	@Deprecated
	public void onSwitch(){}
	
	public void onBeSwitched(){};

}
