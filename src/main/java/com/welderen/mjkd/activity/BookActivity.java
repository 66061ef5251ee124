/*
 * Gets its layout from setLayoutResID and binds its views in onCreateView, both hooks of
 * MjkdActivity. The activity is its own click listener, and bt_back calls finish().
 */
package com.welderen.mjkd.activity;

import android.view.View;
import android.widget.ImageButton;

import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

/**
 * The teacher's booking page: a picture (temp_book) and a back button.
 */
public class BookActivity extends MjkdActivity {

	private ImageButton bt_back;	//返回按钮

	@Override
	protected int setLayoutResID() {
		return R.layout.book_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		default:
			break;
		}
	}
}
