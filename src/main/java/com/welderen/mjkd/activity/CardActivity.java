/*
 * Binds the card's views in onCreateView, then fills them from the ContactModel in the starting
 * intent. The icon is loaded through mCache, and the text fields are copied as they are. The
 * activity handles its own clicks, and bt_back calls finish().
 */
package com.welderen.mjkd.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderen.mjkd.model.ContactModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

/**
 * A contact's business card. The starting intent carries a ContactModel under "MODEL".
 */
public class CardActivity extends MjkdActivity {

	private ImageButton bt_back;	//返回按钮
	private ImageView iv_user_icon;
	private TextView tv_name;
	private TextView tv_company;
	private TextView tv_job;
	private TextView tv_phone;

	private ContactModel model;

	@Override
	protected int setLayoutResID() {
		return R.layout.card_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		iv_user_icon = (ImageView) findViewById(R.id.iv_user_icon);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_company = (TextView) findViewById(R.id.tv_company);
		tv_job = (TextView) findViewById(R.id.tv_job);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		bt_back.setOnClickListener(this);

		// getSerializableExtra returns null when "MODEL" is missing, and the reads below then
		// throw, so every caller must supply it.
		model = (ContactModel) getIntent().getSerializableExtra("MODEL");

		// A null icon (none set) shows the default picture.
		mCache.displayImage(iv_user_icon, model.icon, R.drawable.default_user_icon);
		// TextView shows a null field as empty text.
		tv_name.setText(model.name);
		tv_company.setText(model.company);
		tv_job.setText(model.job);
		tv_phone.setText(model.phone);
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
