/*
 * Displays a lesson's details from the LesstenIntoModel passed as the MODEL extra, and offers a
 * button that opens the phone dialer with a fixed number.
 */
package com.welderen.mjkd.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welderen.mjkd.model.LesstenIntoModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

public class LesstenIntroActivity extends MjkdActivity {

	private ImageButton bt_back;
	private Button bt_lessten_call;
	private TextView tv_lessten_intro;
	private TextView tv_lessten_name;
	private TextView tv_lessten_price;
	private TextView tv_lessten_target;
	private TextView tv_lessten_time;

	private LesstenIntoModel model;

	@Override
	protected int setLayoutResID() {
		return R.layout.lessten_intro_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_lessten_call = (Button) findViewById(R.id.bt_lessten_call);
		tv_lessten_intro = (TextView) findViewById(R.id.tv_lessten_intro);
		tv_lessten_name = (TextView) findViewById(R.id.tv_lessten_name);
		tv_lessten_price = (TextView) findViewById(R.id.tv_lessten_price);
		tv_lessten_target = (TextView) findViewById(R.id.tv_lessten_target);
		tv_lessten_time = (TextView) findViewById(R.id.tv_lessten_time);

		bt_back.setOnClickListener(this);
		bt_lessten_call.setOnClickListener(this);

		// The model is read once in onCreateView; the text views below are filled from it and are
		// not refreshed later.
		model = (LesstenIntoModel) getIntent().getSerializableExtra("MODEL");
		// An empty description shows a placeholder text; otherwise the description is placed under
		// a heading line and a blank line.
		if (model.content.equals("")) {
			tv_lessten_intro.setText("暂无课程介绍");
		} else {
			tv_lessten_intro.setText("课程介绍：\n\n" + model.content);
		}
		// Price, duration and target are shown as labelled lines, while the title goes into the
		// name view with no label.
		tv_lessten_price.setText("课程价格:  " + model.price);
		tv_lessten_time.setText("课程课时:  " + model.duration);
		tv_lessten_target.setText("授课对象:  " + model.target);
		tv_lessten_name.setText(model.title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;

		case R.id.bt_lessten_call:
			// ACTION_DIAL only opens the dialer with the number filled in and leaves placing the
			// call to the user, so no call permission is needed here.
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:400-555-0100"));
			startActivity(intent);
			break;
		}
	}

}
