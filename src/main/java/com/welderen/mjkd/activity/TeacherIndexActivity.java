/*
 * Entry page for the teacher section: a pull-to-refresh list whose header holds a banner image and
 * four buttons, each opening another screen. The list rows come from TeacherIndexAdapter.
 * onCreateView builds and adds the header before attaching the adapter, forwards the list's
 * refresh and load-more gestures to the adapter, and starts a first refresh. A row tap is turned
 * into an adapter item and dispatched on its type, opening either a post detail or a video list
 * for a video type.
 */
package com.welderen.mjkd.activity;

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

import com.welderen.mjkd.adapter.TeacherIndexAdapter;
import com.welderen.mjkd.model.TeacherIndexModel;
import com.welderen.mjkd.model.TeacherPostModel;
import com.welderen.mjkd.model.VideoModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;

public class TeacherIndexActivity extends MjkdActivity implements AdapterView.OnItemClickListener {
	private ImageButton bt_back;
	private PullListView lv_posts;

	private Button bt_brief, bt_video, bt_posts, bt_book;
	private ImageView iv_image;

	private TeacherIndexAdapter mIndexAdapter;

	@Override
	protected int setLayoutResID() {
		return R.layout.close_to_teacher_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		lv_posts = (PullListView) findViewById(R.id.lv_posts);

		// The activity is the click listener for the back button and all four header buttons;
		// onClick tells them apart by view id.
		bt_back.setOnClickListener(this);

		// Called before setAdapter so the header is already on the list when the adapter is
		// attached.
		setListHeader();

		lv_posts.setOnItemClickListener(this);
		mIndexAdapter = new TeacherIndexAdapter(context, lv_posts, mCache);
		lv_posts.setAdapter(mIndexAdapter);
		lv_posts.setOnActionListener(new PullListView.OnActionListener() {

			@Override
			public void refreshAction() {
				mIndexAdapter.refresh();
			}

			@Override
			public void loadMoreAction() {
				mIndexAdapter.loadmore();
			}
		});
		// Starts the first load at once instead of waiting for a pull gesture.
		lv_posts.startRefresh();
	}

	private void setListHeader() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(
				R.layout.list_header_of_close_to_teacher, null);
		iv_image = (ImageView) headerView.findViewById(R.id.iv_image);
		bt_brief = (Button) headerView.findViewById(R.id.bt_brief);
		bt_video = (Button) headerView.findViewById(R.id.bt_video);
		bt_posts = (Button) headerView.findViewById(R.id.bt_posts);
		bt_book = (Button) headerView.findViewById(R.id.bt_book);

		// Banner height is 0.534 of the screen width, truncated. A 1080 px wide screen gives 1080
		// * 0.534 = 576.72, stored as 576.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv_image.getLayoutParams();
		lp.height = (int) (displayMetrics.widthPixels * 0.534f);
		iv_image.setLayoutParams(lp);

		lv_posts.addHeaderView(headerView);
		bt_brief.setOnClickListener(this);
		bt_video.setOnClickListener(this);
		bt_posts.setOnClickListener(this);
		bt_book.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;
		case R.id.bt_brief:
			intent = new Intent(this, TeacherIntroActivity.class);
			startActivity(intent);
			break;
		case R.id.bt_video:
			intent = new Intent(this, VideoTypeActivity.class);
			startActivity(intent);
			break;
		case R.id.bt_posts:
			intent = new Intent(this, TeacherPostsActivity.class);
			startActivity(intent);
			break;
		case R.id.bt_book:
			intent = new Intent(this, BookActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Two list rows come before the adapter's items here, so a tap at position 2 reads adapter
		// item 0. A null item skips navigation.
		TeacherIndexModel model = mIndexAdapter.getItem(position - 2);
		if (model != null) {
			// Type 1 sends the post model under MODEL, which TeacherPostDetailActivity reads as a
			// serializable extra, and opens nothing when the post is null. Type 2 sends the video
			// type id and name that TeacherVideoActivity reads back. Any other type does nothing.
			switch (model.type) {
			case 1:
				TeacherPostModel postModel = model.getPostModel();
				if (postModel != null) {
					Intent intent = new Intent(this,
							TeacherPostDetailActivity.class);
					intent.putExtra("MODEL", postModel);
					startActivity(intent);
				}
				break;
			case 2:
				VideoModel videoModel = model.getVideoModel();
				Intent intent = new Intent(this, TeacherVideoActivity.class);
				intent.putExtra("videoTypeId", videoModel.type_id);
				intent.putExtra("videoTypeName", videoModel.type_name);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	}
}
