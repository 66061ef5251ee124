/*
 * Shows one notice received as a NoticeModel in the intent extra "MODEL": its title, its content
 * and its picture, loaded through mCache with a default drawable. The image height is fitted to
 * the screen width before the picture loads. The back button finishes; image clicks reach onClick
 * but fall to the default branch.
 */
package com.welderen.mjkd.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welderen.frame.utils.DemenUtil;
import com.welderen.mjkd.model.NoticeModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;

public class NoticeActivity extends MjkdActivity{
	
	private NoticeModel model;
	
	private ImageButton bt_back;	//返回按钮
	
	private TextView tv_title;
	private TextView tv_content;
	private ImageView iv_image;
	
	@Override
	protected int setLayoutResID() {
		return R.layout.notice_activity;
	}

	@Override
	protected void onCreateView() {

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_content = (TextView) findViewById(R.id.tv_content);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(this);
		iv_image.setOnClickListener(this);
		
		// Sized before the image loads, so it is laid out at the final height.
		resetSize();
		
		model = (NoticeModel) getIntent().getSerializableExtra("MODEL");
		
		tv_title.setText(model.notice_title);
		tv_content.setText(model.notice_content);
		mCache.displayImage(iv_image, model.notice_pic, R.drawable.default_image);
		
	}
	
	/**
	 * 重设图片尺寸
	 */
	private void resetSize() {
		DemenUtil demenUtil = new DemenUtil(context);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iv_image.getLayoutParams();
		// Height is (screen width − 20dp) × 0.534; for example, 1080px with 20dp = 60px gives 1020
		// × 0.534 ≈ 544.7, which truncates to 544px.
		params.height = (int)((demenUtil.getWidthPx() - demenUtil.dipToPx(20)) * 0.534f);
		iv_image.setLayoutParams(params);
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
