/*
 * Shows a pull-to-refresh list of clubs under a header that holds a banner image and the current
 * user's icon and name. It opens a club's posts only after confirming that the user is a member.
 * Server answers are kept per club id in mClubMap, so a club is asked about again only until an
 * answer with ret 1 arrives. isRequest and the shared model field allow one membership check at a
 * time. The header buttons open the user's card, and the contacts button opens ContactActivity.
 */
package com.welderen.mjkd.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.mjkd.adapter.ClubAdapter;
import com.welderen.mjkd.data.CacheData;
import com.welderen.mjkd.data.UserData;
import com.welderen.mjkd.model.ClubModel;
import com.welderen.mjkd.param.CheckClubUserParam;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.PullRefreshListView;
import com.welderen.yhh.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClubActivity extends MjkdActivity implements
		AdapterView.OnItemClickListener {
	private ClubModel model;
	private ProgressDialog mProgressDialog;

	private ImageButton bt_back;
	private ImageButton bt_contacts;
	private Button bt_user;
	private ImageView iv_user_icon;
	private ImageView iv_image;
	private PullRefreshListView lv_club;

	private ClubAdapter mClubAdapter;

	@Override
	protected int setLayoutResID() {
		return R.layout.club_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_contacts = (ImageButton) findViewById(R.id.bt_contacts);
		lv_club = (PullRefreshListView) findViewById(R.id.lv_club);

		bt_back.setOnClickListener(this);
		bt_contacts.setOnClickListener(this);

		// Created before any tap can reach checkMyClub; it lives only as long as this activity, so
		// membership is asked again whenever the screen is created anew.
		mClubMap = new HashMap<String, Boolean>();
		// The header is added before setAdapter, an order that older ListView versions require for
		// header views.
		setListHeader();
		mClubAdapter = new ClubAdapter(context, lv_club);
		lv_club.setAdapter(mClubAdapter);
		lv_club.setOnItemClickListener(this);
		lv_club.setOnActionListener(new PullRefreshListView.OnActionListener() {

			@Override
			public void refreshAction() {
				mClubAdapter.refresh();
			}

			@Override
			public void loadMoreAction() {
			}
		});
		lv_club.startRefresh();

		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage("请稍候，正在检查权限...");
	}

	private void setListHeader() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater
				.inflate(R.layout.list_header_of_club_activity, null);
		iv_image = (ImageView) view.findViewById(R.id.iv_image);
		iv_user_icon = (ImageView) view.findViewById(R.id.iv_user_icon);
		bt_user = (Button) view.findViewById(R.id.bt_user);
		iv_user_icon.setOnClickListener(this);
		bt_user.setOnClickListener(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams layLp = (RelativeLayout.LayoutParams) iv_image
				.getLayoutParams();
		// The banner height follows the screen width at a ratio of 0.534, truncated by the cast: a
		// screen 1080 px wide gives 1080 * 0.534 = 576.72, so 576 px.
		layLp.height = (int) (dm.widthPixels * 0.534f);
		iv_image.setLayoutParams(layLp);
		lv_club.addHeaderView(view);
	}

	@Override
	protected void onResume() {
		iv_user_icon.setTag(null);
		// Runs on every return to this screen, so the header shows whatever icon and name UserData
		// holds now, with the default icon as the placeholder.
		UserData userData = UserData.getInstance(context);
		mCache.displayImage(iv_user_icon, userData.getString("ICON"),
				R.drawable.default_user_icon);
		bt_user.setText(UserData.getInstance(context).getString("NAME"));
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;

		case R.id.iv_user_icon:
		case R.id.bt_user:
			Intent u = new Intent(this, MyCardActivity.class);
			startActivity(u);
			break;

		case R.id.bt_contacts:
			Intent c = new Intent(this, ContactActivity.class);
			startActivity(c);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While a membership request is pending, taps only bring back the progress dialog instead
		// of starting a second request. This also keeps model unchanged until the callback reads
		// it.
		if (!isRequest) {
			// Subtracting 2 maps list positions to adapter indices, so position 2 is item 0; one
			// of the leading rows is the header added in setListHeader.
			model = mClubAdapter.getItem(position - 2);
			if (model != null) {
				checkMyClub();
			}
		} else {
			mProgressDialog.show();
		}
	}

	private void checkMyClub() {
		// A cached answer decides without a network call: true enters the club, and false shows
		// the not-a-member message.
		if (mClubMap.containsKey(model.club_id)) {
			if (mClubMap.get(model.club_id)) {
				intentToClub();
			} else {
				Toast.makeText(context, "您不是该俱乐部成员，不能进入论坛", Toast.LENGTH_LONG)
						.show();
			}
		} else {
			// Set before the request so that onItemClick blocks further taps until the result
			// callback clears it.
			isRequest = true;
			mProgressDialog.show();
			CheckClubUserParam param = new CheckClubUserParam(UserData
					.getInstance(context).getString("ID"), model.club_id);
			NetWork.doGet(param, new TaskHandler() {
				@Override
				public void result(int code, String resMsg) {
					// Cleared on every outcome, errors included, so the list can be tapped again.
					isRequest = false;
					mProgressDialog.dismiss();
					if (code == OK) {
						try {
							JSONObject json = new JSONObject(resMsg);
							int ret = json.getInt("ret");
							// Only a ret of 1 caches an answer. Any other ret, a JSON parse
							// failure or a non-OK code leaves the club uncached, so the next tap
							// asks the server again.
							if (ret == 1) {
								int data = json.getInt("data");
								if (data == 1) {
									mClubMap.put(model.club_id, true);
									intentToClub();
								} else {
									mClubMap.put(model.club_id, false);
									Toast.makeText(context, "您不是该俱乐部成员，不能进入论坛",
											Toast.LENGTH_LONG).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// When the request fails, the response message itself is shown to the
						// user.
						Toast.makeText(context, resMsg, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}

	private void intentToClub() {
		// FID and FTYPE go to CacheData, with type 2 for clubs where ForumActivity writes 1 for
		// forums. The club's name and id travel as extras.
		CacheData.getInstance(context).save("FID", model.club_id);
		CacheData.getInstance(context).save("FTYPE", 2);
		Intent intent = new Intent(context, PostsActivity.class);
		intent.putExtra("CONTENT", model.club_name);
		intent.putExtra("ID", model.club_id);
		startActivity(intent);
	}

	/**
	 * Maps club_id to whether the user is a member; it is filled only from server answers with ret
	 * 1.
	 */
	private HashMap<String, Boolean> mClubMap;
	private boolean isRequest = false;
}
