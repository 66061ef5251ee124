/*
 * Backs a pull-to-refresh timeline that mixes two kinds of entry, text posts with an optional
 * picture and videos, and renders each with its own layout chosen from a server-supplied type.
 * refresh() resets to page 1, shows the cached first page if the list is empty, then fetches page
 * 1 and replaces the rows. loadmore() fetches the next page and appends it. Requests are built by
 * TeacherIndexParam from page. The isRequest flag keeps refresh and loadmore from overlapping, and
 * each callback sets the PullListView's load-more state from total and page.
 */
package com.welderen.mjkd.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welderen.frame.https.NetWork;
import com.welderen.frame.https.TaskHandler;
import com.welderen.frame.imgcache.ImageCache;
import com.welderen.mjkd.data.CacheDataBase;
import com.welderen.mjkd.model.TeacherIndexModel;
import com.welderen.mjkd.model.TeacherPostModel;
import com.welderen.mjkd.model.VideoModel;
import com.welderen.mjkd.param.TeacherIndexParam;
import com.welderen.mjkd.weidget.PullListView;
import com.welderen.yhh.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherIndexAdapter extends BaseAdapter {
	/**
	 * Fixed key for storing and restoring the first page's data array.
	 */
	private static final String CACHE_KEY = "TeacherIndex";

	private ArrayList<TeacherIndexModel> mPostList;
	private Context mContext;
	private PullListView mListView;
	private ImageCache mCache;

	public TeacherIndexAdapter(Context context, PullListView listView,
			ImageCache cache) {
		mContext = context;
		mListView = listView;
		mCache = cache;
		mPostList = new ArrayList<TeacherIndexModel>();
	}

	public boolean isListEmpty() {
		return mPostList.isEmpty();
	}

	@Override
	public int getCount() {
		return mPostList.size();
	}

	@Override
	public TeacherIndexModel getItem(int index) {
		return (index < 0 || index >= getCount()) ? null : mPostList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		// Because getViewTypeCount() is 2, the list only passes back a recycled view of this same
		// type, so the tagged holder always carries the fields that this type's layout filled.
		int type = getItemViewType(position);
		ViewHolder holder = null;
		if (convertview == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A type 0 holder gets tv_content, tv_time and iv_image, and every other type gets
			// iv_image, tv_title and tv_time, so each binding branch below uses only fields its
			// layout provided.
			switch (type) {
			case 0:
				convertview = inflater.inflate(R.layout.item_teacher_post,
						null);
				holder.tv_content = (TextView) convertview
						.findViewById(R.id.tv_content);
				holder.tv_time = (TextView) convertview
						.findViewById(R.id.tv_time);
				holder.iv_image = (ImageView) convertview
						.findViewById(R.id.iv_image);
				break;
			default:
				convertview = inflater.inflate(R.layout.item_video, null);
				holder.iv_image = (ImageView) convertview
						.findViewById(R.id.iv_image);
				holder.tv_title = (TextView) convertview
						.findViewById(R.id.tv_title);
				holder.tv_time = (TextView) convertview
						.findViewById(R.id.tv_time);
				break;
			}
			convertview.setTag(holder);
		} else {
			holder = (ViewHolder) convertview.getTag();
		}
		switch (type) {
		case 0:
			TeacherPostModel model = getItem(position).getPostModel();
			holder.tv_content.setText(model.content);
			holder.tv_time.setText(model.time + "  "
					+ mContext.getResources().getString(R.string.yulu));
			// A post with no picture hides the ImageView and clears its bitmap, so a recycled row
			// does not keep showing an earlier post's image.
			if (model.picture != null) {
				holder.iv_image.setVisibility(View.VISIBLE);
				// Post pictures are passed sizes of 600 by 600, while video pictures below are
				// passed 300 by 300 with the square default drawable.
				mCache.displayImage(holder.iv_image, model.picture, 600, 600,
						R.drawable.default_image);
			} else {
				holder.iv_image.setVisibility(View.GONE);
				holder.iv_image.setImageBitmap(null);
			}
			break;
		default:
			VideoModel videoModel = getItem(position).getVideoModel();
			holder.tv_time.setText(videoModel.time);
			holder.tv_title.setText(videoModel.title);
			mCache.displayImage(holder.iv_image, videoModel.picture, 300, 300,
					R.drawable.default_image_square);
			break;
		}
		return convertview;
	}

	private static class ViewHolder {
		TextView tv_title, tv_time, tv_content;
		ImageView iv_image;
	}

	private boolean isRequest = false;
	/**
	 * total is the server's last reported value and page is the last page requested. isRequest
	 * remains set until the running callback finishes.
	 */
	private int total = 1, page = 1;

	public void refresh() {
		if (!isRequest) {
			page = 1;
			isRequest = true;
			// Show cached entries while the first page is being fetched
			if (isListEmpty()) {
				CacheDataBase data = new CacheDataBase(mContext);
				String json = data.getCacheData(CACHE_KEY);
				if (json != null) {
					try {
						JSONArray array = new JSONArray(json);
						doJson(array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				notifyDataSetChanged();
			}
			getDataFromNet();
		}
	}

	private void getDataFromNet() {
		// page is always 1 here, because only refresh() calls this method.
		NetWork.doGet(new TeacherIndexParam(page), new TaskHandler() {
			@Override
			public void result(int resCode, String resMsg) {
				if (resCode == 0) {
					try {
						JSONObject json = new JSONObject(resMsg);
						int ret = json.getInt("ret");
						if (ret == 1) {
							total = json.getInt("total");
							Log.i("TeacherIndexAdapter", total + " page");
							JSONArray array = json.getJSONArray("data");
							doJson(array);
							CacheDataBase data = new CacheDataBase(mContext);
							data.updateCacheData(CACHE_KEY,
									json.getString("data"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Neither branch removes the load-more view. With total 1 and no rows, the second
				// flag is passed as true along with its own message.
				if (total > page) {
					mListView.loadmoreEnable(true, false, null);
				} else {
					if (getCount() == 0)
						mListView.loadmoreEnable(false, true, "还没有记录");
					else
						mListView.loadmoreEnable(false, false, "已显示所有记录");
				}
				mListView.completeRefresh();
				notifyDataSetChanged();
				isRequest = false;
			}
		});

	}

	/**
	 * Builds the new rows before clearing, so a parsing error keeps the current rows in place.
	 */
	private void doJson(JSONArray array) throws JSONException {
		ArrayList<TeacherIndexModel> list = new ArrayList<TeacherIndexModel>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			TeacherIndexModel model = new TeacherIndexModel(obj);
			list.add(model);
		}
		mPostList.clear();
		mPostList.addAll(list);
	}

	public void loadmore() {
		if (!isRequest) {
			// page is advanced before the request and restored if no rows come of it.
			page++;
			isRequest = true;
			NetWork.doGet(new TeacherIndexParam(page), new TaskHandler() {
				@Override
				public void result(int resCode, String resMsg) {
					boolean loaded = false;
					if (resCode == 0) {
						try {
							JSONObject json = new JSONObject(resMsg);
							int ret = json.getInt("ret");
							if (ret == 1) {
								total = json.getInt("total");
								JSONArray array = json.getJSONArray("data");
								ArrayList<TeacherIndexModel> list = new ArrayList<TeacherIndexModel>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									TeacherIndexModel model = new TeacherIndexModel(
											obj);
									list.add(model);
								}
								// Inserting at index getCount() places the new page at the end,
								// the same as a plain addAll(list).
								mPostList.addAll(getCount(), list);
								loaded = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (!loaded) {
						// Example: page 2 becomes 3, the request fails, and page returns to 2, so
						// the next loadmore() requests page 3 again.
						page--;
					}
					if (total > page) {
						mListView.loadmoreEnable(true, false, null);
					} else {
						mListView.loadmoreEnable(false, false, "已显示所有记录");
					}
					mListView.completeLoadmore();
					notifyDataSetChanged();
					isRequest = false;
				}
			});
		}
	}

	// Item types from the server start at 1
	@Override
	public int getItemViewType(int position) {
		// Server type 1 maps to view type 0, a post, and type 2 maps to 1, a video. The value must
		// stay within 0 to 1 to match getViewTypeCount().
		return getItem(position).type - 1;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the list keep separate recycled views for the post layout and the
		// video layout.
		return 2;
	}
}
