/*
 * Shows the membership intro layout that other screens open for level "0" users, with a toast on
 * creation saying ordinary members cannot do the action. The back button finishes it.
 */
package com.welderen.mjkd.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

public class MemberIntroActivity extends MjkdActivity {
	private ImageButton bt_back; // 返回按钮
	@Override
	protected int setLayoutResID() {
		return R.layout.member_intro_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
		Toast.makeText(context, "普通会员不能进行此操作，请提升会员等级", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		}
	}
}
