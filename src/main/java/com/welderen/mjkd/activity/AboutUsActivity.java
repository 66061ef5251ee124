/*
 * Shows the about screen, with a back button, two buttons that open the dialer, and a manual
 * update check through UmengUpdateAgent. Every button routes to the activity's own onClick, which
 * switches on the view id.
 */
package com.welderen.mjkd.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.yhh.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class AboutUsActivity extends MjkdActivity {

	private ImageButton bt_back;
	private Button bt_technical_service_call;
	private Button bt_technical_support;
	private Button bt_check_update;

	@Override
	protected int setLayoutResID() {
		return R.layout.about_us_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_technical_support = (Button) findViewById(R.id.bt_technical_support);
		bt_technical_service_call = (Button) findViewById(R.id.bt_technical_service_call);
		bt_check_update = (Button) findViewById(R.id.bt_check_update);

		bt_back.setOnClickListener(this);
		bt_technical_support.setOnClickListener(this);
		bt_technical_service_call.setOnClickListener(this);
		bt_check_update.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_check_update:
			// The update check is started first and the listener is registered right after, so the
			// result reaches the listener registered here.
			UmengUpdateAgent.forceUpdate(context);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					// Status 0 opens the SDK's update dialog and 1 to 3 show a toast. Any other
					// status does nothing.
					switch (updateStatus) {
					case 0: // has update
						UmengUpdateAgent.showUpdateDialog(context, updateInfo);
						break;
					case 1: // has no update
						Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT)
								.show();
						break;
					case 2: // none wifi
						Toast.makeText(context, "没有wifi连接， 只在wifi下更新",
								Toast.LENGTH_SHORT).show();
						break;
					case 3: // time out
						Toast.makeText(context, "请求超时", Toast.LENGTH_SHORT)
								.show();
						break;
					}
				}
			});
			break;
		case R.id.bt_technical_service_call:
			// ACTION_DIAL only opens the dialer with the number filled in, so no call permission
			// is needed and the user still has to press call.
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + "4000000000"));
			startActivity(intent);
			break;
		case R.id.bt_technical_support:
			Intent intent1 = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + "13000000000"));
			startActivity(intent1);
			break;
		default:
			break;
		}
	}
}
